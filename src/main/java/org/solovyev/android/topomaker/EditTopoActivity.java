/*
 * Runs a two-step topo editor: marking routes, holds and points on an image, then filling in an
 * info form. The Topo arrives as an intent extra, or together with its History from saved state.
 * Edits reported by EditImage become History entries, and entries handed back through applyHistory
 * are replayed onto the image. Steps drives the action bar, the toolbar and the animated swap
 * between the image and form layouts. Done copies the image's marks into the Topo, applies the
 * info and location inputs, saves through the app storage and finishes.
 */
package org.solovyev.android.topomaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solovyev.android.topomaker.view.menu.MenuPopupHelperCompat;

public class EditTopoActivity extends AppCompatActivity implements View.OnClickListener, ColorPickerDialogListener, History.Listener {

	/**
	 * Each step pairs a title string with the toolbar action ids visible during it. The ids are
	 * kept sorted so hasAction can binary-search them. INFO has no actions, so defAction returns 0
	 * for it and the toolbar is hidden.
	 */
	private enum Step {

		ROUTE(R.string.mark_route, ROUTE_RELATED_ACTIONS) {
			@Override
			public int defAction() {
				// Overridden because the inherited defAction would return the smallest id after
				// sorting, not a chosen one; this id is a route popup item rather than one of
				// ROUTE_RELATED_ACTIONS, but it maps to DRAW_ROUTE in ToolbarMenu.mModes.
				return R.id.menu_draw_route;
			}
		},
		INFO(R.string.add_info);

		final int title;

		final @NonNull int[] actions;

		Step(int title, @NonNull int... actions) {
			this.title = title;
			this.actions = actions;
			// Sorts in place: for ROUTE, the array passed through varargs is ROUTE_RELATED_ACTIONS
			// itself, so that static array ends up sorted too.
			Arrays.sort(actions);
		}

		public boolean hasAction(int action) {
			// Only correct because the constructor sorted the array.
			return Arrays.binarySearch(actions, action) >= 0;
		}

		public int defAction() {
			return hasActions() ? actions[0] : 0;
		}

		public boolean hasActions() {
			return actions.length > 0;
		}
	}

	private static final int[] ROUTE_RELATED_ACTIONS = {R.id.menu_tap,
			R.id.menu_eraser,
			R.id.menu_route,
			R.id.menu_pan,
			R.id.menu_color_picker};

	/**
	 * One slot larger than the material palette so the image's default hold color can sit first;
	 * filled in the static block below.
	 */
	private static final int[] PICKER_COLORS = new int[ColorPickerDialog.MATERIAL_COLORS.length + 1];

	@BindView(R.id.image)
	EditImage mImage;

	@BindView(R.id.form_layout)
	View mFormLayout;

	@BindView(R.id.image_layout)
	View mImageLayout;

	@BindView(R.id.actionbar)
	Toolbar mActionBar;

	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@BindView(R.id.toolbar_layout)
	View mToolbarLayout;

	@BindView(R.id.progress_bar)
	ProgressBar mProgressBar;

	@BindView(R.id.fab_undo)
	FloatingActionButton mUndo;

	@BindView(R.id.fab_redo)
	FloatingActionButton mRedo;

	private Topo mTopo = new Topo();

	private History mHistory = new History();

	/**
	 * Stays null if onCreate finishes early on a missing Topo, which is why onDestroy checks it.
	 */
	ToolbarMenu mToolbarMenu;

	private ActionBarMenu mActionBarMenu;

	/**
	 * Step moves after creation are never initial, so they animate.
	 */
	private final Steps mSteps = new Steps(new Steps.Listener() {
		@Override
		public void onChanged(Step step) {
			onStepChanged(step, false);
		}
	});

	private final ImageUi mImageUi = new ImageUi(this);

	private final InfoUi mInfoUi = new InfoUi(this);

	private final LocationUi mLocationUi = new LocationUi(this);

	static {
		PICKER_COLORS[0] = EditImage.DEFAULT_COLOR;
		System.arraycopy(ColorPickerDialog.MATERIAL_COLORS, 0, PICKER_COLORS, 1, ColorPickerDialog.MATERIAL_COLORS.length);
	}

	/**
	 * The "topo" extra key must match the one onCreate reads.
	 */
	static void open(@NonNull Topo topo, @NonNull Activity from) {
		Intent intent = new Intent(from, EditTopoActivity.class);
		intent.putExtra("topo", topo);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// A fresh start needs a Topo extra; a restore needs both Topo and History in the bundle.
		// Either failure finishes and returns before any view is bound.
		if (savedState == null) {
			final Parcelable maybeTopo = getIntent().getParcelableExtra("topo");
			if (maybeTopo instanceof Topo) {
				mTopo = (Topo) maybeTopo;
			} else {
				finish();
				return;
			}
		} else {
			Topo maybeTopo = savedState.getParcelable("topo");
			History maybeHistory = savedState.getParcelable("history");
			if (maybeTopo == null || maybeHistory == null) {
				finish();
				return;
			}
			mTopo = maybeTopo;
			mHistory = maybeHistory;
			// The step index is restored here so the onStepChanged call at the end of onCreate
			// shows the saved step.
			mSteps.restoreState(savedState);
		}
		// Set after mHistory may have been replaced by the restored instance, so the listener is
		// on the object actually used.
		mHistory.setListener(this);

		setContentView(R.layout.activity_edit_topo);
		ButterKnife.bind(this);

		setSupportActionBar(mActionBar);
		// Only possible after setSupportActionBar; otherwise getSupportActionBar has no toolbar to
		// return.
		mActionBarMenu = new ActionBarMenu(getSupportActionBar());

		mImageUi.onCreate(mTopo, savedState);
		mInfoUi.onCreate(mTopo, savedState);
		mLocationUi.onCreate(mTopo, savedState);

		mImage.setListener(new MyEditImageListener());

		// Must precede ToolbarMenu, whose constructor keeps toolbar.getMenu() and later looks
		// items up by id.
		mToolbar.inflateMenu(R.menu.edit_topo_toolbar);
		mToolbarMenu = new ToolbarMenu(mToolbar, mToolbarLayout);

		mUndo.setOnClickListener(this);
		mRedo.setOnClickListener(this);
		// Sets the initial enabled state of the undo and redo buttons, since the restored History
		// may already have entries.
		onHistoryChanged();

		// initial is true, so layouts and toolbar are placed without animation.
		onStepChanged(mSteps.current(), true);
	}

	/**
	 * Refreshes the title and action bar items, switches the image to the step's default mode,
	 * then swaps the visible layout.
	 */
	private void onStepChanged(@NonNull Step step, boolean initial) {
		getSupportActionBar().setTitle(step.title);
		mActionBarMenu.update();

        final EditImage.Mode newMode = mToolbarMenu.defModeForStep(step);
        if (mImage.getMode() != newMode) {
            mImage.setMode(newMode, initial);
        } else {
            // small hack - mode won't be changed if new mode is equal to current
            // in this case we have to update menu manually
            mToolbarMenu.update(newMode, step, initial);
        }

		// Hiding one layout triggers showing the other from its animation callback, so the two
		// never animate at the same time; animation is skipped on the initial call.
		if (step == Step.INFO) {
			hideImage(!initial);
		} else {
			hideForm(!initial);
		}
	}

	private void hideForm(boolean animate) {
		showForm(false, animate);
	}

    private void hideImage(boolean animate) {
        showImage(false, animate);
    }

    /**
     * Fades the form, using alpha 0 as the hidden state. When hiding finishes it shows the image;
     * when showing finishes it calls mInfoUi.onHidden. The keyboard is closed first when hiding,
     * so it doesn't stay over the image.
     */
    private void showForm(final boolean show, final boolean animate) {
        if (!show) {
            Utils.hideIme(mFormLayout);
        }
        Anim.on(mFormLayout)
                .animate(show, !animate, new Anim.Callback() {
                    @Override
                    float getAlpha() {
                        return 0;
                    }

                    @Override
                    void onAnimated() {
                        if (!show) {
                            showImage(true, animate);
                        } else {
                            mInfoUi.onHidden();
                        }
                    }
                });
    }

    /**
     * Slides the image layout left by its own width; once hidden it shows the form, completing the
     * swap started by hideImage.
     */
    private void showImage(final boolean show, final boolean animate) {
        Anim.on(mImageLayout)
                .animate(show, !animate, new Anim.Callback() {
                    @Override
                    public int getTranslationX(View view) {
                        return -view.getWidth();
                    }

                    @Override
                    void onAnimated() {
                        if (!show) {
                            showForm(true, animate);
                        }
                    }
                });
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate; without "history" a restore would finish the
		// activity.
		outState.putParcelable("topo", mTopo);
		outState.putParcelable("history", mHistory);
		mSteps.saveState(outState);
        mLocationUi.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return mActionBarMenu.createMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return mActionBarMenu.onItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Replays one entry onto the image by operation and object type; objects of any other type are
	 * ignored. A route point is removed by its position alone, while adding uses both point and
	 * position. A color change applies only newColor.
	 */
	@Override
	public void applyHistory(@NonNull History.Entry entry) {
		final Parcelable obj = entry.getObj();
		switch (entry.getOp()) {
			case ADDED:
				if (obj instanceof Route) {
					mImage.addRoute((Route) obj);
				} else if (obj instanceof PointF) {
					mImage.addHold((PointF) obj);
				} else if (obj instanceof IndexedPoint) {
					final IndexedPoint ip = (IndexedPoint) obj;
					mImage.addRoutePoint(ip.point, ip.position);
				} else if (obj instanceof TypedPoint) {
					final TypedPoint tp = (TypedPoint) obj;
					mImage.addPoint(tp.type, tp.point);
				}
				break;
			case REMOVED:
				if (obj instanceof Route) {
					mImage.removeRoute((Route) obj);
				} else if (obj instanceof PointF) {
					mImage.removeHold((PointF) obj);
				} else if (obj instanceof IndexedPoint) {
					final IndexedPoint ip = (IndexedPoint) obj;
					mImage.removeRoutePoint(ip.position);
				} else if (obj instanceof TypedPoint) {
					final TypedPoint tp = (TypedPoint) obj;
					mImage.removePoint(tp.type, tp.point);
				}
				break;
			case CHANGED:
				if (obj instanceof ColorChange) {
					mImage.setHoldColor(((ColorChange) obj).newColor);
				}
		}
	}

	@Override
	public void onHistoryChanged() {
		// Each button is enabled only while History reports something to undo or redo.
		mUndo.setEnabled(mHistory.canUndo());
		mRedo.setEnabled(mHistory.canRedo());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fab_redo:
				mHistory.redo();
				break;
			case R.id.fab_undo:
				mHistory.undo();
				break;
		}
	}

	@Override
	public ActionBar getSupportActionBar() {
		return super.getSupportActionBar();
	}

	@Override
	protected void onDestroy() {
		mImageUi.onDestroy();
		mLocationUi.onDestroy();
		// Null when onCreate returned early, before the toolbar was set up.
		if (mToolbarMenu != null) {
			mToolbarMenu.onDestroy();
		}
		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mImageUi.onActivityResult(requestCode, resultCode, data);
        mLocationUi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mLocationUi.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resolves colorAccent from the current theme; used to tint the selected toolbar icon.
     */
    private int getAccentColor() {
		final TypedValue value = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorAccent, value, true);
		return value.data;
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// dialogId is ignored because the color picker is the only dialog built here.
		mImage.setHoldColor(color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	/**
	 * Records each EditImage change as a History entry and limits removals to the ROUTE step.
	 */
	private class MyEditImageListener implements EditImage.Listener {

		/**
		 * Slides the undo and redo buttons down by their height plus the fab margin, moving them
		 * fully off screen.
		 */
		private Anim.Callback mCallback = new Anim.Callback() {
			@Override
			public int getTranslationY(View view) {
				return view.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin);
			}
		};

		@Override
		public void onModeChanged(EditImage.Mode mode, boolean initial) {
			final Step step = mSteps.current();
			mToolbarMenu.update(mode, step, initial);

			// Undo and redo are shown only in steps with toolbar actions, so they disappear in
			// INFO.
			final boolean show = step.hasActions();
			Anim.on(mUndo).animate(show, initial, mCallback);
			Anim.on(mRedo).animate(show, initial, mCallback);
		}

		@Override
		public void onHoldRemoved(@NonNull PointF hold) {
			mHistory.add(History.Entry.removed(hold));
		}

		@Override
		public void onHoldAdded(@NonNull PointF hold) {
			mHistory.add(History.Entry.added(hold));
		}

		@Override
		public void onPointRemoved(@NonNull PointType type, @NonNull PointF point) {
			mHistory.add(History.Entry.removed(new TypedPoint(type, point)));
		}

		@Override
		public void onPointAdded(@NonNull PointType type, @NonNull PointF point) {
			mHistory.add(History.Entry.added(new TypedPoint(type, point)));
		}

		@Override
		public void onRouteRemoved(@NonNull Route route) {
			mHistory.add(History.Entry.removed(route));
		}

		@Override
		public void onRouteAdded(@NonNull Route route) {
			mHistory.add(History.Entry.added(route));
		}

		@Override
		public void onRoutePointAdded(@NonNull PointF point, int position) {
			// The position is kept so a replayed add can reinsert the point at the same index of
			// the route.
			mHistory.add(History.Entry.added(new IndexedPoint(point, position)));
		}

		@Override
		public void onRoutePointRemoved(@NonNull PointF point, int position) {
			mHistory.add(History.Entry.removed(new IndexedPoint(point, position)));
		}

		@Override
		public void onHoldColorChanged(int newColor, int oldColor) {
			// Both colors are stored, so the entry carries the previous hold color as well as the
			// new one.
			mHistory.add(History.Entry.changed(new ColorChange(newColor, oldColor)));
		}

		@Override
		public boolean allowRemoveHold(@NonNull HoldMeta meta) {
			// Only START, FINISH and INTERMEDIATE holds can be removed, and only during ROUTE; any
			// other hold type is always refused.
			boolean allowed = false;

			final Step step = mSteps.current();
			switch (meta.getType()) {
				case START:
				case FINISH:
				case INTERMEDIATE:
					allowed = step == Step.ROUTE;
					break;
			}

			return allowed;
		}

		@Override
		public boolean allowRemoveRoutePoint() {
			return mSteps.current() == Step.ROUTE;
		}

		@Override
		public boolean allowRemoveRoute() {
			return mSteps.current() == Step.ROUTE;
		}

		@Override
		public boolean allowRemovePoint(@NonNull PointType type) {
			return mSteps.current() == Step.ROUTE;
		}
	}

	/**
	 * Maps toolbar and popup item ids to image modes. It opens popups for the tap and route groups
	 * and the color dialog for the picker, and tints icons to show the active mode.
	 */
	private class ToolbarMenu implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, Toolbar.OnMenuItemClickListener {

		private PopupMenu mContextMenu;

		private final SparseArray<EditImage.Mode> mModes = new SparseArray<>();

		private final Set<EditImage.Mode> mTapMenuModes = EnumSet.noneOf(EditImage.Mode.class);

		private final Set<EditImage.Mode> mRouteMenuModes = EnumSet.noneOf(EditImage.Mode.class);

		private final Menu mMenu;

		private final Toolbar mToolbar;

		private final Anim mAnimator;

		ToolbarMenu(@NonNull Toolbar toolbar, @NonNull View toolbarLayout) {
			// These items open a popup or dialog instead of setting a mode; they map to null but
			// are kept as keys so updateActions still updates their visibility and icons.
			mModes.append(R.id.menu_tap, null);
			mModes.append(R.id.menu_route, null);
			mModes.append(R.id.menu_color_picker, null);

			mModes.append(R.id.menu_eraser, EditImage.Mode.ERASE);
			mModes.append(R.id.menu_pan, EditImage.Mode.VIEW);

			mModes.append(R.id.menu_holds, EditImage.Mode.TAP_HOLDS);
			mModes.append(R.id.menu_holds_start, EditImage.Mode.TAP_HOLDS_START);
			mModes.append(R.id.menu_holds_finish, EditImage.Mode.TAP_HOLDS_FINISH);
			mModes.append(R.id.menu_anchors, EditImage.Mode.TAP_ANCHORS);
			mModes.append(R.id.menu_bolts, EditImage.Mode.TAP_BOLTS);

			mModes.append(R.id.menu_draw_route, EditImage.Mode.DRAW_ROUTE);
			mModes.append(R.id.menu_tap_route, EditImage.Mode.TAP_ROUTE);

			// menu_tap counts as selected, and takes the active mode's icon, while the image is in
			// any of these modes; mRouteMenuModes plays the same role for menu_route.
			mTapMenuModes.add(EditImage.Mode.TAP_HOLDS);
			mTapMenuModes.add(EditImage.Mode.TAP_HOLDS_START);
			mTapMenuModes.add(EditImage.Mode.TAP_HOLDS_FINISH);
			mTapMenuModes.add(EditImage.Mode.TAP_ANCHORS);
			mTapMenuModes.add(EditImage.Mode.TAP_BOLTS);

			mRouteMenuModes.add(EditImage.Mode.DRAW_ROUTE);
			mRouteMenuModes.add(EditImage.Mode.TAP_ROUTE);

			mMenu = toolbar.getMenu();
			mToolbar = toolbar;
			mToolbar.setOnMenuItemClickListener(this);

			mAnimator = Anim.on(toolbarLayout);
		}

		@NonNull
		EditImage.Mode defModeForStep(@NonNull Step step) {
			final int index = mModes.indexOfKey(step.defAction());
			return index < 0 ? (step == Step.INFO ? EditImage.Mode.FREEZE : EditImage.Mode.VIEW) : mModes.valueAt(index);
		}

		private void onDestroy() {
			if (mContextMenu != null) {
				mContextMenu.dismiss();
				mContextMenu = null;
			}
		}

        void update(@NonNull final EditImage.Mode mode, @NonNull final Step step,
                    boolean initial) {
			// The toolbar is shown only for steps with actions. Items are refreshed both before
			// showing and after the animation, so the hidden-to-shown path also starts with
			// current icons.
			mAnimator.animate(step.hasActions(), initial, new Anim.Callback() {
				@Override
				public void onPreAnimateShow() {
                    updateActions(mode, step);
				}

				@Override
				public void onAnimated() {
                    updateActions(mode, step);
				}

				@Override
				public int getTranslationY(View view) {
					// Hides the toolbar by sliding it up by its own height.
					return -view.getHeight();
				}
			});
		}

        /**
         * Popup-only ids such as menu_holds are not in the toolbar menu, so findItem returns null
         * and they are skipped. Each icon is wrapped and mutated before tinting, so the tint
         * doesn't leak into other users of the same drawable.
         */
        private void updateActions(EditImage.Mode mode, Step step) {
            for (int i = 0; i < mModes.size(); i++) {
                int itemId = mModes.keyAt(i);
                MenuItem item = mMenu.findItem(itemId);
                if (item != null) {
                    boolean selected = isSelected(mode, item);
                    item.setVisible(step.hasAction(itemId));
                    Drawable icon = DrawableCompat.wrap(getIcon(mode, item)).mutate();
                    DrawableCompat.setTint(icon, selected ? getAccentColor() : 0xFFB3B3B3);
                    item.setIcon(icon);
                }
            }
        }

        /**
         * The color picker maps to null, so it never matches a mode and is never shown as
         * selected.
         */
        private boolean isSelected(EditImage.Mode mode, MenuItem item) {
			return item.getItemId() == R.id.menu_tap ? mTapMenuModes.contains(mode) :
                    item.getItemId() == R.id.menu_route ? mRouteMenuModes.contains(mode) :
                    mModes.get(item.getItemId()) == mode;
		}

        /**
         * Group items show the icon of the active mode; otherwise the item keeps its current icon.
         * Example: switching from TAP_BOLTS to ERASE leaves the bolts icon on menu_tap, now tinted
         * grey.
         */
        private Drawable getIcon(EditImage.Mode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_tap && mTapMenuModes.contains(mode)) {
                return ContextCompat.getDrawable(EditTopoActivity.this, mode.icon);
            }
            if (itemId == R.id.menu_route && mRouteMenuModes.contains(mode)) {
                return ContextCompat.getDrawable(EditTopoActivity.this, mode.icon);
            }
            return item.getIcon();
        }

		/**
		 * Registered on both the toolbar and its popups, so popup picks such as menu_bolts reach
		 * the final branch and set their mode. Ids with no mode report the click as unhandled.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean handled = true;
			final int id = item.getItemId();

			if (id == R.id.menu_tap) {
				showContextMenu(id, R.menu.edit_topo_toolbar_tap_mode);
			} else if (id == R.id.menu_route) {
				showContextMenu(id, R.menu.edit_topo_toolbar_route_mode);
			} else if (id == R.id.menu_color_picker) {
				final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                // Alpha is forced to 255 because the dialog has its alpha slider turned off.
                builder.setColor(ColorUtils.setAlphaComponent(mImage.getHoldColor(), 255))
						.setDialogTitle(0)
						.setShowAlphaSlider(false)
						.setAllowCustom(false)
						.setAllowPresets(true)
						.setShowColorShades(false)
						.setPresets(PICKER_COLORS)
						.show(EditTopoActivity.this);
			} else {
				final EditImage.Mode mode = mModes.get(id);
				if (mode != null) {
					mImage.setMode(mode, false);
				} else {
					handled = false;
				}
			}

			return handled;
		}

		/**
		 * Only one popup exists at a time: a click while one is open is ignored. The popup is
		 * anchored to the clicked toolbar item's view.
		 */
		private void showContextMenu(int id, int menuRes) {
			if (mContextMenu == null) {
				mContextMenu = new PopupMenu(mToolbar.getContext(), mToolbar.findViewById(id));
				mContextMenu.inflate(menuRes);
				mContextMenu.setOnMenuItemClickListener(this);
				mContextMenu.setOnDismissListener(this);
				MenuPopupHelperCompat.setForceShowIcon(mContextMenu, true);
				mContextMenu.show();
			}
		}

		@Override
		public void onDismiss(PopupMenu menu) {
			// The identity check keeps a dismissal of some other menu from clearing the current
			// reference; clearing lets the next click open a popup again.
			if (menu == mContextMenu) {
				mContextMenu = null;
			}
		}
	}

	/**
	 * Handles home, next and done in the action bar and switches between the close and back icons
	 * as the step changes.
	 */
	private class ActionBarMenu {

		private MenuItem mDone;
		private MenuItem mNext;

		private final ActionBar mActionBar;

		private ActionBarMenu(@NonNull ActionBar actionBar) {
			mActionBar = actionBar;
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}

		boolean onItemSelected(MenuItem item) {
			boolean handled = false;

			switch (item.getItemId()) {
				case android.R.id.home:
					// Home closes the editor on the first step and otherwise returns to the
					// previous one.
					if (mSteps.isFirst()) {
						finish();
					} else {
						mSteps.prev();
					}
					handled = true;
					break;
				case R.id.done:
					final Marks marks = mTopo.getMarks();
					marks.setRoutes(mImage.getRoutes());
					marks.setHolds(mImage.getHolds());
					marks.setAnchors(mImage.getAnchors());
					marks.setBolts(mImage.getBolts());
					// Stores 0 when the hold color is still the default, so only a chosen color is
					// saved.
					marks.setColor(!mImage.isDefaultHoldColor() ? mImage.getHoldColor() : 0);

                    mInfoUi.applyInputs(mTopo);

                    mLocationUi.applyInputs(mTopo);

                    // Saved only after marks, info and location have been copied into mTopo, so
                    // the stored Topo includes all edits.
                    final Storage storage = TopoMakerApp.get(EditTopoActivity.this).storage();
					storage.save(mTopo);

					finish();
					handled = true;
					break;
				case R.id.next:
					mSteps.goNext();
					handled = true;
					break;
			}

			return handled;
		}

		boolean createMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.edit_topo_actionbar, menu);
			// Items are cached so update can toggle them on later step changes.
			mDone = menu.findItem(R.id.done);
			mNext = menu.findItem(R.id.next);
			update();
			return true;
		}

		void update() {
			final boolean first = mSteps.isFirst();
			mActionBar.setHomeAsUpIndicator(first ? R.drawable.ic_close_white : R.drawable.ic_arrow_back_white);

			// onStepChanged can run before the options menu is created, so the items may still be
			// null. On the last step only done is visible and enabled; on earlier steps only next
			// is.
			if (mDone != null && mNext != null) {
				final boolean last = mSteps.isLast();
				mDone.setEnabled(last);
				mDone.setVisible(last);
				mNext.setEnabled(!last);
				mNext.setVisible(!last);
			}
		}
	}

	/**
	 * Holds the ordered steps ROUTE then INFO and an index into them. Moves past either end are
	 * ignored and don't notify the listener. The index is saved and restored under "step", with 0
	 * as the default.
	 */
	private static class Steps {

		private final List<Step> mList = Arrays.asList(Step.ROUTE, Step.INFO);
		private final Listener mListener;
		private int mCurrent;

		private Steps(Listener listener) {
			mListener = listener;
		}

		void goNext() {
			if (!isLast()) {
				++mCurrent;
				mListener.onChanged(current());
			}
		}

		boolean isLast() {
			return mCurrent == mList.size() - 1;
		}

		Step current() {
			return mList.get(mCurrent);
		}

		void prev() {
			if (!isFirst()) {
				--mCurrent;
				mListener.onChanged(current());
			}
		}

		boolean isFirst() {
			return mCurrent == 0;
		}

		void restoreState(Bundle savedState) {
			mCurrent = savedState.getInt("step", 0);
		}

		void saveState(Bundle outState) {
			outState.putInt("step", mCurrent);
		}

		interface Listener {
			void onChanged(@NonNull Step step);
		}
	}
}
