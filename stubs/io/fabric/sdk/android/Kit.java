// Stand-in for Fabric's Kit, written for this app: the plain base type of what Fabric.with
// accepts (here only the Crashlytics stand-in).
package io.fabric.sdk.android;

/**
 * Empty here, while Fabric's Kit declares abstract identifier, version and background-start
 * methods.
 */
public abstract class Kit {
}
