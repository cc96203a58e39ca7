/*
 * Kinds of point marks, each carrying the drawable resource shown as its icon.
 */
package org.solovyev.android.topomaker;

import android.support.annotation.DrawableRes;

enum PointType {
    ANCHOR(R.drawable.ic_device_hub_14dp),
    BOLT(R.drawable.ic_carabiner_14dp);

    @DrawableRes
    public final int icon;

    PointType(@DrawableRes int icon) {
        this.icon = icon;
    }
}
