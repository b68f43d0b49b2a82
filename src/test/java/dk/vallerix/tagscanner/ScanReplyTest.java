/*
 * Serves the scan server's answers from an in-process HTTPS server on port 443, which uses the key
 * the stub server creates. The test scans the same tag once per case and checks the status text
 * for each kind of reply: a redirect, a rejected tag, JSON server errors, an unexpected JSON
 * status, missing params, non-JSON, a closed connection and a reply six seconds late. Each case's
 * handler is swapped in through the reply field, which every request reads.
 */
package dk.vallerix.tagscanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** The scan server's other answers, served here in the stand-in's place with its key. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves here: Conscrypt's EC parameters break its set-up
public class ScanReplyTest {
    private static HttpsServer server;
    /**
     * Volatile because the test thread sets it while the server's pool threads read it.
     */
    private static volatile HttpHandler reply;

    @BeforeClass
    public static void startServer() throws Exception {
        File key = new File("target/scanserver.p12");
        // With no key store yet, ScanTest's stub is started only so that its keytool run writes
        // one. It is then killed and awaited, because it also binds port 443.
        if (!key.exists()) {
            ScanTest.startStub(new ArrayList<>()).destroyForcibly().waitFor();
        }
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(key, password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The lambda looks up reply at each request, so assigning the field between cases changes
        // the answer without creating new contexts.
        server.createContext("/scan.php", ex -> reply.handle(ex));
        // A cached pool lets the delayed handler sleep without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A zero delay stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private static HttpHandler answer(int code, String body) {
        return ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        };
    }

    @Test
    public void eachOtherAnswerGetsItsText() throws Exception {
        Application app = Phone.setUp();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A well-formed answer that is sent only after the six-second sleep. Its case still
        // expects no_server_response, so the app must give up waiting before then.
        HttpHandler late = answer(200, "{\"status\":200,\"matches\":[],\"params\":{}}");
        Object[][] cases = {
                {answer(302, "moved"), R.string.bad_server_response4},
                {answer(400, "unknown tag"), R.string.bad_tag_response},
                {answer(200, "{\"status\":500,\"matches\":[],\"params\":{}}"), R.string.server_error},
                {answer(200, "{\"status\":418,\"matches\":[],\"params\":{}}"), R.string.bad_server_response3},
                {answer(200, "{\"status\":200,\"matches\":[]}"), R.string.bad_server_response1},
                {answer(200, "<html>no JSON</html>"), R.string.bad_server_response2},
                {(HttpHandler) HttpExchange::close, R.string.no_server_response},
                {(HttpHandler) ex -> {
                    // An interrupt during the sleep leaves the exchange unanswered.
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    late.handle(ex);
                }, R.string.no_server_response},
        };
        // main is reassigned because Phone.scan builds a new activity when the previous one has
        // finished.
        for (Object[] c : cases) {
            reply = (HttpHandler) c[0];
            main = Phone.scan(main, Phone.tag("04A1B2C3", Phone.VENDOR_URL, "C0FFEE01"));
            assertEquals(app.getString((Integer) c[1]), Phone.status(main.get()));
        }
    }
}
