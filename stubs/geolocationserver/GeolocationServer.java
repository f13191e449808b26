// Stand-in for the instance's geolocation endpoint, a server on the Internet that the app posts points
// to over HTTPS: a small HTTPS server on 127.0.0.1 with a self-signed certificate that keytool makes
// when the first server of the process starts. It takes
// POST rest/ofscCore/v1/geolocation with a Bearer token, keeps the items it got and answers from them:
// itemsProcessed, itemsFailed (items without time, lat or lng) with their errors, and rate when set.
// trustOnThisDevice() adds its certificate to the ones this process trusts, as a user installs a
// certificate on a device.
package geolocationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationServer {

    public static final String PATH = "/rest/ofscCore/v1/geolocation";

    /** Every item received and accepted, in order. */
    public final List<JSONObject> items = Collections.synchronizedList(new ArrayList<>());
    /** The Bearer token of every accepted request, in order. */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    /** The send rate in seconds that answers carry; null for none. */
    public volatile Integer rate;
    public volatile Consumer<String> out = line -> { };
    private HttpsServer server;
    private X509Certificate certificate;
    private static final String PASSWORD = UUID.randomUUID().toString();
    private static KeyStore keys;

    /** Starts on the port (0: a free one) of 127.0.0.1 and returns the instance URL ("https://127.0.0.1:port/"). */
    public String start(int port) throws Exception {
        KeyStore keys = keys();
        certificate = (X509Certificate) keys.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    /** The server's key and self-signed certificate, made by keytool on first use in this process. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            File store = File.createTempFile("geolocation-server", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + keytoolOutput);
            }
            keys = KeyStore.getInstance(store, PASSWORD.toCharArray());
            store.delete();
        }
        return keys;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** HTTPS connections of this process trust the default authorities and this server. */
    public void trustOnThisDevice() throws Exception {
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        trusted.setCertificateEntry("geolocation-server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "{\"error\":\"no such resource\"}");
            return;
        }
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            answer(exchange, 401, "{\"error\":\"Bearer token required\"}");
            return;
        }
        try {
            JSONArray received = new JSONObject(body).getJSONArray("items");
            JSONArray errors = new JSONArray();
            int processed = 0;
            for (int i = 0; i < received.length(); i++) {
                JSONObject item = received.getJSONObject(i);
                if (item.has("time") && item.has("lat") && item.has("lng")) {
                    items.add(item);
                    processed++;
                } else {
                    errors.put(new JSONObject().put("itemIndex", i).put("message", "time, lat and lng are required"));
                }
            }
            tokens.add(authorization.substring(7));
            JSONObject response = new JSONObject().put("itemsProcessed", processed)
                    .put("itemsFailed", errors.length()).put("errors", errors);
            if (rate != null) {
                response.put("rate", rate.intValue());
            }
            out.accept("geolocation server got " + received.length() + " items: " + received + " -> " + response);
            answer(exchange, 200, response.toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad JSON\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
