/*
 * Runs an HTTPS and WebSocket server on the device's LAN address, so a desktop browser can pair
 * with a short numeric code and then receive pushed notification messages. Plain HTTP requests
 * pass through serveHttp. GET serves a bundled HTML page, while POST /api/pair and /api/verify
 * check the code under a per-IP rate limiter, and a correct pair request returns a session token
 * kept in SharedPreferences. A WebSocket is kept only if it presents a stored, unexpired token; it
 * then joins activeSockets and gets broadcasts from a single send thread plus a heartbeat about
 * every 20 seconds. startServer must run before broadcasts can be queued, and stop shuts both
 * background executors before the server itself. Pairing codes and tokens are read and written
 * under the static PAIRING_LOCK, and failed-attempt records are static too, so all server
 * instances share them.
 */
package com.tormemex.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DesktopSyncServer extends NanoWSD {

    /**
     * Read timeout passed to start for each client socket: 5*60*1000 = 300000 ms, five minutes.
     * Pings every 20 s draw pong frames, so a live desktop is read from well inside this limit.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Used both as the first delay and as the fixed delay between heartbeat runs.
     */
    private static final long PING_INTERVAL_MS = 20000;
    /**
     * Payload of every ping frame; onPong ignores the reply, so the bytes are never checked.
     */
    private static final byte[] PING_PAYLOAD = new byte[] { 110, 103 }; 
    private static final String TAG = "DesktopSyncServer";

    private static final String PREFS_NAME = "tormemex_native_prefs";
    private static final String PREF_PAIRING_CODE = "desktopSyncPairingCode";
    private static final String PREF_PAIRING_CODE_ISSUED_AT = "desktopSyncPairingCodeIssuedAt";
    private static final String PREF_SESSION_TOKENS = "desktopSyncSessionTokens";
    /**
     * 10*60*1000 = 600000 ms. Once a code is this old, getOrCreatePairingCode replaces it on the
     * next read.
     */
    private static final long PAIRING_CODE_TTL_MS = 10 * 60 * 1000;
    /**
     * pruneSessionTokens keeps at most this many live tokens, dropping the oldest first.
     */
    private static final int MAX_SESSION_TOKENS = 20;
    /**
     * 24*60*60*1000 = 86400000 ms, so a desktop must pair again a day after it was issued a token.
     */
    private static final long SESSION_TOKEN_TTL_MS = 24L * 60 * 60 * 1000;
    /**
     * Eight decimal digits give 10^8 possible codes.
     */
    private static final int PAIRING_CODE_LENGTH = 8;

    /**
     * Five failures inside one 60 s window lock a client. Lockouts start at 60 s and double on
     * each new lockout, capped at 30 min: 60, 120, 240, 480, 960, then 1800 instead of 1920.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final long ATTEMPT_WINDOW_MS = 60 * 1000;
    private static final long BASE_LOCKOUT_MS = 60 * 1000;
    private static final long MAX_LOCKOUT_MS = 30 * 60 * 1000;
    /**
     * Bound on attemptRecords. Once it is full, a new client that fails is not recorded at all.
     */
    private static final int MAX_TRACKED_CLIENTS = 500;

    /**
     * Preference key holding the random password that unlocks the PKCS12 file.
     */
    private static final String PREF_KEYSTORE_PASSWORD = "desktopSyncKeystorePassword";
    /**
     * Stored under getNoBackupFilesDir, so the key stays out of Android's automatic backups.
     */
    private static final String KEYSTORE_FILE_NAME = "tormemex_keystore.p12";
    private static final String KEYSTORE_ALIAS = "tormemex";
    /**
     * 3650 days, roughly ten years of validity from creation.
     */
    private static final long CERTIFICATE_VALIDITY_MS = 3650L * 24 * 60 * 60 * 1000;
    // DER of the sha256WithRSAEncryption and commonName object identifiers.
    private static final byte[] SHA256_WITH_RSA_OID = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b };
    private static final byte[] COMMON_NAME_OID = { 0x55, 0x04, 0x03 };

    /**
     * A concurrent set, because the ping thread, the send thread and socket callbacks all iterate
     * or change it. Its iterators are weakly consistent, so removing a socket mid-loop does not
     * throw.
     */
    private final Set<DesktopWebSocket> activeSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Context appContext;
    private final int boundPort;

    /**
     * Static, so failure history survives stop/start and new instances. Keys are remote IPs, or
     * "unknown".
     */
    private static final Map<String, AttemptRecord> attemptRecords = new ConcurrentHashMap<>();
    /**
     * Static monitor serialising every read-modify-write of the pairing code and token list across
     * instances.
     */
    private static final Object PAIRING_LOCK = new Object();

    /**
     * Created by startServer and set back to null by stop.
     */
    private ScheduledExecutorService pingScheduler;

    /**
     * Set back to null when stopped; broadcastNewMessage skips sending while it is null.
     */
    private ThreadPoolExecutor broadcastExecutor;

    /**
     * With a null hostname NanoHTTPD listens on every interface. Only the application context is
     * kept, so the server does not hold on to an Activity.
     */
    public DesktopSyncServer(Context appContext, String hostname, int port) {
        super(hostname, port);
        this.appContext = appContext.getApplicationContext();
        this.boundPort = port;
    }

    public DesktopSyncServer(Context appContext, int port) {
        this(appContext, null, port);
    }

    /**
     * Binds to the single LAN IPv4 address found by getLocalIpAddress. It throws a user-facing
     * IOException when no address is found, rather than listening on every interface.
     */
    public static DesktopSyncServer createBound(Context appContext, int port) throws IOException {
        String lanIp = getLocalIpAddress();
        if (lanIp == null) {
            throw new IOException("WiFi belum tersambung - nyalakan WiFi dulu, lalu aktifkan kembali Sinkronisasi Desktop.");
        }
        return new DesktopSyncServer(appContext, lanIp, port);
    }

    /**
     * makeSecure must come before start, since the listening socket is created from the SSL
     * factory. The daemon flag means the server threads do not keep the process alive.
     */
    public void startServer() throws IOException {
        enableHttps();
        this.start(SOCKET_READ_TIMEOUT_MS, true);
        startPingScheduler();
        startBroadcastExecutor();
    }

    /**
     * One thread and a queue of 100, so broadcasts go out in order. When the queue is full,
     * DiscardOldestPolicy drops the oldest waiting message, so the newest ones win. Stopping first
     * means a repeated start does not leave an earlier executor running.
     */
    private void startBroadcastExecutor() {
        stopBroadcastExecutor();
        broadcastExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            java.util.concurrent.TimeUnit.MILLISECONDS,
            new java.util.concurrent.LinkedBlockingQueue<>(100),
            new java.util.concurrent.ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "TormeMexDesktopSyncSend");
                    thread.setDaemon(true);
                    return thread;
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    private void stopBroadcastExecutor() {
        if (broadcastExecutor != null) {
            // shutdownNow interrupts a send in progress and drops every queued broadcast.
            broadcastExecutor.shutdownNow();
            broadcastExecutor = null;
        }
    }

    private void enableHttps() throws IOException {
        // Each install makes its own key and certificate on first start and keeps them as PKCS12
        // in private storage, under a random password of its own that unlocks both the store and
        // its key entry. No key or password ships inside the app.
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        String keystorePassword = prefs.getString(PREF_KEYSTORE_PASSWORD, null);
        File keystoreFile = new File(appContext.getNoBackupFilesDir(), KEYSTORE_FILE_NAME);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The stored store is reused only when both the password and the file exist. If either
            // is gone, a new key and certificate are made, and desktops see a different
            // certificate than before.
            if (keystorePassword != null && keystoreFile.exists()) {
                try (InputStream keystoreStream = new FileInputStream(keystoreFile)) {
                    keyStore.load(keystoreStream, keystorePassword.toCharArray());
                }
            } else {
                // 24 random bytes encode to 32 Base64 characters.
                byte[] passwordBytes = new byte[24];
                new SecureRandom().nextBytes(passwordBytes);
                keystorePassword = Base64.encodeToString(passwordBytes, Base64.NO_WRAP);
                keyStore = createKeyStore(keystorePassword.toCharArray());
                try (OutputStream keystoreOut = new FileOutputStream(keystoreFile)) {
                    keyStore.store(keystoreOut, keystorePassword.toCharArray());
                }
                // commit writes synchronously, so the password is on disk right after the file it
                // unlocks.
                prefs.edit().putString(PREF_KEYSTORE_PASSWORD, keystorePassword).commit();
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks the key entry, because createKeyStore stored the key under
            // it.
            keyManagerFactory.init(keyStore, keystorePassword.toCharArray());

            // A null protocol list leaves NanoHTTPD's default enabled TLS protocols in place.
            makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Gagal menyiapkan HTTPS: " + exception.getMessage(), exception);
        }
    }

    /** A new RSA key with a self-signed X.509 certificate for it, built in DER. */
    private static KeyStore createKeyStore(char[] password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        long nowMs = System.currentTimeMillis();
        // AlgorithmIdentifier: a SEQUENCE of the OID and an ASN.1 NULL (05 00) as parameters, used
        // both inside the signed part and after it.
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA_OID), new byte[] { 0x05, 0x00 });
        // Name: a SEQUENCE holding one SET with one attribute pair, whose value is a UTF8String
        // (tag 0x0c).
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, COMMON_NAME_OID),
            der(0x0c, "TormeMex Desktop Sync".getBytes(StandardCharsets.UTF_8)))));
        // TBSCertificate fields in X.509 order: explicit [0] version value 2 (v3), serial,
        // algorithm, issuer, validity, subject, public key. The serial is the creation time in ms;
        // BigInteger gives minimal two's-complement bytes, positive for any positive time. Issuer
        // and subject are the same Name, which makes the certificate self-signed.
        byte[] toBeSigned = der(0x30,
            der(0xa0, der(0x02, new byte[] { 2 })),
            der(0x02, BigInteger.valueOf(nowMs).toByteArray()),
            algorithm, name,
            der(0x30, derTime(nowMs - 24L * 60 * 60 * 1000), derTime(nowMs + CERTIFICATE_VALIDITY_MS)),
            name, keyPair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(toBeSigned);
        // A BIT STRING starts with the count of unused bits, which is 0 here.
        byte[] certificateDer = der(0x30, toBeSigned, algorithm, der(0x03, new byte[] { 0 }, signature.sign()));
        // Parsing the bytes back through CertificateFactory yields the Certificate object
        // setKeyEntry needs, and fails early if the DER is malformed.
        Certificate certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificateDer));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; setKeyEntry throws on a store that was
        // never loaded.
        keyStore.load(null, null);
        keyStore.setKeyEntry(KEYSTORE_ALIAS, keyPair.getPrivate(), password, new Certificate[] { certificate });
        return keyStore;
    }

    /** One DER element: the tag, the definite length, then the parts in order. */
    private static byte[] der(int tag, byte[]... parts) {
        // Concatenates every part first, because the length prefix needs the total content size.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part, 0, part.length);
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        int length = content.size();
        // Short form below 128, 0x81 plus one byte up to 255, and 0x82 plus two bytes up to 65535.
        // For example, 300 bytes of content give 0x82 0x01 0x2c.
        if (length >= 0x100) {
            element.write(0x82);
            // write(int) keeps only the low 8 bits, so this is the high byte and the line below
            // writes the low byte.
            element.write(length >> 8);
        } else if (length >= 0x80) {
            element.write(0x81);
        }
        element.write(length & 0xff);
        element.write(content.toByteArray(), 0, length);
        return element.toByteArray();
    }

    /** UTCTime, with a two-digit year, up to 2049 and GeneralizedTime from 2050, as X.509 asks. */
    private static byte[] derTime(long timeMs) {
        // Formats with a four-digit year so it can be compared before deciding the type.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", java.util.Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(timeMs));
        // Plain string order against "2050" splits the years. For example, 20310101120000Z becomes
        // UTCTime 310101120000Z (tag 0x17); a 2050 date keeps all 15 characters as GeneralizedTime
        // (tag 0x18).
        return time.compareTo("2050") < 0
            ? der(0x17, time.substring(2).getBytes(StandardCharsets.US_ASCII))
            : der(0x18, time.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void stop() {
        // Both executors stop before the server, so no heartbeat or broadcast runs against sockets
        // being torn down.
        stopPingScheduler();
        stopBroadcastExecutor();
        super.stop();
    }

    private void startPingScheduler() {
        stopPingScheduler();
        // A daemon thread, so the scheduler alone never keeps the process alive.
        pingScheduler = Executors.newSingleThreadScheduledExecutor(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "TormeMexDesktopSyncPing");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Fixed delay, so a slow round of sends pushes the next round back instead of overlapping
        // it.
        pingScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pingAllSockets();
            }
        }, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopPingScheduler() {
        if (pingScheduler != null) {
            pingScheduler.shutdownNow();
            pingScheduler = null;
        }
    }

    /**
     * Each socket gets a JSON heartbeat text frame and a ping frame. Any exception from either
     * drops that socket, and iterating the concurrent set while removing from it is allowed.
     */
    private void pingAllSockets() {
        for (DesktopWebSocket socket : activeSockets) {
            try {
                socket.send("{\"type\":\"hb\"}");
                socket.ping(PING_PAYLOAD);
            } catch (Exception e) {
                dropSocket(socket, "ping gagal");
            }
        }
    }

    private void dropSocket(DesktopWebSocket socket, String reason) {
        // Removed before closing, so later loops stop targeting the socket even if close throws;
        // close errors are ignored. The false flag marks the close as started by this side.
        activeSockets.remove(socket);
        try {
            socket.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, reason, false);
        } catch (Exception ignored) {}
        android.util.Log.d(TAG, "Socket desktop dilepas (" + reason + "), sisa " + activeSockets.size());
    }

    public int getBoundPort() { return boundPort; }

    public int getConnectedCount() { return activeSockets.size(); }

    public String getOrCreatePairingCode() {
        synchronized (PAIRING_LOCK) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            String code = prefs.getString(PREF_PAIRING_CODE, null);
            long issuedAt = prefs.getLong(PREF_PAIRING_CODE_ISSUED_AT, 0);
            long nowMs = System.currentTimeMillis();

            // A stored code counts only if it has eight characters, an issue time above zero and
            // not in the future, and an age under 10 minutes. For example, a code issued at t is
            // returned at t+9:59 and replaced at t+10:00; a clock moved backwards also forces a
            // new one.
            boolean valid = code != null && code.length() == PAIRING_CODE_LENGTH
                && issuedAt > 0
                && issuedAt <= nowMs
                && (nowMs - issuedAt) < PAIRING_CODE_TTL_MS;

            if (valid) return code;

            String newCode = generatePairingCode();
            // apply writes to disk later, but the in-memory preferences change at once, so the
            // next read under the lock sees the new code.
            prefs.edit()
                .putString(PREF_PAIRING_CODE, newCode)
                .putLong(PREF_PAIRING_CODE_ISSUED_AT, nowMs)
                .apply();
            android.util.Log.d(TAG, "Kode pairing diperbarui (kadaluarsa/belum ada)");
            return newCode;
        }
    }

    public long getPairingCodeRemainingSeconds() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        long issuedAt = prefs.getLong(PREF_PAIRING_CODE_ISSUED_AT, 0);
        if (issuedAt <= 0) return 0;
        // Not under the lock. For example, a code issued 150 s ago gives 600000-150000 = 450000
        // ms, returned as 450; an expired code gives 0.
        long remainingMs = PAIRING_CODE_TTL_MS - (System.currentTimeMillis() - issuedAt);
        return remainingMs > 0 ? remainingMs / 1000 : 0;
    }

    private String generatePairingCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder digits = new StringBuilder(PAIRING_CODE_LENGTH);
        for (int i = 0; i < PAIRING_CODE_LENGTH; i++) {
            // Each digit is uniform in 0-9 and may be a leading zero, so the code is handled only
            // as a string.
            digits.append((char) ('0' + random.nextInt(10)));
        }
        return digits.toString();
    }

    public String regeneratePairingCode() {
        String newCode;
        synchronized (PAIRING_LOCK) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            newCode = generatePairingCode();
            // A new code and an empty token list are written in one edit, so every paired desktop
            // loses its token together with the old code.
            prefs.edit()
                .putString(PREF_PAIRING_CODE, newCode)
                .putLong(PREF_PAIRING_CODE_ISSUED_AT, System.currentTimeMillis())
                .putString(PREF_SESSION_TOKENS, "[]")
                .apply();
        }
        // Done outside the lock: open sockets are told they are unauthorized and closed, and all
        // lockouts are lifted for the new code.
        forceDisconnectAll();
        clearAttemptRecords();
        return newCode;
    }

    private org.json.JSONArray readSessionTokens() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        // A missing key reads as "[]". Stored text that fails to parse becomes an empty list, so
        // every token is treated as gone.
        String stored = prefs.getString(PREF_SESSION_TOKENS, "[]");
        try {
            return new org.json.JSONArray(stored);
        } catch (org.json.JSONException e) {
            return new org.json.JSONArray();
        }
    }

    private void writeSessionTokens(org.json.JSONArray tokens) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_SESSION_TOKENS, tokens.toString()).apply();
    }

    /**
     * Entries look like {token, issuedAt}. An entry is kept only if the token is not empty,
     * issuedAt is above zero and not in the future, and it is under 24 h old.
     */
    private org.json.JSONArray pruneSessionTokens(org.json.JSONArray tokens) {
        long nowMs = System.currentTimeMillis();
        org.json.JSONArray kept = new org.json.JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            org.json.JSONObject entry = tokens.optJSONObject(i);
            if (entry == null) continue;
            String token = entry.optString("token", "");
            long issuedAt = entry.optLong("issuedAt", 0);
            boolean ttlValid = !token.isEmpty()
                && issuedAt > 0
                && issuedAt <= nowMs
                && (nowMs - issuedAt) < SESSION_TOKEN_TTL_MS;
            if (ttlValid) kept.put(entry);
        }
        if (kept.length() <= MAX_SESSION_TOKENS) return kept;

        // Keep only the newest tokens
        org.json.JSONArray capped = new org.json.JSONArray();
        // New entries are appended at the end, so the tail holds the newest. For example, 23 kept
        // entries leave indices 3 to 22.
        for (int i = kept.length() - MAX_SESSION_TOKENS; i < kept.length(); i++) {
            org.json.JSONObject entry = kept.optJSONObject(i);
            if (entry != null) capped.put(entry);
        }
        return capped;
    }

    private String mintSessionToken() {
        SecureRandom random = new SecureRandom();
        // 24 random bytes give 32 URL-safe characters without padding or line breaks, so the token
        // fits in a query string unescaped.
        byte[] tokenBytes = new byte[24];
        random.nextBytes(tokenBytes);
        String token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        synchronized (PAIRING_LOCK) {
            try {
                // Pruned before appending, so expired entries do not count toward the cap, and
                // again after, so the cap of 20 includes the new token.
                org.json.JSONArray tokens = pruneSessionTokens(readSessionTokens());
                org.json.JSONObject entry = new org.json.JSONObject();
                entry.put("token", token);
                entry.put("issuedAt", System.currentTimeMillis());
                tokens.put(entry);
                writeSessionTokens(pruneSessionTokens(tokens));
            } catch (org.json.JSONException e) {
                android.util.Log.w(TAG, "Gagal menyimpan token sesi baru", e);
            }
        }
        return token;
    }

    private boolean isValidToken(String candidate) {
        if (candidate == null || candidate.isEmpty()) return false;
        org.json.JSONArray tokens;
        boolean tokenValid = false;
        // Pruning runs under the lock and writes back only when something was removed. The
        // comparison below then works on this snapshot, outside the lock.
        synchronized (PAIRING_LOCK) {
            org.json.JSONArray stored = readSessionTokens();
            tokens = pruneSessionTokens(stored);
            if (tokens.length() != stored.length()) {
                writeSessionTokens(tokens);
            }
        }
        // The loop does not break on a match, so every stored token is compared whatever the
        // result.
        for (int i = 0; i < tokens.length(); i++) {
            org.json.JSONObject entry = tokens.optJSONObject(i);
            if (entry == null) continue;
            String storedToken = entry.optString("token", "");
            if (constantTimeEquals(candidate, storedToken)) {
                tokenValid = true;
            }
        }
        return tokenValid;
    }

    private static boolean constantTimeEquals(String expected, String candidate) {
        if (expected == null || candidate == null) {
            return false;
        }
        // MessageDigest.isEqual takes the same time wherever the bytes first differ; a null on
        // either side returns false before it.
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            candidate.getBytes(StandardCharsets.UTF_8)
        );
    }

    private static String clientKey(NanoHTTPD.IHTTPSession session) {
        String remoteIp = null;
        try {
            remoteIp = session.getRemoteIpAddress();
        } catch (Exception ignored) {}
        // Clients with no readable IP all share the single "unknown" record, and with it any
        // lockout.
        return (remoteIp == null || remoteIp.isEmpty()) ? "unknown" : remoteIp;
    }

    private static RateLimitResult checkRateLimit(String clientKey) {
        long nowMs = System.currentTimeMillis();
        synchronized (attemptRecords) {
            purgeStaleRecordsLocked(nowMs);
            AttemptRecord record = attemptRecords.get(clientKey);
            if (record == null) {
                return new RateLimitResult(true, 0);
            }
            // Only an active lock blocks a request here; failure counts are handled in
            // recordFailedAttempt. The wait rounds up, so 1500 ms left gives 2 s, and a locked
            // client never sees 0.
            if (record.lockedUntilMs > nowMs) {
                long waitMs = record.lockedUntilMs - nowMs;
                long waitSeconds = (waitMs + 999) / 1000;
                return new RateLimitResult(false, waitSeconds);
            }
            return new RateLimitResult(true, 0);
        }
    }

    private static void recordFailedAttempt(String clientKey) {
        long nowMs = System.currentTimeMillis();
        synchronized (attemptRecords) {
            purgeStaleRecordsLocked(nowMs);
            AttemptRecord record = attemptRecords.get(clientKey);
            if (record == null) {
                if (attemptRecords.size() >= MAX_TRACKED_CLIENTS) {
                    android.util.Log.w(TAG, "Pelacak percobaan pairing penuh, entri baru diabaikan");
                    return;
                }
                record = new AttemptRecord();
                record.windowStartMs = nowMs;
                attemptRecords.put(clientKey, record);
            }
            record.lastSeenMs = nowMs;

            // Failures older than the 60 s window are forgotten: the window restarts at this
            // failure and the count starts again from 0.
            if ((nowMs - record.windowStartMs) >= ATTEMPT_WINDOW_MS) {
                record.windowStartMs = nowMs;
                record.failedCount = 0;
            }
            record.failedCount++;

            // The fifth failure in one window locks the client. lockoutDurationMs stays in the
            // record after the lock ends, so the next lockout doubles: 60 s, then 120 s, and so
            // on.
            if (record.failedCount >= MAX_FAILED_ATTEMPTS) {
                long nextLockoutMs = record.lockoutDurationMs > 0
                    ? Math.min(record.lockoutDurationMs * 2, MAX_LOCKOUT_MS)
                    : BASE_LOCKOUT_MS;
                record.lockoutDurationMs = nextLockoutMs;
                record.lockedUntilMs = nowMs + nextLockoutMs;
                // The count and window reset, so after the lock ends five fresh failures are
                // needed to lock again.
                record.failedCount = 0;
                record.windowStartMs = nowMs;
                android.util.Log.w(TAG, "Percobaan kode pairing diblokir sementara " + (nextLockoutMs / 1000) + " detik");
            }
        }
    }

    private static void purgeStaleRecordsLocked(long nowMs) {
        Iterator<Map.Entry<String, AttemptRecord>> iterator = attemptRecords.entrySet().iterator();
        while (iterator.hasNext()) {
            AttemptRecord record = iterator.next().getValue();
            if (record == null) {
                iterator.remove();
                continue;
            }
            // A record is dropped only once its lock has ended and it has had no failure for over
            // 30 min; lastSeenMs moves only on failures. Dropping it also resets the lockout
            // escalation.
            boolean lockExpired = record.lockedUntilMs <= nowMs;
            boolean idleTooLong = (nowMs - record.lastSeenMs) > MAX_LOCKOUT_MS;
            if (lockExpired && idleTooLong) {
                iterator.remove();
            }
        }
    }

    private static void clearAttemptRecords() {
        synchronized (attemptRecords) {
            attemptRecords.clear();
        }
    }

    private static void resetAttempts(String clientKey) {
        synchronized (attemptRecords) {
            // A correct code clears this client's history, including any escalated lockout length.
            attemptRecords.remove(clientKey);
        }
    }

    private NanoHTTPD.Response tooManyAttemptsResponse(long retryAfterSeconds) {
        String message = "Terlalu banyak percobaan kode yang salah. Coba lagi dalam " + retryAfterSeconds + " detik.";
        String json;
        try {
            org.json.JSONObject body = new org.json.JSONObject();
            body.put("ok", false);
            body.put("error", "too_many_attempts");
            body.put("retryAfter", retryAfterSeconds);
            body.put("message", message);
            json = body.toString();
        } catch (org.json.JSONException e) {
            json = "{\"ok\":false,\"error\":\"too_many_attempts\"}";
        }
        // Status 429, with a Retry-After header carrying the same seconds as the body.
        NanoHTTPD.Response response = newFixedLengthResponse(
            NanoHTTPD.Response.Status.TOO_MANY_REQUESTS,
            "application/json",
            json
        );
        response.addHeader("Retry-After", String.valueOf(retryAfterSeconds));
        return response;
    }

    @Override
    protected NanoHTTPD.Response serveHttp(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        // Paths must match exactly. NanoWSD hands WebSocket upgrade requests to openWebSocket, so
        // only plain requests reach here, and any other method or path gets 404.
        if (NanoHTTPD.Method.POST.equals(session.getMethod()) && "/api/pair".equals(uri)) {
            return handlePair(session);
        }
        if (NanoHTTPD.Method.POST.equals(session.getMethod()) && "/api/verify".equals(uri)) {
            return handleVerify(session);
        }
        if (NanoHTTPD.Method.GET.equals(session.getMethod()) && ("/".equals(uri) || "/index.html".equals(uri))) {
            return serveDesktopPage();
        }
        return newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    private NanoHTTPD.Response serveDesktopPage() {
        try {
            // The page is looked up by name at run time. A missing resource gives id 0,
            // openRawResource then throws, and the client gets a 500. The chunked response is used
            // because the stream's length is not known up front.
            InputStream stream = appContext.getResources().openRawResource(getRawResourceId());
            return newChunkedResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", stream);
        } catch (Exception ex) {
            android.util.Log.e(TAG, "Gagal serve halaman desktop", ex);
            return newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Server error");
        }
    }

    private int getRawResourceId() {
        return appContext.getResources().getIdentifier("desktop_sync_page", "raw", appContext.getPackageName());
    }

    /**
     * Checks the code under the same rate limit as pairing but issues no token; the reply is 200
     * with only an ok flag.
     */
    private NanoHTTPD.Response handleVerify(NanoHTTPD.IHTTPSession session) {
        String clientKey = clientKey(session);
        RateLimitResult rate = checkRateLimit(clientKey);
        if (!rate.diizinkan) {
            return tooManyAttemptsResponse(rate.tungguDetik);
        }

        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String rawBody = files.get("postData");
            if (rawBody == null) rawBody = "";

            // An empty or non-JSON body throws here, counts as a failed attempt in the catch and
            // yields 400.
            org.json.JSONObject body = new org.json.JSONObject(rawBody);
            String submittedCode = body.optString("code", "");
            // This may issue a new code when the old one expired, so an expired code can never
            // match.
            String expectedCode = getOrCreatePairingCode();

            boolean codeValid = constantTimeEquals(expectedCode, submittedCode);
            if (codeValid) {
                resetAttempts(clientKey);
            } else {
                recordFailedAttempt(clientKey);
            }

            org.json.JSONObject response = new org.json.JSONObject();
            response.put("ok", codeValid);
            return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", response.toString());
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Gagal memproses /api/verify: " + ex.getClass().getSimpleName());
            recordFailedAttempt(clientKey);
            return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"ok\":false}");
        }
    }

    private NanoHTTPD.Response handlePair(NanoHTTPD.IHTTPSession session) {
        String clientKey = clientKey(session);
        RateLimitResult rate = checkRateLimit(clientKey);
        if (!rate.diizinkan) {
            return tooManyAttemptsResponse(rate.tungguDetik);
        }

        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String rawBody = files.get("postData");
            if (rawBody == null) rawBody = "";

            org.json.JSONObject body = new org.json.JSONObject(rawBody);
            String submittedCode = body.optString("code", "");
            String expectedCode = getOrCreatePairingCode();

            org.json.JSONObject response = new org.json.JSONObject();
            // Only on a match is a token minted and returned; the desktop then passes it as the
            // token parameter when opening its WebSocket.
            if (constantTimeEquals(expectedCode, submittedCode)) {
                resetAttempts(clientKey);
                response.put("ok", true);
                response.put("token", mintSessionToken());
            } else {
                recordFailedAttempt(clientKey);
                response.put("ok", false);
                response.put("error", "invalid_code");
            }

            return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", response.toString());
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Gagal memproses /api/pair: " + ex.getClass().getSimpleName());
            recordFailedAttempt(clientKey);
            try {
                org.json.JSONObject error = new org.json.JSONObject();
                error.put("ok", false);
                error.put("error", "bad_request");
                return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", error.toString());
            } catch (org.json.JSONException e) {
                return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
            }
        }
    }

    @Override
    protected NanoWSD.WebSocket openWebSocket(NanoHTTPD.IHTTPSession session) {
        // The token comes from the query parameters. An invalid one still gets a socket, so the
        // handshake completes and onOpen can tell the client why before closing.
        String token = session.getParms().get("token");
        return new DesktopWebSocket(session, isValidToken(token));
    }

    public void broadcastNewMessage(final JSONObject notificationPayload) {
        final String json;
        try {
            // Serialised once, on the caller's thread, and the same string goes to every socket.
            JSONObject envelope = new JSONObject();
            envelope.put("type", "newMessage");
            envelope.put("payload", notificationPayload);
            json = envelope.toString();
        } catch (JSONException exception) {
            android.util.Log.w(TAG, "Gagal membungkus payload broadcast", exception);
            return;
        }

        final ThreadPoolExecutor executor = broadcastExecutor;
        if (executor == null) {
            android.util.Log.w(TAG, "Executor broadcast belum siap, broadcast dilewati");
            return;
        }

        android.util.Log.d(TAG, "broadcast dijadwalkan, penerima=" + activeSockets.size());
            try {
                // Sending happens on the single send thread, so the caller never blocks on socket
                // writes. If the queue is full, the oldest waiting broadcast is silently dropped.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        broadcastRaw(json);
                    }
                });
            } catch (Exception exception) {
                android.util.Log.w(TAG, "Gagal menjadwalkan broadcast: " + exception.getClass().getSimpleName());
            }
    }

    private void broadcastRaw(String json) {
        int delivered = 0;
        for (DesktopWebSocket socket : activeSockets) {
            try {
                // Sockets already closed are dropped, and only successful sends are counted in
                // delivered.
                if (socket.isOpen()) {
                    socket.send(json);
                    delivered++;
                } else {
                    dropSocket(socket, "socket sudah tertutup");
                }
            } catch (Exception ignored) {
                dropSocket(socket, "gagal mengirim");
            }
        }
        android.util.Log.d(TAG, "broadcast selesai, benar-benar terkirim ke " + delivered + " desktop");
    }

    private void forceDisconnectAll() {
        // Each socket first gets an unauthorized message, then a normal close. Only IOException is
        // caught, and the socket leaves the set through its own onClose.
        for (DesktopWebSocket socket : activeSockets) {
            try {
                socket.send("{\"type\":\"unauthorized\"}");
                socket.close(NanoWSD.WebSocketFrame.CloseCode.NormalClosure, "pairing code regenerated", false);
            } catch (IOException ignored) {}
        }
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            String fallback = null;
            // Loopback and down interfaces are skipped, and any address containing ':' (IPv6) is
            // skipped too. The first IPv4 address on an interface whose name contains "wlan" wins
            // at once; otherwise the first other IPv4 address found is returned, or null if there
            // is none or the lookup throws.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address.getHostAddress() == null) continue;
                    if (address.getHostAddress().indexOf(':') >= 0) continue;
                    String interfaceName = networkInterface.getName();
                    if (interfaceName != null && interfaceName.toLowerCase().contains("wlan")) {
                        return address.getHostAddress();
                    }
                    if (fallback == null) fallback = address.getHostAddress();
                }
            }
            return fallback;
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Gagal membaca alamat IP lokal", ex);
            return null;
        }
    }

    private class DesktopWebSocket extends NanoWSD.WebSocket {

        /**
         * Fixed at handshake time from the token check, for the socket's whole life.
         */
        private final boolean authorized;

        DesktopWebSocket(NanoHTTPD.IHTTPSession handshakeRequest, boolean authorized) {
            super(handshakeRequest);
            this.authorized = authorized;
        }

        @Override
        protected void onOpen() {
            // An unauthorized socket is never added to activeSockets, so it receives no heartbeats
            // or broadcasts before it closes.
            if (!authorized) {
                try {
                    send("{\"type\":\"unauthorized\"}");
                    close(NanoWSD.WebSocketFrame.CloseCode.NormalClosure, "invalid token", false);
                } catch (IOException ignored) {}
                return;
            }
            // Added before the connected message, so from here on the ping and send threads
            // include it.
            activeSockets.add(this);
            try {
                send("{\"type\":\"connected\"}");
            } catch (IOException ignored) {}
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            activeSockets.remove(this);
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
            // A message without a text payload is ignored.
            String payload = message.getTextPayload();
            if (payload == null) return;
            try {
                JSONObject json = new JSONObject(payload);
                String type = json.optString("type");
                // Only markRead messages act; any other type is ignored.
                if ("markRead".equals(type)) {
                    int notificationId = json.optInt("id", -1);
                    // isNull is true both for a missing key and for JSON null, so both become a
                    // Java null.
                    String nativeKey = json.isNull("nativeKey") ? null : json.optString("nativeKey", null);
                    // The read mark is forwarded to relayMarkReadToJs when there is an id of 0 or
                    // more (default -1), a non-empty nativeKey, or both.
                    if (notificationId >= 0 || (nativeKey != null && !nativeKey.isEmpty())) {
                        TormeMexPlugin.relayMarkReadToJs(notificationId, nativeKey);
                    }
                }
            } catch (Exception ex) {
                android.util.Log.w(TAG, "Gagal memproses pesan WS dari desktop, diabaikan: " + ex.getClass().getSimpleName());
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {}

        @Override
        protected void onException(IOException exception) {
            // After an I/O error the socket only leaves the set; no close is sent from here.
            activeSockets.remove(this);
        }
    }

    /**
     * Per-client failure state. It is read and changed only while holding the attemptRecords
     * monitor.
     */
    private static class AttemptRecord {
        int failedCount;
        long windowStartMs;
        long lockedUntilMs;
        long lockoutDurationMs;
        long lastSeenMs;
    }

    /**
     * The first field tells whether the request may go on; the second is the rounded-up wait in
     * seconds, 0 when allowed.
     */
    private static class RateLimitResult {
        final boolean diizinkan;
        final long tungguDetik;

        RateLimitResult(boolean diizinkan, long tungguDetik) {
            this.diizinkan = diizinkan;
            this.tungguDetik = tungguDetik;
        }
    }
}
