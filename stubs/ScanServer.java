/*
 * Stand-in for the scan server that ScanPoster calls (https://scanserver.example/scan.php) and for the
 * pages that its matches point at; not the real server. Run it with the JDK alone: java stubs/ScanServer.java
 *
 * HTTPS on port 443, with a key that keytool makes on the first start (target/scanserver.p12, password
 * changeit; the app trusts it through javax.net.ssl.trustStore). GET /scan.php?tid=&tk=&did=&t=&pos= looks tk
 * up in stubs/keys.txt and answers {status, matches: [{url, action}], params: {tid, tk, did, t}}: status 200
 * for a known key, 400 for an unknown or missing one, always in the JSON with HTTP status 200 (the app reads
 * either). Plain HTTP on localhost:8080 serves the match pages. Each request is printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScanServer {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File key = new File("target/scanserver.p12");
        if (!key.exists()) {
            key.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", key.getPath(),
                    "-storepass", "changeit", "-alias", "scanserver", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=scanserver.example", "-ext", "SAN=dns:scanserver.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(key, PASSWORD), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/scan.php", ScanServer::scan);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        http.createContext("/", ScanServer::page);
        http.start();
        System.out.println("scan server ready: https://scanserver.example/scan.php, pages on http://localhost:8080/");
    }

    static void scan(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("scan server: " + ex.getRequestMethod() + " /scan.php?" + query);
        Map<String, String> q = new HashMap<>();
        for (String p : query == null ? new String[0] : query.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder matches = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/keys.txt"))) {
            String[] m = line.trim().split("\\s+");
            if (!line.startsWith("#") && m.length == 3 && m[0].equals(q.get("tk"))) {
                matches.append(matches.length() == 0 ? "" : ",")
                        .append("{\"url\":").append(json(m[2])).append(",\"action\":").append(m[1]).append('}');
            }
        }
        StringBuilder params = new StringBuilder();
        for (String name : new String[]{"tid", "tk", "did", "t"}) {
            if (q.containsKey(name)) {
                params.append(params.length() == 0 ? "" : ",").append(json(name)).append(':').append(json(q.get(name)));
            }
        }
        reply(ex, "application/json", "{\"status\":" + (matches.length() > 0 ? 200 : 400)
                + ",\"matches\":[" + matches + "],\"params\":{" + params + "}}");
    }

    static void page(HttpExchange ex) throws IOException {
        System.out.println("page server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        reply(ex, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>" + ex.getRequestURI().getPath()
                + "</h1><p>" + ex.getRequestURI().getQuery() + "</p></body></html>");
    }

    static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
