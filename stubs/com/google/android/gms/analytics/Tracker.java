// Stand-in for Google Analytics' Tracker, written for this app: the two enable settings change
// nothing here, and send(Map) only keeps a copy of the hit in a list that tests can read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(Collections.unmodifiableMap(new HashMap<String, String>(hit)));
    }

    /** Copies of the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
