// Stand-in for Google Analytics' HitBuilders, written for this app:
// new EventBuilder().setCategory(c).setAction(a).setLabel(l).build() builds an event hit as a map
// ("&t" = "event", "&ec" category, "&ea" action, "&el" label).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        /** Sets the event category. */
        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        /** Sets the event action. */
        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        /** Sets the event label. */
        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
