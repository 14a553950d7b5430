// Stand-in for Google Play services analytics (not served here): the tracker SLVApplication
// creates and AccountManager tags and sends hits through. Hits are recorded locally; nothing goes
// to the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final int configResId;
    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /** Sets a parameter sent with every later hit. */
    public void set(String key, String value) {
        params.put(key, value);
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Records one hit: the tracker's parameters, then the hit's own. */
    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<String, String>(params);
        recorded.putAll(hit);
        hits.add(recorded);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
