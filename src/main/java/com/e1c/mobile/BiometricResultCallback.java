package com.e1c.mobile;

/**
 * Result of an identity check: code 0 success, 1 cancelled, 2 error with a message.
 */
public interface BiometricResultCallback {
    /**
     * message is null with codes 0 and 1 and set with code 2.
     */
    void onResult(int code, String message);
}
