/*
 * Application class that installs MultiDex as the base context is attached, and lazily builds one
 * analytics Tracker from the global_tracker XML resource.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jaltenix.be.R;

public class SLVApplication extends MultiDexApplication {
    private Tracker tracker;

    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls return the
     * cached one.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	
	        analytics.getLogger().setLogLevel(0);
	        tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
}
