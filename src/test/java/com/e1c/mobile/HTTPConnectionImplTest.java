/*
 * Drives HTTPConnectionImpl against local TestHttpServer instances and checks what it reports to
 * the core through the journal. Those reports cover the status, headers, body chunks, errors with
 * numeric codes, the authentication settled on and the client certificate choice. Each request is
 * made with create(handle, url, method), configured, and run by sendRequest, and the assertions
 * read the reports as soon as sendRequest returns. The static SSL_SESSION_CACHE, CryptoStore's
 * static keyStore and the shadow's keepReading flag are shared between tests, so they are reset
 * around each one.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.CookieManager;

import nativecore.Journal;
import nativecore.ShadowHTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The JDK's own TLS and EC providers serve both ends here: Conscrypt's EC cannot take the JDK's curve list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HTTPConnectionImplTest {
    /**
     * Server challenge that ntlmServer both sends in its Type 2 message and uses to check the
     * client's proof.
     */
    private static final byte[] NONCE = {1, 2, 3, 4, 5, 6, 7, 8};

    @Before
    public void startTheApp() throws Exception {
        AppTest.start();
        Journal.clear();
        // Cleared so a test can count the entries its own requests add.
        HTTPConnectionImpl.SSL_SESSION_CACHE.clear();
    }

    @After
    public void endTheProcess() {
        ShadowHTTPConnectionImpl.keepReading = true;
        CryptoStore.keyStore = null;
        App.sActivity = null;
        Starter.ready = false;
    }

    /** What the core was told of request handle, without the handle. */
    private static List<String> told(long handle) {
        // Keeps calls carrying this handle and removes the handle argument: "NativeResultStatus(1,
        // 201)" becomes "NativeResultStatus(201)", and a call whose only argument is the handle
        // keeps empty parentheses.
        String tail = "(" + handle;
        return Journal.calls().stream().filter(call -> call.startsWith("HTTPConnectionImpl.") && call.contains(tail))
                .map(call -> call.substring("HTTPConnectionImpl.".length()).replace(tail + ", ", "(").replace(tail + ")", "()"))
                .collect(Collectors.toList());
    }

    private static void send(HTTPConnectionImpl request) {
        // No client certificate container, both flags false and no pins, so the server certificate
        // goes unchecked.
        request.sendRequest(null, null, false, false, null, null);
    }

    @Test
    public void aRequestSendsItsSettingsAndItsResultReachesTheCore() throws Exception {
        byte[] big = new byte[25000];
        Arrays.fill(big, (byte) 'x');
        // The server echoes the token header, method and body back in one header, sets two cookies
        // and returns 25000 bytes.
        TestHttpServer server = new TestHttpServer(request -> new TestHttpServer.Response(201)
                .header("X-Echo", request.headers.get("X-Token") + " " + request.method + " " + new String(request.body, StandardCharsets.UTF_8))
                .header("Set-Cookie", "a=1").header("Set-Cookie", "b=2").body(big));
        HTTPConnectionImpl request = HTTPConnectionImpl.create(1, server.url("/items"), "POST");
        request.addRequestHeader("X-Token", "t-9");
        request.setTimeout(5000);
        request.setBody("hello".getBytes(StandardCharsets.UTF_8));
        send(request);

        List<String> result = told(1);
        // The status is the first thing reported.
        assertEquals("NativeResultStatus(201)", result.get(0));
        assertTrue(result.contains("NativeAddResponseHeader(X-Echo: t-9 POST hello)"));
        // A repeated header is reported with one call per value.
        assertTrue(result.contains("NativeAddResponseHeader(Set-Cookie: a=1)"));
        assertTrue(result.contains("NativeAddResponseHeader(Set-Cookie: b=2)"));
        // The status line arrives as a header with a null name.
        assertTrue(result.contains("NativeAddResponseHeader(null: HTTP/1.1 201 Status)"));
        List<String> chunks = result.stream().filter(call -> call.startsWith("NativeWriteResult")).collect(Collectors.toList());
        // With the handle removed, each chunk call is its bytes plus "NativeWriteResult()", so
        // subtracting that length and summing gives back the 25000 bytes sent.
        assertEquals(25000, chunks.stream().mapToInt(call -> call.length() - "NativeWriteResult()".length()).sum());
        // The body arrives in parts, at least three for 25000 bytes.
        assertTrue(chunks.size() >= 3);
        // The connection field is cleared once the request has finished.
        assertNull(request.connection);

        File file = new File(App.sActivity.getCacheDir(), "upload.bin");
        byte[] content = new byte[2000];
        new java.util.Random(5).nextBytes(content);
        Files.write(file.toPath(), content);
        // With keepReading off in the shadow, exactly one NativeWriteResult is reported for the
        // upload below.
        ShadowHTTPConnectionImpl.keepReading = false;
        HTTPConnectionImpl upload = HTTPConnectionImpl.create(2, server.url("/file"), "PUT");
        // The body is streamed from the file with its length given up front, and the server must
        // receive the same 2000 bytes.
        upload.setBodyFromFile(new NativeFileInputStream(file.getPath()), content.length);
        send(upload);
        assertArrayEquals(content, server.requests.get(1).body);
        assertEquals(1, told(2).stream().filter(call -> call.startsWith("NativeWriteResult")).count());
        server.close();
    }

    @Test
    public void failuresReachTheCoreWithTheirCodes() throws Exception {
        // Answers nothing for three seconds, longer than the one-second timeout below.
        TestHttpServer silent = new TestHttpServer(request -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            return null;
        });
        HTTPConnectionImpl request = HTTPConnectionImpl.create(3, silent.url("/"), "GET");
        request.setTimeout(1);
        send(request);
        // A timed-out request's first report is an error ending in code 28.
        assertTrue(told(3).get(0), told(3).get(0).endsWith(", 28)"));

        // The timeout is in seconds; an error status with no body is still a result.
        TestHttpServer slow = new TestHttpServer(r -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            return new TestHttpServer.Response(404);
        });
        HTTPConnectionImpl missing = HTTPConnectionImpl.create(12, slow.url("/gone"), "GET");
        missing.setTimeout(2);
        send(missing);
        assertEquals("NativeResultStatus(404)", told(12).get(0));
        // The 404 is reported as a result, not as an error.
        assertTrue(told(12).toString(), told(12).stream().noneMatch(call -> call.startsWith("NativeError")));
        slow.close();

        // Binding to port 0 and then closing leaves a local port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        send(HTTPConnectionImpl.create(4, "http://127.0.0.1:" + closed.getLocalPort() + "/", "GET"));
        // A refused connection is reported as an error with code 7.
        assertTrue(told(4).get(0), told(4).get(0).startsWith("NativeError(") && told(4).get(0).endsWith(", 7)"));

        TestCertificates unknown = TestCertificates.authority("CN=Unknown CA");
        TestHttpServer secure = new TestHttpServer(unknown.issue("CN=127.0.0.1", "127.0.0.1").serverContext(),
                r -> new TestHttpServer.Response(200));
        HTTPConnectionImpl strict = HTTPConnectionImpl.create(5, secure.url("/"), "GET");
        // The fourth argument turns on checking of the server certificate; the issuing CA is in no
        // store, so the request fails with code 60.
        strict.sendRequest(null, null, false, true, null, null);
        assertTrue(told(5).get(0), told(5).get(0).endsWith(", 60)"));

        // A URL without a scheme fails inside create itself: the error with code 90 is the only
        // report.
        HTTPConnectionImpl.create(6, "no-scheme", "GET");
        assertEquals(List.of("NativeError(no protocol: no-scheme, 90)"), told(6));
        silent.close();
        secure.close();
    }

    @Test
    public void basicAndNtlmAuthenticationAnswerTheServersChallenge() throws Exception {
        String expected = "Basic " + Base64.encodeToString("anna:pw".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Answers 401 with a Basic challenge until the Authorization header carries the expected
        // credentials.
        TestHttpServer basic = new TestHttpServer(request -> expected.equals(request.headers.get("Authorization"))
                ? new TestHttpServer.Response(200) : new TestHttpServer.Response(401).header("WWW-Authenticate", "Basic realm=\"x\""));
        HTTPConnectionImpl request = HTTPConnectionImpl.create(7, basic.url("/"), "GET");
        request.setAuth(0x01, 0, "anna", "pw");
        send(request);
        // The accepted scheme is reported before the status: 1 for Basic.
        assertEquals(List.of("NativeSetEffectiveAuth(1)", "NativeResultStatus(200)"), told(7).subList(0, 2));

        TestHttpServer ntlm = new TestHttpServer(HTTPConnectionImplTest::ntlmServer);
        HTTPConnectionImpl windows = HTTPConnectionImpl.create(8, ntlm.url("/"), "GET");
        // Three scheme bits are offered; the reported 72 is 0x08 | 0x40, without the 0x01 bit.
        windows.setAuth(0x08 | 0x40 | 0x01, 0, "CORP\\anna", "Secret1");
        send(windows);
        assertEquals(List.of("NativeSetEffectiveAuth(72)", "NativeResultStatus(200)"), told(8).subList(0, 2));
        // The MD4 hash is obtained from the core.
        assertTrue(Journal.calls().stream().anyMatch(call -> call.startsWith("HTTPConnectionImpl.NativeCalcMD4")));
        // Three requests: one without credentials, one with the Type 1 message and one with the
        // Type 3 message.
        assertEquals(3, ntlm.requests.size());
        basic.close();
        ntlm.close();
    }

    /** A server that signs users in with NTLMv2: Type 1 gets a challenge, a Type 3 made with the password gets in. */
    private static TestHttpServer.Response ntlmServer(TestHttpServer.Request request) {
        String authorization = request.headers.get("Authorization");
        // A request without NTLM credentials gets a bare NTLM challenge, which makes the client
        // start the handshake.
        if (authorization == null || !authorization.startsWith("NTLM "))
            return new TestHttpServer.Response(401).header("WWW-Authenticate", "NTLM");
        // NTLM messages are little-endian, and the 32-bit field at offset 8 is the message type.
        ByteBuffer message = ByteBuffer.wrap(Base64.decode(authorization.substring(5), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        if (message.getInt(8) == 1) {
            byte[] domain = "CORP".getBytes(StandardCharsets.UTF_16LE);
            // The target information holds one entry of type 2 carrying the UTF-16LE domain,
            // followed by four zero bytes that end the list.
            ByteBuffer info = ByteBuffer.allocate(4 + domain.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            info.putShort((short) 2).putShort((short) domain.length).put(domain).putInt(0);
            // Type 2 layout: signature, type 2, an empty target name pointing at offset 48, flags,
            // the challenge, eight reserved bytes, then the target information's length, maximum
            // length and offset 48, with the information appended after the 48-byte header.
            ByteBuffer challenge = ByteBuffer.allocate(48 + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            challenge.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48)
                    .putInt(0x00800000).put(NONCE).putLong(0).putShort((short) info.capacity()).putShort((short) info.capacity())
                    .putInt(48).put(info.array());
            return new TestHttpServer.Response(401).header("WWW-Authenticate", "NTLM " + Base64.encodeToString(challenge.array(), Base64.NO_WRAP));
        }
        byte[] raw = message.array();
        // In the Type 3 message each field is a length followed by a data offset four bytes later:
        // the NT response at 20/24, the domain at 28/32 and the user at 36/40.
        byte[] ntResponse = Arrays.copyOfRange(raw, message.getInt(24), message.getInt(24) + (message.getShort(20) & 0xFFFF));
        String domain = new String(raw, message.getInt(32), message.getShort(28) & 0xFFFF, StandardCharsets.UTF_16LE);
        String user = new String(raw, message.getInt(40), message.getShort(36) & 0xFFFF, StandardCharsets.UTF_16LE);
        try {
            // NTLMv2 check: the NT hash is MD4 of the UTF-16LE password, the key is HMAC-MD5 of
            // the upper-cased user plus the domain under that hash, and the proof is HMAC-MD5 of
            // the challenge and blob under that key.
            byte[] ntHash = new byte[16];
            MD4Digest md4 = new MD4Digest();
            byte[] password = "Secret1".getBytes(StandardCharsets.UTF_16LE);
            md4.update(password, 0, password.length);
            md4.doFinal(ntHash, 0);
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(ntHash, "HmacMD5"));
            byte[] key = mac.doFinal((user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            // The NT response is the 16-byte proof followed by the client's blob.
            byte[] blob = Arrays.copyOfRange(ntResponse, 16, ntResponse.length);
            mac.update(NONCE);
            byte[] proof = mac.doFinal(blob);
            // The blob's timestamp sits at offset 8 and counts 100-nanosecond ticks.
            long stamp = ByteBuffer.wrap(blob, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // Converts this clock's milliseconds to the same tick scale on the NTLM time base; a
            // stamp more than 60 seconds (60 × 10,000,000 ticks) away from now is refused.
            long now = (ShadowSystem.currentTimeMillis() + 11644473600000L) * 10000L;
            boolean fresh = Math.abs(now - stamp) < 60L * 10000000L;
            // Access needs a matching proof, a fresh stamp, and the expected user and domain.
            if (Arrays.equals(proof, Arrays.copyOf(ntResponse, 16)) && fresh && user.equals("anna") && domain.equals("CORP"))
                return new TestHttpServer.Response(200);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new TestHttpServer.Response(401).header("WWW-Authenticate", "NTLM");
    }

    @Test
    public void redirectsAreFollowedUpToTheirLimitAndCookiesCleared() throws Exception {
        // Holder for the server's base URL, which is known only after the server starts and is
        // filled in below.
        String[] base = new String[1];
        TestHttpServer server = new TestHttpServer(request -> {
            switch (request.path) {
                case "/a":
                    // /a redirects to /b with 302, /b redirects to /c with 301, and any other path
                    // ends with 200 "done".
                    return new TestHttpServer.Response(302).header("Location", base[0] + "/b");
                case "/b":
                    return new TestHttpServer.Response(301).header("Location", base[0] + "/c");
                default:
                    return new TestHttpServer.Response(200).body("done".getBytes(StandardCharsets.UTF_8));
            }
        });
        base[0] = server.url("");
        HTTPConnectionImpl followed = HTTPConnectionImpl.create(9, server.url("/a"), "GET");
        // -1 follows redirects without limit, here two of them, through to the final 200.
        followed.setRedirectsNum(-1);
        send(followed);
        assertEquals(List.of("NativeResultStatus(200)"), told(9).subList(0, 1));
        assertTrue(told(9).contains("NativeWriteResult(done)"));

        HTTPConnectionImpl kept = HTTPConnectionImpl.create(10, server.url("/a"), "GET");
        // With no limit set, the redirect is not followed and the 302 is the result.
        send(kept);
        assertEquals("NativeResultStatus(302)", told(10).get(0));
        HTTPConnectionImpl once = HTTPConnectionImpl.create(11, server.url("/a"), "GET");
        once.addRequestHeader("X-Token", "t-11");
        // A limit of 1 follows /a to /b and reports /b's 301 as the result.
        once.setRedirectsNum(1);
        send(once);
        assertEquals("NativeResultStatus(301)", told(11).get(0));
        TestHttpServer.Request redirected = server.requests.get(server.requests.size() - 1);
        assertEquals("/b", redirected.path);
        assertEquals("the last redirect allowed is sent as the request", "t-11", redirected.headers.get("X-Token"));
        server.close();

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.com", "session=1");
        // Removes the cookies held by the WebView CookieManager.
        HTTPConnectionImpl.clearCookies();
        assertNull(cookies.getCookie("https://example.com"));
    }

    @Test
    public void httpsChecksTheServerByItsModeAndOffersTheClientCertificate() throws Exception {
        TestCertificates ca = TestCertificates.authority("CN=Test CA");
        TestCertificates server = ca.issue("CN=127.0.0.1", "127.0.0.1");
        TestCertificates client = ca.issue("CN=Anna Client", null);
        TestHttpServer https = new TestHttpServer(server.serverContext(), r -> new TestHttpServer.Response(200));

        // With no checks, the server's certificate is accepted even though its CA is in no store.
        HTTPConnectionImpl.create(20, https.url("/"), "GET").sendRequest(null, null, false, false, null, null);
        assertEquals("NativeResultStatus(200)", told(20).get(0));
        HTTPConnectionImpl.create(21, https.url("/"), "GET").sendRequest(null, null, false, true, null, null);
        // With checking on and the CA unknown, the request fails with code 60.
        assertTrue(told(21).get(0).endsWith(", 60)"));

        CryptoStore store = CryptoStore.create("app", "store-pw");
        assertTrue(store.importCertificate(ca.certificate.getEncoded()));
        // Requests without a client certificate leave the session cache empty.
        assertTrue(HTTPConnectionImpl.SSL_SESSION_CACHE.isEmpty());
        // After the CA is imported into the store, checking the same server succeeds.
        HTTPConnectionImpl.create(22, https.url("/"), "GET").sendRequest(null, null, false, true, null, null);
        assertEquals("NativeResultStatus(200)", told(22).get(0));

        // A pin is the SHA-256 digest of the server's encoded public key.
        byte[] pin = MessageDigest.getInstance("SHA-256").digest(server.certificate.getPublicKey().getEncoded());
        // A pin that matches no key fails with 60 even with certificate checking off, while the
        // real pin passes.
        HTTPConnectionImpl.create(23, https.url("/"), "GET").sendRequest(null, null, false, false, null, new byte[][] {new byte[32]});
        assertTrue(told(23).get(0).endsWith(", 60)"));
        HTTPConnectionImpl.create(24, https.url("/"), "GET").sendRequest(null, null, false, false, null, new byte[][] {pin});
        assertEquals("NativeResultStatus(200)", told(24).get(0));
        https.close();

        // This server requires a client certificate issued by the CA.
        TestHttpServer mutual = new TestHttpServer(server.serverContext(ca), true, r -> new TestHttpServer.Response(200));
        int configs = HTTPConnectionImpl.SSL_SESSION_CACHE.size();
        byte[] container = client.pkcs12("p12-pw", ca);
        HTTPConnectionImpl.create(25, mutual.url("/"), "GET")
                .sendRequest(container, "p12-pw", false, false, null, null);
        // The core is asked to choose among the container's one certificate, then the request
        // succeeds and the server sees that certificate.
        assertEquals(List.of("NativeChooseClientCertificate(byte[][1])", "NativeResultStatus(200)"), told(25).subList(0, 2));
        assertEquals(client.certificate, mutual.requests.get(0).clientCertificate);
        // Client-certificate settings add one entry to the session cache.
        assertEquals(configs + 1, HTTPConnectionImpl.SSL_SESSION_CACHE.size());
        // A second request with the same container reuses that entry, and the core is not asked to
        // choose again.
        HTTPConnectionImpl.create(26, mutual.url("/"), "GET")
                .sendRequest(container, "p12-pw", false, false, null, null);
        assertEquals(configs + 1, HTTPConnectionImpl.SSL_SESSION_CACHE.size());
        assertEquals("NativeResultStatus(200)", told(26).get(0));

        // A request whose handshake is held up while another with the same settings runs is still
        // the one asked for the certificate.
        ServerSocket delaying = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // Accepts one connection, waits 1.5 seconds, then relays bytes both ways to the mutual-TLS
        // server, whose port is the text after the last colon of its URL.
        Thread proxy = new Thread(() -> {
            try (java.net.Socket caller = delaying.accept();
                 java.net.Socket upstream = new java.net.Socket("127.0.0.1", Integer.parseInt(mutual.url("").replaceAll(".*:", "")))) {
                Thread.sleep(1500);
                Thread back = new Thread(() -> {
                    try {
                        upstream.getInputStream().transferTo(caller.getOutputStream());
                    } catch (java.io.IOException closed) {
                    }
                });
                back.start();
                caller.getInputStream().transferTo(upstream.getOutputStream());
                back.join();
            } catch (Exception closed) {
            }
        });
        proxy.start();
        // Request 29 goes through the delaying relay, while request 30 starts 300 ms later
        // directly and finishes first, with its status reported after its own certificate choice.
        Thread held = new Thread(() -> HTTPConnectionImpl.create(29, "https://127.0.0.1:" + delaying.getLocalPort() + "/", "GET")
                .sendRequest(container, "p12-pw", true, false, null, null));
        held.start();
        Thread.sleep(300);
        HTTPConnectionImpl.create(30, mutual.url("/"), "GET").sendRequest(container, "p12-pw", true, false, null, null);
        assertEquals("NativeResultStatus(200)", told(30).get(1));
        held.join();
        assertEquals(List.of("NativeChooseClientCertificate(byte[][1])", "NativeResultStatus(200)"), told(29).subList(0, 2));
        delaying.close();
        mutual.close();

        // The certificate of this server names other.test, while the requests go to 127.0.0.1.
        TestHttpServer elsewhere = new TestHttpServer(ca.issue("CN=other.test", "other.test").serverContext(),
                r -> new TestHttpServer.Response(200));
        HTTPConnectionImpl.create(27, elsewhere.url("/"), "GET").sendRequest(null, null, false, false, null, null);
        // Without checks, the name mismatch goes unnoticed.
        assertEquals("NativeResultStatus(200)", told(27).get(0));
        HTTPConnectionImpl.create(28, elsewhere.url("/"), "GET").sendRequest(null, null, false, true, null, null);
        // With checking on, the request fails even though the CA is now in the store.
        assertTrue(told(28).get(0), told(28).get(0).startsWith("NativeError("));
        // The second request to the mutual-TLS server also presented a client certificate, one
        // that has a subject.
        assertNotNull(((X509Certificate) mutual.requests.get(1).clientCertificate).getSubjectX500Principal());
        elsewhere.close();
    }
}
