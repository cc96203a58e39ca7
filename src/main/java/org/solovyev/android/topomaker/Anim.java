/*
 * Runs show and hide transitions on one view, and waits until the view is laid out before doing
 * so. animate drops any pending deferred request first. It then either animates at once or
 * registers a Postponed layout listener, which carries out the request on the next global layout
 * and removes itself. Showing returns the view to zero translation and full alpha and makes it
 * VISIBLE. Hiding moves it to the translation and alpha the Callback supplies and then sets it
 * GONE. The Callback is told when the end state is reached, whether animated, instant or already
 * there.
 */
package org.solovyev.android.topomaker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

public class Anim {

	/**
	 * The single pending deferred request, or null; every animate call clears it before deciding
	 * anything else.
	 */
	private Postponed mPostponed;

	private final View mView;

	private Anim(View view) {
		mView = view;
	}

	@NonNull
	static Anim on(@NonNull View view) {
		return new Anim(view);
	}

	void animate(boolean appear, boolean immediate, Callback callback) {
		if (mPostponed != null) {
			mPostponed.cancel();
			Check.isNull(mPostponed);
		}
		if (ViewCompat.isLaidOut(mView)) {
			if (appear) {
				animateShow(immediate, callback);
			} else {
				animateHide(immediate, callback);
			}
		} else {
			// A GONE view is skipped by layout, so it is made INVISIBLE to take part in the next
			// layout pass that fires the deferred show.
			if (appear && mView.getVisibility() == View.GONE) {
				mView.setVisibility(View.INVISIBLE);
			}
			mPostponed = new Postponed(appear, immediate, callback);
		}
	}

	private void animateShow(boolean immediate, @NonNull final Callback callback) {
		// The old listener is detached before cancelling. Otherwise the cancelled animation's
		// end callback would fire for the previous request, e.g. hide the view again.
		mView.animate().setListener(null).cancel();
		mView.setVisibility(View.VISIBLE);
		// Already fully shown, so completion is reported without animating; onPreAnimateShow is
		// called only when an animation actually starts.
		if (mView.getTranslationX() == 0 && mView.getTranslationY() == 0
				&& mView.getAlpha() == 1) {
			callback.onAnimated();
		} else if (immediate) {
			mView.setTranslationX(0);
			mView.setTranslationY(0);
			mView.setAlpha(1);
			callback.onAnimated();
		} else {
			callback.onPreAnimateShow();
			mView.animate().setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					callback.onAnimated();
				}
			}).translationX(0).translationY(0).alpha(1);
		}
	}

	private void animateHide(boolean immediate, @NonNull final Callback callback) {
		mView.animate().setListener(null).cancel();
		// The hidden end state is asked of the callback on every hide. With the default callback
		// it equals the shown state (0, 0, alpha 1), so a resting view is simply set GONE.
		final int translateX = callback.getTranslationX(mView);
		final int translateY = callback.getTranslationY(mView);
		final float alpha = callback.getAlpha();
		if (mView.getTranslationX() == translateX && mView.getTranslationY() == translateY
				&& mView.getAlpha() == alpha) {
			mView.setVisibility(View.GONE);
			callback.onAnimated();
		} else if (immediate) {
			mView.setTranslationX(translateX);
			mView.setTranslationY(translateY);
			mView.setAlpha(alpha);
			mView.setVisibility(View.GONE);
			callback.onAnimated();
		} else {
			mView.animate().setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mView.setVisibility(View.GONE);
					callback.onAnimated();
				}
			}).translationX(translateX).translationY(translateY).alpha(alpha);
		}
	}

	abstract static class Callback {

		void onPreAnimateShow() {
		}

		void onAnimated() {
		}

		int getTranslationY(View view) {
			return 0;
		}

		int getTranslationX(View view) {
			return 0;
		}

		float getAlpha() {
			return 1;
		}
	}

	/**
	 * Defers the animation until the view has been laid out.
	 */
	private class Postponed implements ViewTreeObserver.OnGlobalLayoutListener {

		private final boolean mShow;
		private final boolean mInstant;
		@NonNull
		private final Callback mCallback;

		public Postponed(boolean show, boolean instant, @NonNull Callback callback) {
			mShow = show;
			mInstant = instant;
			mCallback = callback;
			mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		@Override
		public void onGlobalLayout() {
			if (mShow) {
				animateShow(mInstant, mCallback);
			} else {
				animateHide(mInstant, mCallback);
			}
			cancel();
		}

		public void cancel() {
			// Holds because this listener is only reached while it is the current request; animate
			// cancels the old one before a new one is stored.
			Check.isTrue(this == mPostponed);
			mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			mPostponed = null;
		}
	}
}
