package org.solovyev.android.topomaker;

import android.os.Looper;

/**
 * Assertions on the app's own invariants. A failed check throws, so a broken invariant stops the
 * code that relies on it.
 */
final class Check {

    private Check() {
    }

    static void isTrue(boolean expression) {
        if (!expression) {
            throw new AssertionError("Expression must be true");
        }
    }

    static void isNull(Object object) {
        isTrue(object == null);
    }

    static void isNotNull(Object object) {
        isTrue(object != null);
    }

    static void isMainThread() {
        isTrue(Looper.getMainLooper() == Looper.myLooper());
    }

    static void isNotMainThread() {
        isTrue(Looper.getMainLooper() != Looper.myLooper());
    }
}
