/*
 * Runnable that dispatches a biometric action by number: 2 authenticates with the cipher, 3
 * generates a key under the alias, and any other action reports success (code 0) straight to the
 * callback.
 */
package com.e1c.mobile;

import javax.crypto.Cipher;

public final class BiometricTask implements Runnable {

    public final Cipher cipher;
    public final String keyAlias;
    public final BiometricResultCallback callback;
    public final int action;

    public BiometricTask(int action, Cipher cipher, String keyAlias, BiometricCryptoCallback callback) {
        this.action = action;
        this.cipher = cipher;
        this.keyAlias = keyAlias;
        this.callback = callback;
    }

    @Override
    public void run() {
        if(action == 2)
            Biometrics.authenticate(cipher, keyAlias, callback);
        else if(action == 3)
            Biometrics.generateKey(keyAlias, callback);
        else
            callback.onResult(0, null);
    }
}
