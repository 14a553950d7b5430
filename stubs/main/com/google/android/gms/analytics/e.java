// Stand-in for Google Play services analytics (not served here): the hit builders under the names
// the app's code uses (e.a builds an event, e.d a screen view).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {
    public static class a {
        private final Map<String, String> hit = new HashMap<String, String>();

        public a() {
            hit.put("&t", "event");
        }

        /** Category. */
        public a a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** Action. */
        public a b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** Label. */
        public a c(String label) {
            hit.put("&el", label);
            return this;
        }

        /** Value. */
        public a a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class d {
        /** Builds a screen-view hit. */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
