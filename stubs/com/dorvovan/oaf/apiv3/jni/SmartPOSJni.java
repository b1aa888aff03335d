package com.dorvovan.oaf.apiv3.jni;

/**
 * Stand-in for the EMV kernel's JNI loader of the smart-POS SDK. On the terminal it loads the native
 * library; here nothing is loaded, so the engine's static start works on the JVM.
 */
public class SmartPOSJni {

    private static final SmartPOSJni INSTANCE = new SmartPOSJni();

    public static SmartPOSJni getInstance() {
        return INSTANCE;
    }
}
