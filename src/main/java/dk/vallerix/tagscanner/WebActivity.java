/*
 * Hosts one WebFragment in the content view and forwards barcode scan results and the back key to
 * it. Back first steps back through the web history. With no history left, the first press shows a
 * toast and opens a two-second window, and only a second press inside that window runs the default
 * back action.
 */
package dk.vallerix.tagscanner;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends Activity {
	private static final String TAG = "NTSw";
	/**
	 * Non-null while the exit window is open; volatile because the TimerTask clears it on the
	 * Timer's own thread.
	 */
	private volatile Timer timer = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate, intent="+getIntent().toString());

        // After recreation the fragment manager already holds the fragment, so the lookup stops a
        // second copy from being added.
        Fragment f = getFragmentManager().findFragmentById(android.R.id.content);
        if (f == null) {
            f = new WebFragment();
  		    getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// parseActivityResult returns null for request codes it does not own; those go to super. A
    	// scan result assumes the fragment is present.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	if (scanResult != null) {
    		WebFragment f = (WebFragment)getFragmentManager().findFragmentById(android.R.id.content);
    		f.getScannerInterface().onScanResult(scanResult);
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebFragment f = (WebFragment)getFragmentManager().findFragmentById(android.R.id.content);
        boolean rval;
        // Back is consumed only when the WebView has history; otherwise it falls through to the
        // default handling.
        if (f != null && keyCode == KeyEvent.KEYCODE_BACK && f.canGoBack()) {
            f.goBack();
            rval = true;
        } else
            rval = super.onKeyDown(keyCode, event);

        return rval;
    }

    @Override
    public void onBackPressed() {
        if (timer != null) {
            super.onBackPressed();
        } else {
            // The first press arms the window; a press after the timer has cleared the field
            // starts it again.
            timer = new Timer();
            Toast.makeText(this, R.string.pressbacktoexit, Toast.LENGTH_SHORT).show();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // cancel ends the Timer thread, and nulling the field closes the window.
                    timer.cancel();
                    timer = null;
                }
            }, 2000);
        }
    }
}
