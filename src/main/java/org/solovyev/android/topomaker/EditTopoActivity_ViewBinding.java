/*
 * Connects the views of the EditTopoActivity layout to that activity's fields, and later
 * disconnects them. The constructor looks up each view by id inside the source view and assigns it
 * to the matching field on the target. unbind sets all nine fields back to null and drops the
 * target, so it can run only once per binding.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.CallSuper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EditTopoActivity_ViewBinding implements Unbinder {
  private EditTopoActivity target;

  /**
   * Each findRequired... lookup fails with an exception that names the field if the layout has no
   * view with that id, so a binding never leaves one of these fields silently null.
   */
  public EditTopoActivity_ViewBinding(EditTopoActivity target, View source) {
    this.target = target;

    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.actionbar, "field 'mActionBar'", Toolbar.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The three layout fields use the untyped lookup, so they stay plain Views with no cast.
    target.mToolbarLayout = Utils.findRequiredView(source, R.id.toolbar_layout, "field 'mToolbarLayout'");
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", EditImage.class);
    target.mImageLayout = Utils.findRequiredView(source, R.id.image_layout, "field 'mImageLayout'");
    target.mFormLayout = Utils.findRequiredView(source, R.id.form_layout, "field 'mFormLayout'");
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mUndo = Utils.findRequiredViewAsType(source, R.id.fab_undo, "field 'mUndo'", FloatingActionButton.class);
    target.mRedo = Utils.findRequiredViewAsType(source, R.id.fab_redo, "field 'mRedo'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied and cleared before the fields are nulled, so a second unbind call finds
    // null and throws.
    EditTopoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mActionBar = null;
    target.mToolbar = null;
    target.mToolbarLayout = null;
    target.mImage = null;
    target.mImageLayout = null;
    target.mFormLayout = null;
    target.mProgressBar = null;
    target.mUndo = null;
    target.mRedo = null;
  }
}
