/*
 * Robolectric tests of Biometrics that cover the sensor prompt, the device credential screen, key
 * creation, and encrypt and decrypt behind the prompt. Each reports back through a NativeOnResult
 * call recorded in the Journal. Setup installs the test AndroidKeyStore provider and starts the
 * app with AppTest.start, so the activity is ready to show prompts and receive results. In these
 * tests a result reads as the request id, a status (0 success, 1 cancel, 2 error), then an error
 * text or Base64 payload.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import keystore.AndroidKeyStoreProvider;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
    private App app;

    @Before
    public void startTheApp() throws Exception {
        Journal.clear();
        // Removing any registered provider first leaves exactly one AndroidKeyStore, the test's
        // own, whatever earlier tests installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        app = AppTest.start();
    }

    /**
     * Resets the statics that AppTest.start sets, so the next test launches a fresh app.
     */
    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    /**
     * Runs pending main-looper work first, so results posted after a prompt or an activity result
     * are journaled before the last entry is read; it throws if the journal is empty.
     */
    private static String lastCall() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = Journal.calls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void theSensorPromptReportsSuccessCancelAndErrorToTheCore() {
        // Method 0 shows the prompt via the main looper, hence the idle before its title is read
        // and the session is answered.
        Biometrics.verify(5, 0, "Sign in");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("Biometrics.NativeOnResult(5, 0, null)", lastCall());

        Biometrics.verify(6, 0, "Sign in");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals("Biometrics.NativeOnResult(6, 1, null)", lastCall());

        Biometrics.verify(7, 0, "Sign in");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Biometrics.NativeOnResult(7, 2, Too many attempts)", lastCall());

        // Method 4 fails at once, with no prompt, and reports the not-supported key as its error
        // text.
        Biometrics.verify(8, 4, "Sign in");
        assertEquals("Biometrics.NativeOnResult(8, 2, IDS_VERIFICATION_METHOD_NOT_SUPPORTED)", lastCall());
    }

    @Test
    public void theDevicePinScreenAnswersThroughTheApp() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Method 1 fails at once while the keyguard reports the device as not secure; once it is
        // secure, method 1 opens the confirm-credential screen with request code 6000.
        Biometrics.verify(9, 1, "Confirm");
        assertEquals("Biometrics.NativeOnResult(9, 2, IDS_VERIFICATION_METHOD_NOT_SUPPORTED)", lastCall());

        shadowOf(keyguard).setIsDeviceSecure(true);
        Biometrics.verify(10, 1, "Confirm");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(6000, screen.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, screen.intent.getAction());
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals("Biometrics.NativeOnResult(10, 0, null)", lastCall());

        Biometrics.verify(11, 1, "Confirm");
        shadowOf(Looper.getMainLooper()).idle();
        screen = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Biometrics.NativeOnResult(11, 1, null)", lastCall());
        // Answering the screen clears the pending callback, so a later result cannot reach an old
        // request.
        assertEquals(null, Biometrics.pendingCallback);
    }

    @Test
    public void aGeneratedKeyEncryptsAndDecryptsBehindThePrompt() {
        byte[] secret = "card 4111".getBytes(StandardCharsets.UTF_8);
        // Key creation reports success synchronously, with no prompt involved.
        Biometrics.createKey(20, "wallet");
        assertEquals("Biometrics.NativeOnResult(20, 0, null)", lastCall());

        Biometrics.encrypt(21, "wallet", secret);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The regex keeps the text inside the parentheses, and splitting on comma-space yields the
        // id, the ciphertext and the IV; the 9-byte secret comes back as 16 bytes with a 16-byte
        // IV.
        String[] encrypted = lastCall().replaceAll(".*\\((.*)\\)", "$1").split(", ");
        assertEquals("21", encrypted[0]);
        byte[] sealed = Base64.getDecoder().decode(encrypted[1]);
        byte[] iv = Base64.getDecoder().decode(encrypted[2]);
        assertEquals(16, sealed.length);
        assertEquals(16, iv.length);

        Biometrics.decrypt(22, "wallet", iv, sealed);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String[] decrypted = lastCall().replaceAll(".*\\((.*)\\)", "$1").split(", ");
        assertEquals("22", decrypted[0]);
        assertArrayEquals(secret, Base64.getDecoder().decode(decrypted[1]));

        // Cancelling the decrypt prompt reports status 1 with no data.
        Biometrics.decrypt(23, "wallet", iv, sealed);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals("Biometrics.NativeOnResult(23, 1, null)", lastCall());

        // Data that does not decrypt under the key still needs authentication first, then ends
        // with status 2 and an error text.
        Biometrics.decrypt(24, "wallet", new byte[16], new byte[5]);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(lastCall().startsWith("Biometrics.NativeOnResult(24, 2, "));

        // An unknown alias reports an error at once, before any prompt is shown.
        Biometrics.encrypt(25, "missing", secret);
        assertTrue(lastCall().startsWith("Biometrics.NativeOnResult(25, 2, "));
    }
}
