package com.e1c.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Identity checks and keystore-protected encryption for the core. Results reach the core with code 0 success,
 * 1 cancelled, 2 error with a message; pendingCallback waits for the device-credential screen (request code 6000).
 */
public final class Biometrics {
    /**
     * Only one device-credential check waits at a time; a new one replaces the callback before it.
     */
    public static BiometricResultCallback pendingCallback;

    public static final String KEY_STORE = "AndroidKeyStore";

    public static native void NativeOnResult(long handle, int code, String message);

    public static native void NativeOnCipherComplete(long handle, byte[] result, byte[] iv);

    /** The core's identity check: method 0 the sensor prompt, 1 the device PIN, pattern or password. */
    public static void verify(long handle, int method, String title) {
        // The prompts must start on the UI thread.
        App.sActivity.runOnUiThread(new BiometricVerifyTask(method, title, new BiometricCallbackAdapter(handle), handle));
    }

    /** Makes the AES/CBC key under keyAlias in the Android key store; the outcome reaches the core. */
    public static void createKey(long handle, String keyAlias) {
        generateKey(keyAlias, new BiometricCallbackAdapter(handle));
    }

    /** Encrypts data with the key behind the sensor prompt; the result and its IV reach the core. */
    public static void encrypt(long handle, String keyAlias, byte[] data) {
        try {
            KeyStore keyStore = openKeyStore();
            // AES/CBC/PKCS7 has to match the block mode and padding given in generateKey, or init
            // fails.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Initialised before the prompt, so the cipher makes its own IV, which
            // completeWithCipher returns with the result. A missing alias gives a null key, and
            // init throws.
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(keyAlias, null));
            App.sActivity.runOnUiThread(new BiometricTask(2, cipher, keyAlias, new BiometricCryptoCallback(handle, cipher, keyStore, keyAlias, null, data)));
        } catch (Exception e) {
            // Any failure here reaches the core as code 2 with the exception's message.
            reportResult(2, e.getLocalizedMessage(), handle);
        }
    }

    /** Decrypts data encrypted with the key and the given IV, behind the sensor prompt; the result reaches the core. */
    public static void decrypt(long handle, String keyAlias, byte[] iv, byte[] data) {
        try {
            KeyStore keyStore = openKeyStore();
            // No cipher is made here for decryption; the IV goes with the data to the crypto
            // callback.
            App.sActivity.runOnUiThread(new BiometricTask(2, null, keyAlias, new BiometricCryptoCallback(handle, null, keyStore, keyAlias, iv, data)));
        } catch (Exception e) {
            reportResult(2, e.getLocalizedMessage(), handle);
        }
    }

    static KeyStore openKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded, with null, before use.
        keyStore.load(null);
        return keyStore;
    }

    public static void notifyResult(int code, String message, long handle) {
        NativeOnResult(handle, code, message);
    }

    public static void reportResult(int code, String message, long handle) {
        NativeOnResult(handle, code, message);
    }

    public static void completeWithCipher(Cipher cipher, byte[] data, long handle) throws Exception {
        // getIV after doFinal: on encryption this is the IV that decryption will need.
        byte[] result = cipher.doFinal(data);
        NativeOnCipherComplete(handle, result, cipher.getIV());
    }

    public static void generateKey(String keyAlias, BiometricResultCallback callback) {
        try {
            // The key is generated inside the Android key store under the alias.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            // CBC with PKCS7 only; the cipher string in encrypt must name the same.
            generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            generator.generateKey();
            callback.onResult(0, null);
        } catch (Exception e) {
            callback.onResult(2, e.getLocalizedMessage());
        }
    }

    /** The sensor prompt with the cipher it unlocks; with no cipher, a plain identity check. */
    public static void authenticate(Cipher cipher, String keyAlias, BiometricResultCallback callback) {
        // keyAlias is not used here; a null title falls back to the app label.
        startPrimaryVerification(cipher, null, callback);
    }

    public static void startPrimaryVerification(Cipher cipher, String title, final BiometricResultCallback callback) {
        App activity = App.sActivity;
        // With no title, the prompt shows the app label.
        if (title == null)
            title = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The signal is held nowhere else, so nothing here cancels the prompt.
        CancellationSignal cancel = new CancellationSignal();
        // API 28 and up use BiometricPrompt; older versions use FingerprintManager.
        if (Build.VERSION.SDK_INT >= 28) {
            // The negative button reports code 1, a cancellation, not an error.
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(),
                            (DialogInterface dialog, int which) -> callback.onResult(1, null))
                    .build();
            BiometricPrompt.AuthenticationCallback listener = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    callback.onResult(0, null);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Cancellation by the system or the user is code 1; any other error passes its
                    // text as code 2.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
                        callback.onResult(1, null);
                    else
                        callback.onResult(2, String.valueOf(errString));
                }
            };
            // With a cipher, success unlocks it for the crypto operation; without one, this is a
            // plain identity check.
            if (cipher != null)
                prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancel, activity.getMainExecutor(), listener);
            else
                prompt.authenticate(cancel, activity.getMainExecutor(), listener);
        } else {
            FingerprintManager fingerprints = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            // Failed attempts are not overridden, so they do not end the check; only success or an
            // error answers.
            fingerprints.authenticate(cipher != null ? new FingerprintManager.CryptoObject(cipher) : null, cancel, 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            callback.onResult(0, null);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // Only FINGERPRINT_ERROR_CANCELED counts as cancelled here; every
                            // other error is code 2.
                            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                                callback.onResult(1, null);
                            else
                                callback.onResult(2, String.valueOf(errString));
                        }
                    }, null);
        }
    }

    /** The device PIN, pattern or password on the system's screen, answered at request code 6000. */
    public static void startSecondaryVerification(String title, BiometricResultCallback callback) {
        KeyguardManager keyguard = (KeyguardManager) App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(title, null);
        // A null intent means the device has no secure lock screen; code 2 is returned and nothing
        // starts.
        if (intent == null) {
            callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
            return;
        }
        // Stored before the screen starts, so the result at request code 6000 finds it.
        pendingCallback = callback;
        App.sActivity.startActivityForResult(intent, 6000);
    }
}
