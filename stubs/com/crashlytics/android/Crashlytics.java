// Stand-in for Crashlytics, written for this app: a plain kit handed to Fabric.with. It reports
// nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
