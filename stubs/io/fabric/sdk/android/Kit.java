/*
 * Stand-in for the Fabric SDK's kit type (see io.fabric.sdk.android.Fabric); it carries nothing.
 */
package io.fabric.sdk.android;

/**
 * Unlike the real generic Kit, declares no abstract methods.
 */
public abstract class Kit {
}
