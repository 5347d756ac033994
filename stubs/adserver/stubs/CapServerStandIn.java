package stubs;

import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;
import jp.elbeza.cap.internal.security.CapCryptUtil;
import jp.elbeza.cap.internal.security.CapOTPUtil;

/**
 * Stand-in for the CAP ad server, which can't be had here. It serves HTTPS on this machine's
 * loopback address with the key pair that the build makes (target/standin-keystore.p12), and
 * makes this process trust it. It answers POST /cap/rpc/client/servertime with its own clock, a
 * maintenance flag, the content web url and the reset intervals, and any other /cap/rpc path with
 * success. It decodes each request's CMD (plain JSON, or APPID with a BODY encrypted by the app's
 * secure key), keeps what arrived, and refuses a request with no CMD or with a BODY that the key
 * does not decrypt (HTTP 400), and one whose OTP does not match its TXID and TXTIME (HTTP 403). A
 * run can make it fail, report maintenance and move its clock on. Tests and the host example start and stop it.
 */
public class CapServerStandIn {

    public static final String KEYSTORE = "target/standin-keystore.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    public static final String SERVERTIME_PATH = "/cap/rpc/client/servertime";

    /**
     * One request as it arrived: its path and its decoded parameters.
     */
    public static class Request {
        public final String path;
        public final Map<String, Object> params;

        Request(String path, Map<String, Object> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final HttpsServer server;
    private final String secureKey;
    private final List<Request> received = new CopyOnWriteArrayList<Request>();
    /**
     * path -> {times left, ECODE to answer, or 0 for an HTTP error}
     */
    private final Map<String, int[]> failures = new HashMap<String, int[]>();
    private volatile long clockOffsetMSec = 0;
    private volatile boolean maintenance = false;
    private final long resetIntervalMSec = 24L * 60 * 60 * 1000;
    private volatile String webUrl = null;

    private CapServerStandIn(String secureKey) throws Exception {
        this.secureKey = secureKey;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/cap/rpc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * @param secureKey the app's secure key, which decrypts the requests' BODY
     */
    public static CapServerStandIn start(String secureKey) throws Exception {
        return new CapServerStandIn(secureKey);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "localhost:port", for CapConfig's host settings.
     */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMSec;
    }

    public void moveClock(long msec) {
        clockOffsetMSec += msec;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /**
     * The content web url it reports; by default https://host/cap/web/wall.
     */
    public String webUrl() {
        return webUrl != null ? webUrl : "https://" + host() + "/cap/web/wall";
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * The next requests to the path get an HTTP error.
     */
    public synchronized void failHttp(String path, int times) {
        failures.put(path, new int[] {times, 0});
    }

    /**
     * The next requests to the path get an answer that is not successful and carries the ECODE.
     */
    public synchronized void answerEcode(String path, int times, int ecode) {
        failures.put(path, new int[] {times, ecode});
    }

    /**
     * The requests that arrived at the path, oldest first.
     */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<Request>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    public List<Request> received() {
        return new ArrayList<Request>(received);
    }

    private synchronized int[] takeFailure(String path) {
        int[] failure = failures.get(path);
        if (failure == null || failure[0] <= 0) {
            return null;
        }
        failure[0]--;
        return failure;
    }

    private void answer(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, Object> params;
            try {
                params = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            received.add(new Request(path, params));

            Object otp = params.get("OTP");
            if (otp != null && !otp.equals(expectedOtp(params))) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            int[] failure = takeFailure(path);
            if (failure != null && failure[1] == 0) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("SUCCESS", failure == null);
            response.put("ECODE", failure == null ? 0 : failure[1]);
            response.put("TXID", String.valueOf(params.get("TXID")));
            response.put("SERVERTIME", now());
            if (SERVERTIME_PATH.equals(path)) {
                response.put("SERVICELIST", Arrays.asList("cap"));
                response.put("MAINTENANCE", maintenance);
                response.put("WEBURL", webUrl());
                response.put("RESETINTERVAL", resetIntervalMSec);
                response.put("RESETINTERVALSANDBOX", resetIntervalMSec);
            }
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("RESPONSE", response);
            byte[] bytes = CapJsonUtil.stringify(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * The one-time code that the app computes from its secure key, the TXID and the TXTIME.
     */
    private String expectedOtp(Map<String, Object> params) {
        long time = ((Number) params.get("TXTIME")).longValue();
        return CapOTPUtil.generateOTPCode(CapCryptUtil.MD5(secureKey + params.get("TXID") + time), time);
    }

    /**
     * CMD=json, where json is either the parameters or {APPID, BODY: encrypted parameters}. It
     * throws when CMD is missing or BODY does not decrypt with the app's key.
     */
    private Map<String, Object> decode(String form) throws Exception {
        Map<String, Object> cmd = null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "CMD".equals(pair.substring(0, eq))) {
                cmd = CapJsonUtil.parse(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (cmd == null) {
            throw new IllegalArgumentException("no CMD");
        }
        if (cmd.containsKey("BODY")) {
            Pair<String, Boolean> plain = CapAes128CryptUtil.decryptAes128Salted(secureKey, (String) cmd.get("BODY"));
            return CapJsonUtil.parse(plain.first);
        }
        return cmd;
    }
}
