// Stand-in for Google Analytics' GoogleAnalytics, written for this app: getInstance(Context)
// gives the instance for the application, newTracker(trackerId) gives that id's Tracker.
// Nothing is sent anywhere; trackers only keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the instance for this context's application. A new application (as in a fresh
     * test) gets a fresh instance, so no trackers or hits carry over.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /** Returns the tracker for this tracker id, making it on first use. */
    public synchronized Tracker newTracker(String trackerId) {
        // Repeated calls with one id share a Tracker and its hits here, whereas Google Analytics
        // builds a new Tracker on every newTracker call.
        Tracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(trackerId, tracker);
        }
        return tracker;
    }
}
