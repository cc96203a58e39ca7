/*
 * Fills the six coordinate and location view fields of a LocationUi by id from a source view, so
 * the layout must contain all six. unbind() clears the fields again and throws if called twice.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.CallSuper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LocationUi_ViewBinding implements Unbinder {
  private LocationUi target;

  public LocationUi_ViewBinding(LocationUi target, View source) {
    this.target = target;

    // findRequiredView returns a plain View and is used for the two layout containers, which only
    // need click listeners; the other views are also cast to EditText or TextInputLayout.
    target.mCoordinatesLayout = Utils.findRequiredView(source, R.id.coordinates_layout, "field 'mCoordinatesLayout'");
    target.mCoordinatesView = Utils.findRequiredViewAsType(source, R.id.coordinates, "field 'mCoordinatesView'", EditText.class);
    target.mCoordinatesLabel = Utils.findRequiredViewAsType(source, R.id.coordinates_label, "field 'mCoordinatesLabel'", TextInputLayout.class);
    target.mLocationLayout = Utils.findRequiredView(source, R.id.location_layout, "field 'mLocationLayout'");
    target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocationView'", EditText.class);
    target.mLocationLabel = Utils.findRequiredViewAsType(source, R.id.location_label, "field 'mLocationLabel'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationUi target = this.target;
    // Reading and nulling target before clearing the fields makes a second unbind() fail at once
    // instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoordinatesLayout = null;
    target.mCoordinatesView = null;
    target.mCoordinatesLabel = null;
    target.mLocationLayout = null;
    target.mLocationView = null;
    target.mLocationLabel = null;
  }
}
