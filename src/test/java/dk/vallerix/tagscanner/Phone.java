package dk.vallerix.tagscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start's host part (./start): the phone that runs the app in Robolectric. It grants the manifest's
 * permissions, as an install does for a target below 23, switches NFC on, starts MainActivity as the
 * launcher does and hands it one NDEF_DISCOVERED intent for each tag in -Dtags (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String VENDOR_URL = "http://www.tag-vendor.example/tagscan";

    /** A new app process, as each test is: no Logger yet; with what the install and the settings give it: its permissions, and NFC switched on. */
    static Application setUp() throws Exception {
        java.lang.reflect.Field logger = Logger.class.getDeclaredField("_instance");
        logger.setAccessible(true);
        logger.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        return app;
    }

    /** The intent that NFC hands the app for a tag; a null uri or key leaves that record out, both leave the NDEF message out. */
    static Intent tag(String id, String uri, String key) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(hex(id), new int[0], new Bundle[0], 0L));
        List<NdefRecord> records = new ArrayList<>();
        if (uri != null) {
            records.add(NdefRecord.createUri(uri));
            intent.setData(android.net.Uri.parse(uri));
        }
        if (key != null) {
            records.add(NdefRecord.createExternal("inteiro", "id", hex(key)));
        }
        if (!records.isEmpty()) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records.toArray(new NdefRecord[0]))});
        }
        return intent;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tvTagStatus)).getText().toString();
    }

    /** Runs the main looper until the scan's answer is handled, 15 s at most. */
    static void awaitScan(MainActivity a) throws InterruptedException {
        String contacting = a.getString(R.string.contacting_server);
        for (int i = 0; i < 300 && contacting.equals(status(a)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands a tag to the app as NFC does: to the running MainActivity, paused around onNewIntent, else to a new one. */
    static ActivityController<MainActivity> scan(ActivityController<MainActivity> main, Intent tag) throws InterruptedException {
        if (main.get().isFinishing()) {
            main = Robolectric.buildActivity(MainActivity.class, tag).setup();
        } else {
            main.pause().newIntent(tag).resume();
        }
        awaitScan(main.get());
        return main;
    }

    @Test
    public void start() throws Exception {
        Application app = setUp();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        show(main.get());
        String tags = System.getProperty("tags", "").trim();
        for (String t : tags.isEmpty() ? new String[0] : tags.split("\\s+")) {
            String[] f = (t + ",,").split(",", -1);
            System.out.println("\n> tag " + t);
            main = scan(main, tag(f[0], f[1].isEmpty() ? null : f[1], f[2].isEmpty() ? null : f[2]));
            show(main.get());
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + i + " " + i.getExtras());
                if (WebActivity.class.getName().equals(i.getComponent().getClassName())) {
                    WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
                    ShadowWebView web = shadowOf((android.webkit.WebView) w.findViewById(R.id.webview));
                    System.out.println("web view loaded: " + (web.getLastLoadedUrl() != null
                            ? web.getLastLoadedUrl() : android.net.Uri.decode(web.getLastLoadData().data)));
                }
            }
            if (main.get().isFinishing()) {
                System.out.println("MainActivity finished");
            }
        }
        main.pause().stop().destroy();
    }

    private static int dialogsShown;

    private static void show(MainActivity a) {
        System.out.println("screen: " + status(a));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            ShadowAlertDialog d = shadowOf((AlertDialog) dialogs.get(dialogsShown));
            System.out.println("dialog: " + d.getTitle() + " - " + d.getMessage());
        }
    }
}
