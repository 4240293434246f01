/*
 * Stand-in for a Fabric kit (a service that Fabric.with starts), such as Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
