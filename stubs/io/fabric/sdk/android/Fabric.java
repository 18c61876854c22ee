// Stand-in for Fabric, written for this app: with(Context, kits...) starts nothing; it only
// records the kits it was given (and how often it was called) so a test can check them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric instance;
    private static int withCount;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        List<Kit> given = new ArrayList<Kit>();
        if (kits != null) {
            given.addAll(Arrays.asList(kits));
        }
        withCount++;
        instance = new Fabric(given);
        return instance;
    }

    /** The kits given to the latest with() call; empty before any call. */
    public static synchronized List<Kit> getKits() {
        return instance == null ? Collections.<Kit>emptyList() : instance.kits;
    }

    /** Number of with() calls since start (or since reset()). */
    public static synchronized int getWithCount() {
        return withCount;
    }

    /** Forgets the recorded calls, for tests (static state outlives a single test). */
    public static synchronized void reset() {
        instance = null;
        withCount = 0;
    }
}
