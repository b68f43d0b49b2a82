/*
 * Turns NFC tag intents into scan requests and acts on the server's answer. onNewIntent accepts
 * only NDEF tags that have both a URI record equal to INTEIRO_URL and a non-empty external
 * "inteiro:id" record. It gathers the tag id, a device id, the time and the last known position,
 * and passes them to a ScanPoster. The PostListener reads the JSON reply and sets the status text.
 * On success, processScanResponse opens the display URLs in WebActivity, fires off the action-1
 * URLs and finishes the activity. mScanInProgress lets only one scan run at a time. An intent that
 * arrives before the context is ready is kept in mIntent and replayed from onActivityCreated.
 */
package dk.vallerix.tagscanner;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    private static final String TAG = "NTSf";
    /**
     * Type string that an external-type record must match byte for byte to be taken as the tag's
     * id record.
     */
    private static final String INTEIRO_IDRECORD = "inteiro:id";

    /**
     * A URI record must equal this string exactly, compared as plain text, for the tag to count.
     */
    private static final String INTEIRO_URL = "http://www.tag-vendor.example/tagscan";

    private Intent mIntent;
    private Context mContext;
    private TextView tvTagStatus;
    private String mDeviceId = null;
    private Tag mCurrentTag;
    /**
     * Resource id of the current status text, kept in a field so onCreateView can show it again
     * after the view is rebuilt.
     */
    private int mTextId = R.string.please_scan_tag;
    /**
     * Set by getAndSet in onNewIntent and cleared on every path that ends a scan. While it is
     * true, new tag intents are dropped.
     */
    private AtomicBoolean mScanInProgress = new AtomicBoolean(false);
    private ScanPoster mScanPoster;

    /**
     * Makes sure the intended-use dialog is shown at most once for this retained fragment.
     */
    private boolean mDidShowUsageWarning = false;

    private ScanPoster.PostListener mPostListener = new ScanPoster.PostListener() {

        @Override
        public void onProgress(int progress) {
            // not used
        }

        // A null reply means no_server_response. A reply that cannot be parsed as JSON means
        // bad_server_response2. A reply whose status, matches or params is missing or JSON null
        // means bad_server_response1. Otherwise the "status" field inside the JSON chooses the
        // message, and any code that is not listed gets bad_server_response3.
        @Override
        public void onResponse(String json) {
            if (json != null) {
                try {
                    JSONObject jobj = new JSONObject(json);
                    Logger.getInstance().Log(TAG, "Behandler svar på scan...");
                    Log.d(TAG, "response:" + jobj.toString(2));
                    if (jobj.isNull("status") || jobj.isNull("matches") || jobj.isNull("params")) {
                        mTextId = R.string.bad_server_response1;
                        Log.e(TAG, "error parsing response: " + json);
                    } else {
                        int status = jobj.getInt("status");
                        switch (status) {
                            case HttpURLConnection.HTTP_OK:
                                mTextId = R.string.tag_recognized;
                                // If processing fails on bad JSON or a bad URL, it replaces
                                // mTextId, so the status line then shows that error instead of
                                // tag_recognized.
                                processScanResponse(jobj);
                                break;
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                mTextId = R.string.bad_tag_response;
                                break;
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                                mTextId = R.string.bad_server_response4;
                                break;
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                mTextId = R.string.no_server_response;
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                mTextId = R.string.server_error;
                                break;
                            default:
                                mTextId = R.string.bad_server_response3;
                                break;
                        }
                    }
                } catch (JSONException e) {
                    mTextId = R.string.bad_server_response2;
                    e.printStackTrace();
                    Log.e(TAG, "error parsing response: " + json, e);
                }
            } else {
                mTextId = R.string.no_server_response;
            }
            tvTagStatus.setText(mTextId);
            // Clearing the flag only after the reply is handled lets the next tag through.
            mScanInProgress.set(false);
            Logger.getInstance().Log(TAG, "Behandling af scan afsluttet");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The fragment survives activity re-creation, so mTextId, mDeviceId, mScanPoster and the
        // warning flag are all kept.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Detaches the listener, so a late reply cannot touch a destroyed view.
        killScanPoster();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_main, container, false);

        tvTagStatus = v.findViewById(R.id.tvTagStatus);
        tvTagStatus.setText(mTextId);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Until this is set, onNewIntent treats the fragment as not ready and defers the intent.
        mContext = getActivity().getApplicationContext();

        checkNfc();
        checkNetwork();

        if (!mDidShowUsageWarning) {
            String intendedUse = BuildConfig.intendedUse;
            // With an empty intendedUse, as in the delivery build, no dialog is shown.
            if (intendedUse != null && !intendedUse.isEmpty()) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                mDidShowUsageWarning = true;
                b.setTitle("Ikke til alm brug")
                        .setMessage("Beregnet til: " + intendedUse)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }

        if (mIntent != null) {
            // Replays an intent that arrived before mContext existed.
            onNewIntent(mIntent);
        }
    }

    private void checkNfc() {
        // check if NFC is enabled
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getActivity());
        // The dialog does not stop the app; its OK button only opens the NFC settings.
        if (!nfc.isEnabled()) {
            Logger.getInstance().Log(TAG, "NFC slået fra");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("NFC er slået fra - denne app skal bruge NFC for at kunne scanne tags")
                    .setTitle("NFC er slået fra!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        }
                    })
                    .show();
            }
    }

    private void checkNetwork() {
        // check if a network connection is available
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is neither connected nor connecting, shows a dialog that
        // links to the wireless settings.
        if (ni == null || !ni.isConnectedOrConnecting()) {
            Logger.getInstance().Log(TAG, "Intet netværk");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Ingen netværksforbindelse - denne app skal bruge en internetforbindelse for at kunne scanne tags")
                    .setTitle("Ingen internet!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    })
                    .show();
        }
        else {
            Logger.getInstance().Log(TAG, "Netværk: " + ni.toString());
        }
    }


    public void onNewIntent(Intent intent) {
        // getAndSet both checks and claims the flag in one step, so two intents cannot both start
        // a scan.
        if (mScanInProgress.getAndSet(true)) {
            Log.i(TAG, "Scan in progress, please wait");
            return;
        }
        Log.d(TAG, intent.toString());
        if (mContext != null) {
            mIntent = null;
            mCurrentTag = null;
            // The device id is reused once it has been stored under "deviceid". Otherwise the
            // telephony id is tried, then a random UUID, and the result is saved for later scans.
            mDeviceId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("deviceid", null);
            if (mDeviceId == null) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    mDeviceId = tm.getDeviceId();
                }
                if (mDeviceId == null) {
                    mDeviceId = UUID.randomUUID().toString();
                }
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("deviceid", mDeviceId).apply();
            }

            boolean process = true;
            String inteiroTagId = null;
            boolean hasInteiroUrl = false;
            // Any other intent action only clears the flag and shows the current status again.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Log.d(TAG, "NDEF tag found: ");
                mCurrentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                String tagId = bytes2String(mCurrentTag.getId());
                Ndef.get(mCurrentTag);
                Logger.getInstance().Log(TAG, "SCAN: tagId=" + tagId);

                if (rawMsgs != null) {
                    for (int i = 0; i < rawMsgs.length; i++) {
                        NdefMessage msg = (NdefMessage) rawMsgs[i];
                        NdefRecord[] recs = msg.getRecords();
                        for (NdefRecord r : recs) {
                            // toUri() is null for records that are not URIs, so those fall through
                            // to the external-type check.
                            if (r.toUri() != null && INTEIRO_URL.equals(r.toUri().toString())) {
                                hasInteiroUrl = true;
                            }
                            else if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
                                if (Arrays.equals(r.getType(), INTEIRO_IDRECORD.getBytes())) {
                                    // If several id records match, the last one wins; its payload
                                    // is stored as hex.
                                    inteiroTagId = bytes2String(r.getPayload());
                                }
                            }
                        }
                    }
                    // The URI record and a non-empty id record must both be present; if either is
                    // missing, the scan ends here.
                    if (!hasInteiroUrl || inteiroTagId == null || inteiroTagId.isEmpty()) {
                        Logger.getInstance().Log(TAG, "Ikke Inteiro tag");
                        mTextId = R.string.tag_not_inteiro;
                        mScanInProgress.set(false);
                        process = false;
                    }

                    if (process) {
                        long now = new Date().getTime();
                        LocationManager lman = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                        Location loc1 = lman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Location loc2 = lman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        Location loc = loc1;
                        if (loc1 == null) loc = loc2;
                        // When both fixes exist the newer one is used, and on equal times the
                        // network fix wins. Otherwise whichever one is not null is used, or null
                        // if neither exists.
                        if (loc1 != null && loc2 != null) {
                            if (loc1.getTime() > loc2.getTime()) {
                                loc = loc1;
                            } else {
                                loc = loc2;
                            }
                        }

                        String pos = null;
                        if (loc != null) {
                            // Locale.US keeps a decimal point, so the comma separates latitude and
                            // longitude only, for example "55.676100,12.568300".
                            pos = String.format(Locale.US, "%f,%f", loc.getLatitude(), loc.getLongitude());
                        }
                        // Any earlier poster is cancelled first, so only one listener can report
                        // back.
                        killScanPoster();
                        Logger.getInstance().Log(TAG, "Starter ScanPoster");
                        mScanPoster = new ScanPoster();
                        mScanPoster.setListener(mPostListener);
                        // Arguments in order: hex tag id, hex record id, device id, time in
                        // milliseconds, and position (null if unknown). The flag stays set until
                        // onResponse clears it.
                        mScanPoster.execute(tagId, inteiroTagId, mDeviceId, String.valueOf(now), pos);
                        mTextId = R.string.contacting_server;
                    }
                } else {
                    // An NDEF intent that has no message extra.
                    Logger.getInstance().Log(TAG, "Ukendt tag");
                    mTextId = R.string.tag_bad_format;
                    mScanInProgress.set(false);
                }
            }
            else {
                mScanInProgress.set(false);
            }
            tvTagStatus.setText(mTextId);
        }
        else {
            Logger.getInstance().Log(TAG, "(ikke klar)");
            mIntent = intent;
            mScanInProgress.set(false);
        }
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes taken as unsigned; for example {0x04,
     * (byte)0xA1} gives "04A1", and an empty array gives "".
     */
    private String bytes2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }


    private void killScanPoster() {
        if (mScanPoster != null) {
            // The listener is removed before cancelling, so no result is delivered afterwards.
            mScanPoster.setListener(null);
            mScanPoster.cancel(true);
            mScanPoster = null;
        }
    }

    protected void processScanResponse(JSONObject o) {
        // parse result and invoke matched URLs
        try {
            JSONArray matches = o.getJSONArray("matches");
            JSONObject params = o.getJSONObject("params");
            StringBuilder urlParams = new StringBuilder();
            // Parameters are added in this fixed order, and absent or null ones are skipped; for
            // example {"tid":"X","t":5} gives "tid=X&t=5".
            String paramNames[] = {"tid", "tk", "did", "t"};
            int paramCount = 0;
            for (int i = 0; i < paramNames.length; i++) {
                if (!params.isNull(paramNames[i])) {
                    urlParams.append(paramCount == 0 ? "" : "&");
                    urlParams.append(paramNames[i]);
                    urlParams.append('=');
                    urlParams.append(params.get(paramNames[i]));
                    paramCount++;
                }
            }

            ArrayList<URL> fafList = new ArrayList<URL>();
            ArrayList<URL> displayList = new ArrayList<URL>();
            for (int i = 0; i < matches.length(); i++) {
                JSONObject match = matches.getJSONObject(i);
                int action = 0;
                // A missing action counts as 0 (display). Actions other than 0 and 1 are dropped
                // by the switch below.
                if (!match.isNull("action")) {
                    action = match.getInt("action");
                }
                String mu = match.getString("url");

                if (!mu.toLowerCase().startsWith("https://") && !mu.toLowerCase().startsWith("http://")) {
                    mu = "http://" + mu;
                }

                String prefix = mu.contains("?") ? "&" : "?";
                URL url = new URL(mu + prefix + urlParams.toString());
                switch (action) {
                    case 0:
                        displayList.add(url);
                        break;
                    case 1:
                        fafList.add(url);
                        break;
                }
            }

            // URLs are sent only after every match has been parsed, so a bad entry stops the whole
            // response before anything is sent or shown.
            if (!fafList.isEmpty()) {
                Logger.getInstance().Log(TAG, "Afsender FaF urls");
            }
            for (URL url : fafList) {
                    Log.d(TAG, "faf:" + url.toString());
                    // Each URL gets its own background task, and the replies are not waited for.
                    new HTTPFireAndForget().execute(url);
            }
            if (!displayList.isEmpty()) {
                if (displayList.size() == 1) {
                    String url = displayList.get(0).toString();
                    Log.d(TAG, "Showing:" + url);
                    Logger.getInstance().Log(TAG, "Enkelt URL match - starter visning...");
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                else {
                    // Integer division shares the height: three URLs get 33% each. Every src
                    // already has a query, so "&multi" is appended and the whole value is
                    // HTML-encoded for the attribute.
                    int pctH = 100 / displayList.size();
                    StringBuilder sb = new StringBuilder();
                    sb.append("<!DOCTYPE HTML>");
                        sb.append("<html>");
                            sb.append("<head>");
                                sb.append("<title>ITS</title>");
                                sb.append("<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" />");
                                sb.append("<style type=\"text/css\"> ");
                                sb.append("html { height: 100% } ");
                                sb.append("body { width: 98%; height: 98%; margin: 0; padding: 0; font-family: \"Arial\", Arial, sans-serif; background-color: #63CBFF; }");
                                sb.append("</style>");
                            sb.append("</head>");
                            sb.append("<body>");
                    for (URL url : displayList) {
                        Log.d(TAG, "Showing:" + url.toString());
                        sb.append("<iframe width=\"100%\" height=\"" + pctH + "%\" src=\"");
                        sb.append(TextUtils.htmlEncode(url.toString() + "&multi"));
                        sb.append("\"></iframe><br>");
                    }
                            sb.append("</body>");
                        sb.append("</html>");
                    Logger.getInstance().Log(TAG, "Flere URL matches (" + displayList.size() + ") - starter visning i iframes...");
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("content", sb.toString());
                    startActivity(intent);
                }
            }

            // The host activity is finished even when only fire-and-forget URLs were found.
            getActivity().finish();

        } catch (JSONException e) {
            // onResponse shows this message after this method returns.
            mTextId = R.string.bad_server_response2;
            Log.e(TAG, "error processing response: ", e);
        } catch (MalformedURLException e) {
            mTextId = R.string.bad_server_response2;
            Log.e(TAG, "bad URL: ", e);
        }
    }

}
