/*
 * Robolectric tests of MainActivity's launch and of tags it refuses without contacting the server.
 * They cover the first screen and the start line in the download folder's log, and the dialogs for
 * NFC off or no network, whose OK opens the matching settings screen. Each test first calls
 * Phone.setUp, which clears the Logger singleton, grants the manifest permissions and switches NFC
 * on, so every launch starts from the same state.
 */
package dk.vallerix.tagscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch, its checks, and the tags that are not sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
    }

    @Test
    public void launchShowsScanTextAndLogsStart() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.please_scan_tag), Phone.status(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ITS-log.txt");
        // The start line must appear verbatim with its CRLF ending, so a changed start message or
        // version text fails this check.
        assertTrue(Files.readString(log.toPath()).contains(";NTSa;----- ITS Start ----- Version 0.12 delivery\r\n"));
    }

    @Test
    public void nfcOffAndNoNetworkEachShowADialogWhoseOkOpensTheSettings() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals(Settings.ACTION_NFC_SETTINGS, okOfLaunchDialog());

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // NFC is switched back on so that only the network is missing; a null active network info
        // means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, okOfLaunchDialog());
    }

    /**
     * Launches a fresh MainActivity, presses OK on the latest alert dialog and returns the action
     * of the activity that the click started; it fails with a null pointer if no dialog was shown.
     */
    private String okOfLaunchDialog() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work may be posted to the main looper, so the looper is run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity().getAction();
    }

    @Test
    public void tagsWithoutTheVendorRecordsOrWithoutNdefAreRefused() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String notOurs = app.getString(R.string.tag_not_inteiro);
        // A tag with another URI is refused as not ours even with a key record; a tag with the
        // expected URI but no key record is refused the same way.
        Phone.scan(main, Phone.tag("0411", "http://other.example/tagscan", "C0FFEE01"));
        assertEquals(notOurs, Phone.status(main.get()));
        Phone.scan(main, Phone.tag("0411", Phone.VENDOR_URL, null));
        assertEquals(notOurs, Phone.status(main.get()));
        // A tag with no NDEF message at all gives the bad-format text instead.
        Phone.scan(main, Phone.tag("0422", null, null));
        assertEquals(app.getString(R.string.tag_bad_format), Phone.status(main.get()));
        // None of the three tags may start another activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
