// Stand-in for the web hosts the app calls (api.openweathermap.org, repository.example): one HTTP
// server on this machine's port 80 and one HTTPS server on its port 443, where the stand-in servers
// beside it register their paths. The host names reach them through -Djdk.net.hosts.file. The
// HTTPS server's certificate is made by the JDK's keytool on first use, for repository.example.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {

    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private static HttpServer server;
    private static HttpsServer secureServer;
    private static SSLContext sslContext;

    private LocalServer() {
    }

    static synchronized void register(HttpHandler handler, String... paths) throws IOException {
        if (server == null) {
            // Unlike the real hosts, the servers listen only on the loopback address, so they
            // answer only on this machine, and only where the hosts file maps the host names here.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.start();
        }
        for (String path : paths) server.createContext(path, handler);
    }

    static synchronized void registerSecure(HttpHandler handler, String... paths) throws IOException {
        if (secureServer == null) {
            secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            secureServer.start();
        }
        for (String path : paths) secureServer.createContext(path, handler);
    }

    /**
     * The HTTPS server's key and certificate, which it also trusts: a client stands for a device
     * that trusts the host's certificate by using this context's socket factory.
     */
    public static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) return sslContext;
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        try {
            // Unlike a real host's certificate, this one is self-signed and valid for 30 days, so
            // a client accepts it only through this context's trust managers, not the platform's
            // default trust store.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "repository", "-keyalg", "RSA", "-dname", "CN=repository.example",
                    "-ext", "SAN=dns:repository.example", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            sslContext = context;
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Stops the servers and forgets every registered path. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (secureServer != null) secureServer.stop(0);
        server = null;
        secureServer = null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
