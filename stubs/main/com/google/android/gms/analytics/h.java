// Stand-in for Google Play services analytics (not served here): the tracker type under the name
// the app's code uses. Hits are recorded locally; nothing goes to the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h {
    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    /** Sets a parameter sent with every later hit. */
    public void a(String key, String value) {
        params.put(key, value);
    }

    /** Sets the screen name sent with later hits. */
    public void a(String screenName) {
        a("&cd", screenName);
    }

    /** Records one hit: the tracker's parameters, then the hit's own. */
    public void a(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<String, String>(params);
        recorded.putAll(hit);
        hits.add(recorded);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
