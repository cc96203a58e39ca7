/*
 * Connects a MainActivity.MyViewHolder's image and label fields to the views with ids image and
 * label inside the item view, and nulls them again on unbind. Each lookup fails if that view is
 * missing or has the wrong type.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity$MyViewHolder_ViewBinding implements Unbinder {
    private MainActivity.MyViewHolder target;

    @UiThread
    public MainActivity$MyViewHolder_ViewBinding(MainActivity.MyViewHolder target, View source) {
        this.target = target;

        target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
        target.mLabel = Utils.findRequiredViewAsType(source, R.id.label, "field 'mLabel'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        MainActivity.MyViewHolder target = this.target;
        // Unbinding works only once: the first call sets target to null, so any repeat call throws
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mLabel = null;
    }
}
