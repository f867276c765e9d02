/*
 * Android Application subclass that only runs the framework's default onCreate.
 */
package com.jalnovia.report.application;

import android.app.Application;

public class BaseApplication extends Application {
	
	@Override
    public void onCreate() {
		super.onCreate();
	}

}
