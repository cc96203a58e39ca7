/*
 * Looks up the toolbar, the suggestion list and the search field of the location screen by id,
 * stores them in the activity's fields, and clears them again on unbind. Each view is required,
 * and unbind may run only once: a second call throws because the target reference is already gone.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;

public class ChooseLocationActivity_ViewBinding implements Unbinder {
  private ChooseLocationActivity target;

  @UiThread
  public ChooseLocationActivity_ViewBinding(ChooseLocationActivity target, View source) {
    this.target = target;

    target.mActionBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.actionbar, "field 'mActionBar'", Toolbar.class);
    target.mRecycler = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecycler'", RecyclerView.class);
    target.mLocationName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocationName'", EditText.class);
  }

  @Override
  public void unbind() {
    ChooseLocationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mActionBar = null;
    target.mRecycler = null;
    target.mLocationName = null;
  }
}
