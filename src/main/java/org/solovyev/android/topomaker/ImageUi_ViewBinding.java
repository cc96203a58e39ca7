/*
 * Assigns ImageUi's image view and progress bar from the given root view and clears them again on
 * unbind.
 */
package org.solovyev.android.topomaker;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;

public class ImageUi_ViewBinding implements Unbinder {
  private ImageUi target;

  public ImageUi_ViewBinding(ImageUi target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing or the view has another type.
    target.mImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", EditImage.class);
    target.mProgressBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ImageUi target = this.target;
    // A second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mProgressBar = null;
  }
}
