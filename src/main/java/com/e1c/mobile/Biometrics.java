package com.e1c.mobile;

/**
 * Identity checks; pendingCallback waits for the device-credential screen (request code 6000).
 */
public final class Biometrics {
    public static BiometricsCallback pendingCallback;
}
