// Stand-in for Google Play services analytics (not served here): the tracker SLVApplication
// creates; it is the h that AccountManager uses.
package com.google.android.gms.analytics;

public class Tracker extends h {
    final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
