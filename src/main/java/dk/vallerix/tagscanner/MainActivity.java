/*
 * Hosts a single MainFragment and passes each launching or new intent to it, usually one for a
 * scanned tag. The session is marked in the shared Logger at start, and the Logger is closed when
 * the activity is destroyed.
 */
package dk.vallerix.tagscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
    private static final String TAG = "NTSa";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any fragment logging, so Logger.close() later has a context.
        Logger.getInstance().setContext(this);
        Logger.getInstance().Log(TAG, "----- ITS Start ----- Version " + BuildConfig.VERSION_NAME + " " + BuildConfig.BUILD_TYPE);

        Log.d(TAG, "onCreate, intent=" + getIntent().toString());

        // The fragment is retained, so after a rotation it is found here and is not added a second
        // time.
        MainFragment f = (MainFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (f == null) {
            f = new MainFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: " + intent.toString());
        // Only stores the intent; onResume, which runs next, hands it to the fragment.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        Intent intent = getIntent();
        if (intent != null) {
            MainFragment f = (MainFragment) getFragmentManager().findFragmentById(android.R.id.content);
            // Passes the intent on, then clears it so a later resume does not process the same tag
            // again.
            f.onNewIntent(intent);
            setIntent(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.getInstance().close();
    }

}
