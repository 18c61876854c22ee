// Stand-in for Google Analytics' Tracker, written for this app under the obfuscated names it
// calls: a(boolean) and b(boolean) are two settings that change nothing here, a(Map) "sends" a
// hit, which here only means keeping a copy in a list that tests can read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public synchronized void a(Map<String, String> hit) {
        hits.add(Collections.unmodifiableMap(new HashMap<String, String>(hit)));
    }

    /** Copies of the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
