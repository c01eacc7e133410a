/*
 * Counts the app's activities that are between onStart and onStop by registering one shared
 * instance as lifecycle callbacks on the application. add must be given a context whose own class
 * or application context is the app's core Application subclass; for any other context nothing is
 * registered and the count stays at zero.
 */
package com.lorvezo.vpn.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

	/**
	 * Goes up on each start and down on each stop, so 0 means no activity is started; for example
	 * A starts (1), B starts (2), A stops (1).
	 */
	public int aliveCount = 0;

	public static AppLifecycle instance;

	public synchronized static AppLifecycle getInstance() {
		if (instance == null)
			instance = new AppLifecycle();

		return instance;
	}

	public void add(Context context) {
		Application application = getApplication(context);
		if (application == null)
			return;

		application.registerActivityLifecycleCallbacks(this);
	}

	public int getAliveCount() {
		return aliveCount;
	}

	/**
	 * Checks the context itself first, then its application context, and returns null when neither
	 * is the core Application, which add treats as "do nothing".
	 */
	public final com.lorvezo.vpn.core.Application getApplication(Context context) {
		if (context == null)
			return null;

		if (context instanceof com.lorvezo.vpn.core.Application)
			return (com.lorvezo.vpn.core.Application) context;

		context = context.getApplicationContext();
		if (context instanceof com.lorvezo.vpn.core.Application)
			return (com.lorvezo.vpn.core.Application) context;

		return null;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		aliveCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		aliveCount--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

}
