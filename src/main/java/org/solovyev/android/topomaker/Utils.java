package org.solovyev.android.topomaker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

final class Utils {

    private Utils() {
    }

    static int dpsToPxs(int value, @NonNull Resources res) {
        return EditImage.dpsToPxs(value, res);
    }

    static void hideIme(@NonNull Activity activity) {
        final View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideIme(focus);
        }
    }

    static void hideIme(@NonNull View view) {
        getInputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static void showIme(@NonNull View view) {
        view.requestFocus();
        getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager getInputMethodManager(@NonNull View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Closes quietly: a failure is only logged under the given tag. A null closeable is skipped.
     */
    static void close(@NonNull String tag, @Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    }

    @NonNull
    static String nonNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * Meters below a kilometer, kilometers with one decimal below 10 km, whole kilometers above.
     */
    @NonNull
    static String humanReadableDistance(float meters) {
        if (meters < 1000) {
            return String.format(Locale.US, "%d m", Math.round(meters));
        } else if (meters < 10000) {
            return String.format(Locale.US, "%.1f km", meters / 1000);
        } else {
            return String.format(Locale.US, "%d km", Math.round(meters / 1000));
        }
    }
}
