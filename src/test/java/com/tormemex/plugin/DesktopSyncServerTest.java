/*
 * Tests the desktop sync server end to end over real HTTPS and WebSocket connections on a free
 * loopback port. setUp starts a server, takes a fresh pairing code and builds a client that trusts
 * the PKCS12 keystore the server keeps in no-backup storage, unlocked with the password kept in
 * preferences, so the server has to start before trustStoredKey runs. Tests pair with the code
 * over /api/pair to get a token and then open wss sockets with that token. Each socket's listener
 * queues whole text messages, and next takes them with a ten-second wait. tearDown stops the
 * server after every test.
 */
package com.tormemex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server on 127.0.0.1, over HTTPS with this install's own key, and a client that trusts its certificate. */
@RunWith(RobolectricTestRunner.class)
public class DesktopSyncServerTest {
    static {
        // The certificate names no host; the client trusts it for 127.0.0.1.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private DesktopSyncServer server;
    private HttpClient client;
    /**
     * Host and port without a scheme, so the same value builds both the https and the wss URIs.
     */
    private String base;
    /**
     * The code current after setUp; regeneratePairingCode makes it stale, as the last test relies
     * on.
     */
    private String code;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding to port 0 makes the system pick a free port; the probe closes before the server
        // binds that same number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new DesktopSyncServer(app, "127.0.0.1", port);
        // The keystore file that trustStoredKey reads is there once the server has started, so
        // this call has to come first.
        server.startServer();
        code = server.regeneratePairingCode();
        base = "127.0.0.1:" + port;
        // The return value is dropped here; only the client it builds is needed.
        trustStoredKey();
    }

    /** The client trusts the key that this install keeps in private storage. */
    private KeyStore trustStoredKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(app.getNoBackupFilesDir(), "tormemex_keystore.p12"))) {
            // With no stored password the lookup falls back to an empty one.
            keyStore.load(in, prefs().getString("desktopSyncKeystorePassword", "").toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // The client field is replaced on each call, so later requests trust whichever keystore
        // was loaded last.
        client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
        // Returned so tests can read the certificate stored under the alias tormemex.
        return keyStore;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("tormemex_native_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void servesTheDesktopPageAndNothingElse() throws Exception {
        // Only the root path serves the HTML page, which must mention the /api/pair endpoint and
        // the fixed label checked below; any other path, such as /lain, gets 404.
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").get().startsWith("text/html"));
        assertTrue(page.body().contains("/api/pair"));
        assertTrue(page.body().contains("Tandai dibaca"));
        assertEquals(404, get("/lain").statusCode());
    }

    @Test
    public void eachInstallMakesItsOwnKeyAndKeepsItAcrossRestarts() throws Exception {
        Certificate first = trustStoredKey().getCertificate("tormemex");
        // The restart reuses the same port and the same app storage, so the certificate the server
        // presents must equal the stored one.
        int port = server.getBoundPort();
        server.stop();
        server = new DesktopSyncServer(app, "127.0.0.1", port);
        server.startServer();
        assertEquals(first, get("/").sslSession().get().getPeerCertificates()[0]);

        // Another install has neither the file nor the password, and gets a key of its own.
        server.stop();
        // The assertTrue also proves the file existed; removing it and clearing the preferences
        // leaves neither key nor password behind.
        assertTrue(new File(app.getNoBackupFilesDir(), "tormemex_keystore.p12").delete());
        prefs().edit().clear().commit();
        server = new DesktopSyncServer(app, "127.0.0.1", port);
        server.startServer();
        Certificate second = trustStoredKey().getCertificate("tormemex");
        // The public keys are compared because a regenerated key is what tells two installs apart.
        assertNotEquals(first.getPublicKey(), second.getPublicKey());
        assertEquals(second, get("/").sslSession().get().getPeerCertificates()[0]);
    }

    @Test
    public void pairingGivesATokenForTheCodeAndLocksOutGuessers() throws Exception {
        // Body text that is not JSON gets 400, while a well-formed wrong code gets 200 with ok
        // false, as the loop below also shows.
        assertEquals(400, post("/api/pair", "bukan json").statusCode());
        JSONObject wrong = new JSONObject(post("/api/pair", "{\"code\":\"00000000x\"}").body());
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("invalid_code", wrong.getString("error"));
        // verify accepts the right code without using it up: the same code still pairs two lines
        // later.
        assertTrue(new JSONObject(post("/api/verify", "{\"code\":\"" + code + "\"}").body()).getBoolean("ok"));
        assertFalse(new JSONObject(post("/api/verify", "{\"code\":\"12\"}").body()).getBoolean("ok"));
        JSONObject paired = new JSONObject(post("/api/pair", "{\"code\":\"" + code + "\"}").body());
        assertTrue(paired.getBoolean("ok"));
        // At least 32 characters long.
        assertTrue(paired.getString("token").length() >= 32);

        // A success resets the count: five more wrong codes lock this client out.
        for (int i = 0; i < 5; i++) {
            assertEquals(200, post("/api/pair", "{\"code\":\"x\"}").statusCode());
        }
        // Once locked out, even the correct code is refused with 429.
        HttpResponse<String> locked = post("/api/pair", "{\"code\":\"" + code + "\"}");
        assertEquals(429, locked.statusCode());
        // Retry-After is 60 seconds, and the message repeats the same wait.
        assertEquals("60", locked.headers().firstValue("Retry-After").get());
        JSONObject body = new JSONObject(locked.body());
        assertEquals("too_many_attempts", body.getString("error"));
        assertTrue(body.getString("message").contains("60 detik"));
    }

    @Test
    public void socketWithATokenGetsMessagesAndOneWithoutIsRefused() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // After an accepted token the first message is of type connected; broadcastNewMessage then
        // sends type newMessage with the given object under payload.
        open(pair(), received);
        assertEquals("connected", new JSONObject(next(received)).getString("type"));
        server.broadcastNewMessage(new JSONObject().put("title", "Ani").put("id", 7));
        JSONObject message = new JSONObject(next(received));
        assertEquals("newMessage", message.getString("type"));
        assertEquals("Ani", message.getJSONObject("payload").getString("title"));

        BlockingQueue<String> refused = new LinkedBlockingQueue<>();
        // The upgrade still succeeds for an unknown token, since open joins the handshake; the
        // refusal arrives as an unauthorized message.
        open("palsu", refused);
        assertEquals("unauthorized", new JSONObject(next(refused)).getString("type"));
    }

    @Test
    public void markReadFromTheDesktopReachesTheAppWebView() throws Exception {
        // The host records each JavaScript string its WebView evaluates in evaluatedJs, which the
        // assertion reads at the end.
        CordovaHost host = new CordovaHost();
        host.call("checkPermission", "[]");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = open(pair(), received);
        // Skips the connected message so the next step begins after the handshake.
        next(received);
        socket.sendText("{\"type\":\"markRead\",\"id\":7,\"nativeKey\":\"0|com.example.chat|7|null|10001\"}", true).join();

        // The markRead is handled off the test thread; idling the main looper on each pass runs
        // whatever that work has posted there, for up to ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (host.evaluatedJs.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        host.close();
        // The call is guarded on window.TormeMexSync existing, and it passes the id and the
        // nativeKey through unchanged.
        assertEquals("window.TormeMexSync && window.TormeMexSync.handleRemoteMarkRead(7, \"0|com.example.chat|7|null|10001\");",
                host.evaluatedJs.get(0));
    }

    @Test
    public void regeneratingTheCodeUnpairsConnectedDesktops() throws Exception {
        String token = pair();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        open(token, received);
        next(received);
        // Regenerating pushes unauthorized to the socket that is already open, and the old token
        // is refused on new sockets as well.
        server.regeneratePairingCode();
        assertEquals("unauthorized", new JSONObject(next(received)).getString("type"));

        BlockingQueue<String> again = new LinkedBlockingQueue<>();
        open(token, again);
        assertEquals("unauthorized", new JSONObject(next(again)).getString("type"));
    }

    private String pair() throws Exception {
        // getString throws when the reply has no token, so a failed pairing fails the test here.
        return new JSONObject(post("/api/pair", "{\"code\":\"" + code + "\"}").body()).getString("token");
    }

    private HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("https://" + base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("https://" + base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private WebSocket open(String token, BlockingQueue<String> received) {
        // The token goes in the query string; the join blocks until the handshake finishes.
        return client.newWebSocketBuilder().buildAsync(URI.create("wss://" + base + "/?token=" + token),
                new WebSocket.Listener() {
                    // A message can arrive in fragments; they build up here until the last one
                    // comes.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            received.add(text.toString());
                            text.setLength(0);
                        }
                        // The WebSocket API delivers only as many messages as have been requested,
                        // so without this each socket would stop after its first message.
                        socket.request(1);
                        // Returning null tells the socket that the data can be released at once,
                        // which holds because it was copied into the builder.
                        return null;
                    }
                }).join();
    }

    private static String next(BlockingQueue<String> received) throws InterruptedException {
        // Waits at most ten seconds and then fails with an assertion instead of hanging the test.
        String message = received.poll(10, TimeUnit.SECONDS);
        if (message == null) throw new AssertionError("Tidak ada pesan dari server");
        return message;
    }
}
