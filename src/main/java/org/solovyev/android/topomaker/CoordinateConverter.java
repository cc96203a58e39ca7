/*
 * Converts view pixel coordinates to fractions of the displayed bitmap size and back. prepare must
 * succeed before any conversion and release must follow; prepare fails while the view reports no
 * bitmap rectangle. The offset is the rectangle's top-left plus padding. Example: a 200 by 100
 * rectangle at (10, 20) with padding 5 gives offset (15, 25), so relative (0.5, 0.5) maps to (115,
 * 75).
 */
package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * Class helps to convert view pixel coordinates to image coordinates and vice versa. For
 * image coordinates image left top corner is considered to be (0, 0)
 */
class CoordinateConverter {

	/**
	 * Shared result of every conversion, overwritten by the next call, so callers must copy it
	 * before converting again.
	 */
	@NonNull
	private final PointF mTmpPoint = new PointF();

	private boolean mPrepared;

	@NonNull
	private final State mState = new State();

	@NonNull
	private final EditImage mView;

	CoordinateConverter(@NonNull EditImage view) {
		mView = view;
	}

	/**
	 * Rejects a second prepare without release, then measures the view afresh; false leaves the
	 * converter unprepared.
	 */
	boolean prepare() {
		boolean result = false;
		Check.isTrue(!mPrepared);
		mTmpPoint.set(0, 0);
		mState.reset();
		if (mState.update(mView)) {
			mPrepared = true;
			result = true;
		}
		return result;
	}

	void release() {
		Check.isTrue(mPrepared);
		mPrepared = false;
	}

	PointF toView(float x, float y) {
		Check.isTrue(mPrepared);
		final PointF tmp = toViewSize(x, y);
		tmp.offset(mState.offset.x, mState.offset.y);
		return tmp;
	}

	@NonNull
	private PointF toViewSize(float x, float y) {
		Check.isTrue(mPrepared);
		mTmpPoint.x = mState.bitmap.x * x;
		mTmpPoint.y = mState.bitmap.y * y;
		return mTmpPoint;
	}

	PointF toRelative(@NonNull PointF xy) {
		return toRelative(xy.x, xy.y);
	}

	PointF toRelative(float x, float y) {
		Check.isTrue(mPrepared);
		// Removes the offset, then divides by the bitmap size, the inverse of toView.
		return toRelativeSize(x - mState.offset.x, y - mState.offset.y);
	}

	@NonNull
	PointF toRelativeSize(float x, float y) {
		Check.isTrue(mPrepared);
		mTmpPoint.x = x / mState.bitmap.x;
		mTmpPoint.y = y / mState.bitmap.y;
		return mTmpPoint;
	}

	@NonNull
	State getState() {
		Check.isTrue(mPrepared);
		return mState;
	}

	boolean isPrepared() {
		return mPrepared;
	}

	static class State {

		@NonNull
		final PointF offset = new PointF();

		@NonNull
		final PointF bitmap = new PointF();

		private State() {
		}

		private void reset() {
			offset.set(0, 0);
			bitmap.set(0, 0);
		}

		/**
		 * The offset adds the view's left and top padding to the rectangle's position; a null
		 * rectangle leaves both points at zero and fails.
		 */
		private boolean update(@NonNull EditImage view) {
			boolean result = false;
			final RectF bitmapRect = view.getBitmapRect();
			if (bitmapRect != null) {
				bitmap.set(bitmapRect.width(), bitmapRect.height());
				offset.x = bitmapRect.left + view.getPaddingLeft();
				offset.y = bitmapRect.top + view.getPaddingTop();
				result = true;
			}
			return result;
		}
	}
}
