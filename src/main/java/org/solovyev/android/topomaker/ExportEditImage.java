/*
 * Builds a white, padded frame used when exporting. An EditImage fills an inner wrapper frame, and
 * a QR code image sits over its bottom-right corner. getEditImage returns the inner EditImage so
 * the caller can load a topo into it before drawing.
 */
package org.solovyev.android.topomaker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

class ExportEditImage extends FrameLayout {
    private final EditImage mImage;

    public ExportEditImage(Context context) {
        super(context);

        // 8 dp converted to pixels; the same value pads the outer frame and the QR code's top and
        // left edges.
        final int padding = EditImage.dpsToPxs(8, getResources());
        this.setPadding(padding, padding, padding, padding);

        this.setBackgroundColor(Color.WHITE);

        mImage = new EditImage(context);
        final FrameLayout imageWrapper = new FrameLayout(context);
        imageWrapper.addView(mImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(imageWrapper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ImageView qr = new ImageView(context);
        qr.setImageResource(R.drawable.qrcode);
        qr.setBackgroundColor(Color.WHITE);
        // Padding only on the top and left puts a white gap between the code and the picture,
        // while the code's bottom and right edges rest against the frame's own padding.
        qr.setPadding(padding, padding, 0, 0);
        // Added after the wrapper, so it is drawn on top of the image.
        addView(qr, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    public EditImage getEditImage() {
        return mImage;
    }
}
