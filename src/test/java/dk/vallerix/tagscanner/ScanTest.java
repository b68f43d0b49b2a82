/*
 * Runs stubs/ScanServer.java as a separate JVM for the whole class and collects the request lines
 * it prints. Each test launches MainActivity and scans tags against the stub, then checks the
 * query the app sent, the status text, the pages it fetched, the activity it started and the log
 * file. The printed lines are shared by all tests in the class; awaitLine removes each line it
 * matches, so every expected request is consumed once.
 */
package dk.vallerix.tagscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** A scan's round trip through ScanPoster and stubs/ScanServer.java (keys in stubs/keys.txt). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static Process stub;
    /**
     * Copy-on-write because the reader thread appends lines while tests iterate over the list and
     * remove from it.
     */
    private static final List<String> stubLines = new CopyOnWriteArrayList<>();
    private Application app;
    private ActivityController<MainActivity> main;

    /** Starts the stand-in as ./start does, and keeps the requests that it prints. */
    static Process startStub(List<String> lines) throws Exception {
        // Errors share the same stream, so keytool's output on a first start, which the stub
        // passes through, is skipped by the loop below.
        Process p = new ProcessBuilder("java", "stubs/ScanServer.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Blocks until the ready line; readLine returns null if the process ends first, and the
        // assertion below reports that.
        do {
            line = out.readLine();
        } while (line != null && !line.startsWith("scan server ready"));
        assertNotNull("the scan server's stand-in did not start", line);
        // A daemon thread drains the rest of the output, so the stub never blocks on a full pipe
        // and the test JVM can still exit.
        Thread reader = new Thread(() -> out.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    @BeforeClass
    public static void startStub() throws Exception {
        stub = startStub(stubLines);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for exit frees the stub's ports before anything else binds them.
        stub.waitFor();
    }

    @Before
    public void launch() throws Exception {
        app = Phone.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about ten seconds, for a whole-line regex match.
     * It removes the first match, which is allowed while iterating because the list iterates over
     * a snapshot, so the same pattern needs a fresh request next time.
     */
    private String awaitLine(String regex) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : stubLines) {
                if (line.matches(regex)) {
                    stubLines.remove(line);
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the stand-in printed no line like " + regex + ": " + stubLines);
    }

    @Test
    public void requestCarriesTagKeyDeviceTimeAndPositionWithTheDeviceIdKept() throws Exception {
        long t0 = System.currentTimeMillis();
        main = Phone.scan(main, Phone.tag("04A1B2C3", Phone.VENDOR_URL, "C0FFEE01"));
        String did = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceid", null);
        // The device id is read from the default preferences after the scan and must equal the did
        // the app sent. Since t is the last parameter here, the text after the last '=' is the
        // scan time, which must lie between t0 and now.
        String first = awaitLine("scan server: GET /scan.php\\?tid=04A1B2C3&tk=C0FFEE01&did=" + did + "&t=\\d+");
        long t = Long.parseLong(first.substring(first.lastIndexOf('=') + 1));
        assertTrue(t >= t0 && t <= System.currentTimeMillis());

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(55.5);
        loc.setLongitude(12.25);
        // With a last known GPS fix, the request gains pos as latitude,longitude with six
        // decimals, so 55.5 and 12.25 become 55.500000,12.250000.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        main = Phone.scan(main, Phone.tag("04A1B2C4", Phone.VENDOR_URL, "C0FFEE01"));
        awaitLine("scan server: GET /scan.php\\?tid=04A1B2C4&tk=C0FFEE01&did=" + did + "&t=\\d+&pos=55.500000,12.250000");

        MainFragment notReady = new MainFragment();
        // The tag reaches a fragment that is not yet attached. The request is awaited only after
        // commitNow attaches the fragment, so the fragment must act on the intent it was given
        // earlier.
        notReady.onNewIntent(Phone.tag("04A1B2CA", Phone.VENDOR_URL, "BAD1"));
        main.get().getFragmentManager().beginTransaction().replace(android.R.id.content, notReady).commitNow();
        awaitLine("scan server: GET /scan.php\\?tid=04A1B2CA&tk=BAD1&.*");
    }

    @Test
    public void unknownKeyGetsItsTextAndASecondTagWhileScanningIsIgnored() throws Exception {
        // The tag is handed over without waiting, so the status is still the contacting text.
        main.pause().newIntent(Phone.tag("04A1B2C5", Phone.VENDOR_URL, "BAD1")).resume();
        assertEquals(app.getString(R.string.contacting_server), Phone.status(main.get()));
        // This tag arrives while the first request runs. Phone.scan waits until the contacting
        // text is gone, and the text is then the first tag's bad-key answer.
        main = Phone.scan(main, Phone.tag("04A1B2C6", Phone.VENDOR_URL, "C0FFEE01"));
        assertEquals(app.getString(R.string.bad_tag_response), Phone.status(main.get()));
        awaitLine("scan server: GET /scan.php\\?tid=04A1B2C5&tk=BAD1&.*");
        // Gives a late request for the second tag half a second to appear before asserting that
        // none did.
        Thread.sleep(500);
        assertTrue(stubLines.toString(), stubLines.stream().noneMatch(l -> l.contains("04A1B2C6")));
    }

    @Test
    public void fireAndForgetMatchIsFetchedAndTheDisplayMatchOpensWebActivity() throws Exception {
        main = Phone.scan(main, Phone.tag("04A1B2C7", Phone.VENDOR_URL, "C0FFEE01"));
        assertEquals(app.getString(R.string.tag_recognized), Phone.status(main.get()));
        // The app fetches this page itself; its query, including the '?', is reused to check the
        // URL handed to WebActivity.
        String fetched = awaitLine("page server: GET /count\\?tid=04A1B2C7&tk=C0FFEE01&did=[-0-9a-f]+&t=\\d+");
        String params = fetched.substring(fetched.indexOf('?'));
        Intent web = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8080/machine.html" + params, web.getStringExtra("url"));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void severalDisplayMatchesOpenWebActivityWithOneIframeEach() throws Exception {
        main = Phone.scan(main, Phone.tag("04A1B2C8", Phone.VENDOR_URL, "C0FFEE02"));
        String html = shadowOf(main.get()).getNextStartedActivity().getStringExtra("content");
        // Splitting on the tag gives one more part than there are occurrences, so a page with two
        // iframes splits into three parts.
        assertEquals(2, html.split("<iframe ").length - 1);
        assertTrue(html, html.contains("src=\"http://localhost:8080/manual.html?tid=04A1B2C8&amp;tk=C0FFEE02&amp;"));
        assertTrue(html, html.contains("src=\"http://localhost:8080/service.html?lang=da&amp;tid=04A1B2C8&amp;"));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void logFileGetsEachStepAndGoesToTheMediaScannerOnDestroy() throws Exception {
        main = Phone.scan(main, Phone.tag("04A1B2C9", Phone.VENDOR_URL, "BAD1"));
        main.pause().stop().destroy();
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ITS-log.txt");
        String text = Files.readString(log.toPath());
        for (String step : new String[]{"NTSf;SCAN: tagId=04A1B2C9", "NTSf;Starter ScanPoster", "ScanPoster;Sender scan",
                "ScanPoster;Modtaget svar på scan", "NTSf;Behandling af scan afsluttet"}) {
            // (?s) lets .* span lines; each step must follow two numeric fields and end with CRLF.
            assertTrue(text, text.matches("(?s).*;\\d+;\\d+;" + step + "\r\n.*"));
        }
        // Destroying the activity hands the log's canonical path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(log.getCanonicalPath()));
    }
}
