/*
 * Forces a support-library PopupMenu to show item icons by reaching through reflection into its
 * private popup helper and calling that helper's hidden setForceShowIcon. The field and method are
 * resolved through static Lazy holders shared by all calls. If a lookup fails, the error is logged
 * and the call does nothing.
 */
package org.solovyev.android.topomaker.view.menu;

import android.support.v7.widget.PopupMenu;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.solovyev.android.topomaker.Lazy;

public class MenuPopupHelperCompat {

	/**
	 * Yields null when PopupMenu has no mPopup field, and getPopupHelper then returns no helper.
	 */
	private static final Lazy<Field> sPopup = new Lazy<Field>() {

		@Override
		protected Field make() {
			Field mPopup;
			try {
				mPopup = PopupMenu.class.getDeclaredField("mPopup");
				mPopup.setAccessible(true);
			} catch (NoSuchFieldException e) {
				Log.e("MenuPopupHelperComapt", e.getMessage(), e);
				mPopup = null;
			}
			return mPopup;

		}
	};

	/**
	 * The class is loaded by name, so a missing class or method becomes a logged null rather than
	 * a link error.
	 */
	private static final Lazy<Method> sSetForceShowIcon = new Lazy<Method>() {

		@Override
		protected Method make() {
			try {
				final Class<?> clazz = Class.forName("android.support.v7.view.menu.MenuPopupHelper");
				final Method method = clazz.getDeclaredMethod("setForceShowIcon", boolean.class);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				Log.e("MenuPopupHelperComapt", e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Log.e("MenuPopupHelperComapt", e.getMessage(), e);
			}
			return null;
		}
	};

	public static void setForceShowIcon(PopupMenu popupMenu, boolean show) {
		final Object popupHelper = getPopupHelper(popupMenu);
		// A null helper means the field lookup or read failed, so the icon setting stays
		// unchanged.
		if (popupHelper != null) {
			final Method method = sSetForceShowIcon.get();
			if (method != null) {
				try {
					method.invoke(popupHelper, show);
				} catch (IllegalAccessException e) {
					Log.e("MenuPopupHelperComapt", e.getMessage(), e);
				} catch (InvocationTargetException e) {
					Log.e("MenuPopupHelperComapt", e.getMessage(), e);
				}
			}
		}
	}

	private static Object getPopupHelper(PopupMenu popupMenu) {
		Object result = null;

		final Field field = sPopup.get();
		if (field != null) {
			try {
				// The Field object is shared, but the helper read here belongs to this particular
				// menu.
				result = field.get(popupMenu);
			} catch (IllegalAccessException e) {
				Log.e("MenuPopupHelperComapt", e.getMessage(), e);
			}
		}

		return result;
	}
}
