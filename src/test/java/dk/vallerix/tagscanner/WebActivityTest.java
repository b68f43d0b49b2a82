/*
 * Builds WebActivity from an intent carrying a url or content extra and checks its behaviour
 * through Robolectric's shadows. The checks cover what the web view loads, which links leave the
 * app, the back key, the BarcodeScanner interface that starts the zxing scan intent, and the file
 * chooser for photos, videos and files. open reassigns activity, webView and web, so every check
 * after an open concerns the new activity.
 */
package dk.vallerix.tagscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web view, the page's barcode scanner and its file chooser. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "http://localhost:8080/machine.html?tid=04A1B2C3";
    private WebActivity activity;
    private WebView webView;
    private ShadowWebView web;
    /**
     * Holds the last value given to the file chooser's callback; it is null after a cancel or an
     * empty result.
     */
    private Uri[] chosen;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        open(new Intent().putExtra("url", PAGE));
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
    }

    @Test
    public void loadsUrlOrContentAndKeepsLinksAndWindowsInTheViewButPdfAndNative() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        open(new Intent().putExtra("content", "<html><body>æ & ø</body></html>"));
        // The content extra is loaded as data, which the shadow keeps URL-encoded, so it is
        // decoded before comparing. The non-ASCII letters and the ampersand must come through
        // unchanged.
        assertEquals("<html><body>æ & ø</body></html>", Uri.decode(web.getLastLoadData().data));

        // A link ending in .PDF or carrying target=native is handed to another app as ACTION_VIEW,
        // and the client reports it as handled.
        for (String url : new String[]{"http://localhost:8080/manual.PDF", "http://localhost:8080/x?target=native"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Any other link is loaded by the client into the same view, again returning true, and
        // starts nothing.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "&next"));
        assertEquals(PAGE + "&next", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new window gets the same WebView through the transport, so a page opened in a new
        // window replaces the current one.
        Message msg = Message.obtain();
        msg.obj = webView.new WebViewTransport();
        assertTrue(web.getWebChromeClient().onCreateWindow(webView, false, true, msg));
        assertEquals(webView, ((WebView.WebViewTransport) msg.obj).getWebView());
    }

    @Test
    public void backKeyGoesBackInTheViewAndBackTwiceWithinTwoSecondsLeaves() {
        // When the view has history, the back key calls goBack once and is consumed.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // When onBackPressed is called directly, the first press only shows the toast, and a
        // second press right after finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressbacktoexit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScansABarcodeAndItsCallbackGetsTheResult() {
        // The page sees this object under the name BarcodeScanner.
        WebFragment.ScannerInterface scanner = (WebFragment.ScannerInterface) web.getJavascriptInterface("BarcodeScanner");
        scanner.showToast("Scan stregkoden");
        assertEquals("Scan stregkoden", ShadowToast.getTextOfLatestToast());

        // Registers an activity for the SCAN intent so that the integrator finds it and starts the
        // scan for a result.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.google.zxing.client.android";
        app.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), app);
        // onScan names the page's JavaScript function, which is called with no arguments once the
        // scan returns.
        scanner.startScannerForResult("onScan");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // The result's text is kept for getLastResult, and the page is then told through
        // javascript:onScan(), so the page must read the value back through the interface.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "5701234567899").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("5701234567899", scanner.getLastResult());
        assertEquals("javascript:onScan()", web.getLastLoadedUrl());
    }

    /**
     * Opens the chooser with one accept type and the capture flag, then returns the intent that
     * WebActivity started for a result.
     */
    private ShadowActivity.IntentForResult choose(boolean capture, String type) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
        ValueCallback<Uri[]> callback = uris -> chosen = uris;
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, params));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileChooserTakesAPhotoAVideoOrAFileAndACancelGivesNothing() {
        long t0 = System.currentTimeMillis();
        ShadowActivity.IntentForResult photo = choose(true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // A capture gets a content URI from the app's file provider as its output, and the file
        // exists before the camera runs.
        Uri out = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals("dk.vallerix.tagscanner.mediafileprovider", out.getAuthority());
        File file = new File(activity.getFilesDir(), "photos/" + out.getLastPathSegment());
        assertTrue(file.getName().startsWith("inteiro_") && file.getName().endsWith(".jpg") && file.exists());
        // The name is inteiro_ plus a millisecond time plus .jpg. substring(8, length - 4) cuts
        // off the eight-character prefix and the suffix, and the time left must not be earlier
        // than t0.
        assertTrue(Long.parseLong(file.getName().substring(8, file.getName().length() - 4)) >= t0);
        // A photo result without data still returns the prepared output URI.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, chosen);

        ShadowActivity.IntentForResult video = choose(true, "video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // Video capture is limited to 20 seconds.
        assertEquals(20, video.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri clip = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(clip));
        assertArrayEquals(new Uri[]{clip}, chosen);
        video = choose(true, "video/*");
        // A video result without data gives null, not an output URI.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, null);
        assertNull(chosen);

        ShadowActivity.IntentForResult pick = choose(false, "application/pdf");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        // A cancel gives null.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
        pick = choose(false, "image/*");
        Intent two = new Intent();
        // Several files come back as ClipData items and reach the callback in the same order.
        two.setClipData(ClipData.newRawUri(null, out));
        two.getClipData().addItem(new ClipData.Item(clip));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[]{out, clip}, chosen);
    }
}
