/*
 * Handles the outcome of a biometric prompt. On success it passes a cipher to
 * Biometrics.completeWithCipher together with the data and callback id. That cipher is either the
 * one given or a fresh AES/CBC/PKCS7 decrypt cipher built from the stored key and IV. Failures and
 * cancels go to Biometrics.reportResult.
 */
package com.e1c.mobile;

import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class BiometricCryptoCallback implements BiometricResultCallback {
    public final long callbackId;
    public final Cipher cipher;
    public final KeyStore keyStore;
    public final String keyAlias;
    public final byte[] iv;
    public final byte[] data;

    public BiometricCryptoCallback(long callbackId, Cipher cipher, KeyStore keyStore, String keyAlias, byte[] iv, byte[] data) {
        this.callbackId = callbackId;
        this.cipher = cipher;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        this.iv = iv;
        this.data = data;
    }

    @Override
    public void onResult(int code, String arg) {
        switch (code) {
            case 0: //SUCCESS
                try {
                    Cipher tmpcipher = cipher;
                    // With no cipher given, the key is loaded from the key store by alias with a
                    // null password, and a decrypt cipher is initialised with the stored IV.
                    if(tmpcipher == null) {
                        final SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
                        tmpcipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                        tmpcipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    }
                    Biometrics.completeWithCipher(tmpcipher, data, callbackId);
                    return;
                } catch (Exception e) {
                    // Any failure replaces arg with the exception message and falls through to
                    // case 2, so it is reported as a text result.
                    arg = e.getLocalizedMessage();
                }
            case 2: // TEXT
                Biometrics.reportResult(2, arg, callbackId);
                return;
            // Cancel reports no text; codes other than 0, 1 and 2 do nothing.
            case 1: // CANCEL
                Biometrics.reportResult(1, null, callbackId);
        }
    }
}
