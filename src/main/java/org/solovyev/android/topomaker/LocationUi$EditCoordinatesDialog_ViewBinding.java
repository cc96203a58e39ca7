/*
 * Looks up the latitude and longitude inputs and their labels by id inside a dialog's view and
 * stores them in the fields of a LocationUi.EditCoordinatesDialog. unbind() later clears those
 * fields and may run only once.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.CallSuper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LocationUi$EditCoordinatesDialog_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind(), which uses null to detect a repeated call.
   */
  private LocationUi.EditCoordinatesDialog target;

  public LocationUi$EditCoordinatesDialog_ViewBinding(LocationUi.EditCoordinatesDialog target,
      View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view has another type; the quoted text names
    // the field in that failure message.
    target.mLatitudeLabel = Utils.findRequiredViewAsType(source, R.id.latitude_label, "field 'mLatitudeLabel'", TextInputLayout.class);
    target.mLatitude = Utils.findRequiredViewAsType(source, R.id.latitude, "field 'mLatitude'", EditText.class);
    target.mLongitudeLabel = Utils.findRequiredViewAsType(source, R.id.longitude_label, "field 'mLongitudeLabel'", TextInputLayout.class);
    target.mLongitude = Utils.findRequiredViewAsType(source, R.id.longitude, "field 'mLongitude'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationUi.EditCoordinatesDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLatitudeLabel = null;
    target.mLatitude = null;
    target.mLongitudeLabel = null;
    target.mLongitude = null;
  }
}
