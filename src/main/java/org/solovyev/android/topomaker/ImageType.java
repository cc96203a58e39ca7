/*
 * Maps image file extensions to the bitmap compression format used to write them.
 */
package org.solovyev.android.topomaker;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public enum ImageType {

    JPG("jpg", Bitmap.CompressFormat.JPEG),
    PNG("png", Bitmap.CompressFormat.PNG);

    public final String fileExtension;
    public final Bitmap.CompressFormat format;

    ImageType(String fileExtension, Bitmap.CompressFormat format) {
        this.fileExtension = fileExtension;
        this.format = format;
    }

    @Nullable
    public static ImageType fromFileExtension(@Nullable final String fileExtension) {
        if (fileExtension != null) {
            for (ImageType imageType : values()) {
                if (imageType.fileExtension.equalsIgnoreCase(fileExtension)) {
                    return imageType;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
