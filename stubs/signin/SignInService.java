/*
 * Stand-in for the OAuth2 sign-in service, a server that is not rebuilt here. It plays the server's part for the
 * page that the login tab opens: it reads the client key and the app id from the page's address and answers with
 * the redirect to the app, carrying the user's data sealed with that key (AES/CBC, zero IV, Base64 twice) as the
 * login screen opens it; a logout page (no client key) is answered with a bare redirect.
 */
package signin;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SignInService {
    private SignInService() {
    }

    public static Intent answer(Uri page, String token, String userName, String password, String idToken)
            throws GeneralSecurityException {
        Uri.Builder redirect = new Uri.Builder().scheme("e1c").authority(page.getQueryParameter("appid"))
                .path("/oauth2redirect");
        String clientKey = page.getQueryParameter("clikey");
        if (clientKey != null) {
            // The key stands in the address unescaped: a '+' of its Base64 reads back as a space.
            byte[] key = Base64.decode(clientKey.replace(' ', '+'), Base64.DEFAULT);
            String user = "vrs=" + Uri.encode(Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    + "&un=" + Uri.encode(userName) + "&pn=" + Uri.encode(password) + "&idt=" + Uri.encode(idToken);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            String sealed = Base64.encodeToString(cipher.doFinal(user.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            redirect.appendQueryParameter("res", Base64.encodeToString(sealed.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return new Intent(Intent.ACTION_VIEW, redirect.build());
    }
}
