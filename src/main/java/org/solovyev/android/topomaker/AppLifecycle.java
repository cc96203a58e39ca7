/*
 * Tracks whether any activity of the application is started and tells registered listeners when
 * that changes. Each activity start adds one to a counter and each stop subtracts one. Listeners
 * hear only of crossings between zero and non-zero.
 */
package org.solovyev.android.topomaker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AppLifecycle {
	interface Listener {
		void onAppStateChanged(boolean foreground);
	}

	private final List<Listener> mListeners = new ArrayList<>();

	private int mStartedActivities;

	AppLifecycle(Application app) {
		app.registerActivityLifecycleCallbacks(new ActivitiesSpy());
	}

	private synchronized void onStarted(boolean started) {
		boolean wasForeground = isForeground();
		// Example: A starts (0 to 1, foreground event), B starts (1 to 2, no event), A stops (2 to
		// 1, no event), B stops (1 to 0, background event). Listeners run while the lock is held.
		mStartedActivities += (started ? 1 : -1);
		boolean foreground = isForeground();
		if (wasForeground != foreground) {
			Log.d("AppLifecycle",
					"App is in " + (foreground ? "foreground" : "background"));
			for (Listener listener : mListeners) {
				listener.onAppStateChanged(foreground);
			}
		}
	}

	synchronized void addListener(Listener listener) {
		mListeners.add(listener);
	}

	synchronized boolean isForeground() {
		return mStartedActivities > 0;
	}

	private class ActivitiesSpy implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			onStarted(true);
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			onStarted(false);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
