/*
 * Runs a browser login or logout round trip and returns its result to the caller that started the
 * activity. onCreate reads the native handle and URL from the extras, and for login appends a
 * fresh Base64 AES key. The first onResume binds a Custom Tabs service connection. A later
 * onResume, after onNewIntent has stored a redirect intent, decrypts the "res" parameter with that
 * key. It then finishes with the token and credentials as extras. serviceBound, hasUrl and
 * clientKey carry state between these callbacks, and every exit goes through finishWithResult.
 */
package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logintabs.LoginTabsConnection;

public class LoginProcessingActivity extends Activity {
    public LoginTabsConnection serviceConnection;
    public String url;
    public String clientKey;

    public long nativeHandle;
    public boolean serviceBound;
    public boolean hasUrl;
    public boolean logout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags start false, so any early return below leaves hasUrl false and the first
        // onResume finishes with result code 2.
        serviceBound = false;
        hasUrl = false;
        Intent in = getIntent();
        Bundle extras = in.getExtras();
        if (extras == null) {
            return;
        }
        nativeHandle = extras.getLong("native");
        logout = extras.getBoolean("logout");

        String packageName = getPackageName();
        // Stops unless some activity can handle this app's redirect URI.
        Uri redirectUri = Uri.parse("e1c://" + packageName + "/oauth2redirect");
        Intent intent = new Intent(Intent.ACTION_VIEW, redirectUri);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }

        url = extras.getString("url");
        if (url != null && !url.isEmpty()) {
            if (!logout) {
                try {
                    // A new 128-bit-default AES key is made for each login, and the same key
                    // decrypts the response in onResume. If generating it fails, clientKey stays
                    // null and the method returns without a URL.
                    Key aesKey = KeyGenerator.getInstance("AES").generateKey();
                    clientKey = new String(Base64.encode(aesKey.getEncoded(), Base64.NO_WRAP), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (clientKey == null || clientKey.isEmpty()) {
                    return;
                }
                // Parameters are appended with '&', so the URL from the extras must already carry
                // a query string. A logout URL gets only appid.
                url += "&clikey=" + clientKey;
            }
            url += "&appid=" + packageName;
            hasUrl = true;
        }
    }

    /**
     * The native handle is always put into the result so the caller can match it to its request.
     */
    public final void finishWithResult(Intent data, int resultCode) {
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("native", nativeHandle);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public final void onDestroy() {
        // Unbinds only if a connection was created, and clears it so a second unbind cannot
        // happen.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Bound means the browser was already launched; this resume is a return from it.
        if (serviceBound) {
            Intent intent = getIntent();
            // No data on the intent means the user came back without a redirect, which counts as
            // cancelled.
            if (intent.getData() != null) {
                intent = null;
                // For logout any redirect counts as success, with no extras beyond the native
                // handle.
                if (!logout) {
                    Uri uri = getIntent().getData();
                    if (uri != null) {
                        String encoded = uri.getQueryParameter("res");
                        // A redirect without a result (cancelled, or an error) logs nobody in
                        if (encoded == null) {
                            finishWithResult(null, RESULT_CANCELED);
                            return;
                        }
                        // The parameter is Base64 twice: this first decode yields the Base64 text
                        // of the ciphertext, which is decoded again below.
                        encoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                        String result = "";
                        if (!logout) {
                            try {
                                // A decryption failure leaves result empty, which still finishes
                                // with RESULT_OK but carries no credentials.
                                byte[] encrypted = Base64.decode(encoded, 0);
                                byte[] rawKey = Base64.decode(clientKey, Base64.DEFAULT);
                                SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
                                IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
                                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                                byte[] decoded = cipher.doFinal(encrypted);
                                result = new String(decoded, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!result.isEmpty()) {
                            // The decrypted text is a query string, parsed by prefixing a dummy
                            // URI so getQueryParameter can read it.
                            uri = Uri.parse("fake.uri?" + result);

                            String token = uri.getQueryParameter("vrs");
                            // A token of "0" is kept literally; any other value is Base64-decoded.
                            if (!token.equals("0")) {
                                token = new String(Base64.decode(token, Base64.DEFAULT));
                            }

                            String username = uri.getQueryParameter("un");
                            String password = uri.getQueryParameter("pn");
                            String idt = uri.getQueryParameter("idt");
                            // A missing idt is passed on as "" rather than null.
                            if (idt == null) {
                                idt = "";
                            }

                            Bundle extras = new Bundle();
                            extras.putString("vrs", token);
                            extras.putString("un", username);
                            extras.putString("pn", password);
                            extras.putString("idt", idt);

                            intent = new Intent();
                            intent.putExtras(extras);
                        }
                    }
                }
                finishWithResult(intent, RESULT_OK);
            } else {
                finishWithResult(null, RESULT_CANCELED);
            }

        } else if (!hasUrl) {
            // Nothing to open, because extras, redirect resolution or key generation failed.
            finishWithResult(null, 2);
        } else {
            // Binds to the Custom Tabs service in the Chrome package.
            serviceConnection = new LoginTabsConnection(this);
            serviceConnection.applicationContext = getApplicationContext();
            Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
            if (!TextUtils.isEmpty("com.android.chrome")) {
                intent.setPackage("com.android.chrome");
            }
            // BIND_AUTO_CREATE starts the service if needed; BIND_WAIVE_PRIORITY keeps the binding
            // from raising the service's process priority.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY;
            if (bindService(intent, serviceConnection, flags)) {
                serviceBound = true;
            } else {
                finishWithResult(null, 2);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the redirect intent so that the onResume that follows reads its data through
        // getIntent().
        setIntent(intent);
    }
}
