/*
 * Looks up a location list item's name and distance text views by id, stores them in the holder's
 * fields, and clears those fields again on unbind.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

public class ChooseLocationActivity$LocationViewHolder_ViewBinding implements Unbinder {
  private ChooseLocationActivity.LocationViewHolder target;

  @UiThread
  public ChooseLocationActivity$LocationViewHolder_ViewBinding(ChooseLocationActivity.LocationViewHolder target,
      View source) {
    this.target = target;

    target.mName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.location_name, "field 'mName'", TextView.class);
    target.mDistance = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.location_distance, "field 'mDistance'", TextView.class);
  }

  @Override
  public void unbind() {
    ChooseLocationActivity.LocationViewHolder target = this.target;
    // unbind may run once only; after the first call the target reference is gone, so a second
    // call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mDistance = null;
  }
}
