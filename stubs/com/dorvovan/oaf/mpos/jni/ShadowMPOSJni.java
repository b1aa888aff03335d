package com.dorvovan.oaf.mpos.jni;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native libraries emvandroid, sdkmpos and k100 that MPOSJni's static block loads
 * (the K100 EMV kernel bridge). MPOSJni declares no native method of its own: registering this
 * shadow makes Robolectric instrument the class, and in an instrumented class System.loadLibrary
 * does nothing, so the static block passes. The kernel's own natives are answered by the EmvL2
 * shadow.
 */
@Implements(className = "com.dorvovan.oaf.mpos.jni.MPOSJni", isInAndroidSdk = false)
public class ShadowMPOSJni {
}
