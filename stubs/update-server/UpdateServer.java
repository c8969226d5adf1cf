/*
 * Stand-in for PaperScan's update server (https://nordvale.example/) and heartbeat endpoint
 * (https://telemetry.example/), which can't be had here. JDK only, run as a single file:
 *
 *   java UpdateServer.java DIR APK VERSION_CODE VERSION_NAME [PORT]
 *
 * DIR holds server.p12 and receives heartbeats.log (setup.sh makes both key stores). HTTPS on
 * 127.0.0.1 (port 443 unless given):
 *   GET  /paperscan/latest.json   versionCode, versionName, size, sha256, apkUrl, changelog of APK
 *   GET  /paperscan/paperscan.apk the APK file itself
 *   POST /api/v1/heartbeat        appends the body as one line to DIR/heartbeats.log, answers 204
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The APK is read again on every request, so the reported size and SHA-256 always match the file
 * as it is at that moment, and heartbeat appends take a lock on the class so that lines from
 * concurrent requests are not interleaved.
 */
public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Path apk = Path.of(args[1]);
        int versionCode = Integer.parseInt(args[2]);
        String versionName = args[3];
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;

        char[] password = "paperscan".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/paperscan/latest.json", exchange -> {
            byte[] body = Files.readAllBytes(apk);
            String json = "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\""
                + ",\"size\":\"" + body.length + "\""
                + ",\"sha256\":\"" + sha256(body) + "\""
                + ",\"apkUrl\":\"https://nordvale.example/paperscan/paperscan.apk\""
                + ",\"changelog\":\"PaperScan " + versionName + " (build " + versionCode + ")\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/paperscan/paperscan.apk", exchange ->
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.createContext("/api/v1/heartbeat", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replace('\n', ' ') + "\n";
            synchronized (UpdateServer.class) {
                Files.writeString(dir.resolve("heartbeats.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("update server ready on 127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] data) throws java.io.IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }
}
