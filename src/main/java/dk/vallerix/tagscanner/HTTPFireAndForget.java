/*
 * Sends a GET request to one URL on a background task and reads the whole reply only so it can be
 * written to the debug log; the caller gets no result back. Timeouts and other I/O failures are
 * logged and then ignored. The connection is closed on every path, including failure.
 */
package dk.vallerix.tagscanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HTTPFireAndForget extends AsyncTask<URL, Integer, Void> {
    private static final String TAG = "HTTPFireAndForget ";

    @Override
    protected Void doInBackground(URL... params) {
        // Only the first URL is used; any further arguments are ignored.
        URL url = params[0];
        HttpURLConnection conn = null;

        try {
            Log.d(TAG, "Sending " + url.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // A read that stalls for 5000 ms raises SocketTimeoutException, which is handled
            // below.
            conn.setReadTimeout(5000);

            conn.connect();
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[1024];
            int n;
            // Reads until read() returns 0 or -1 (end of stream), adding each chunk to the log
            // text.
            do {
                n = reader.read(buf);
                if (n > 0) {
                    sb.append(buf, 0, n);
                }
            }
            while (n > 0);
            Log.d(TAG, "Reponse:" + sb.toString());
        }
        catch (SocketTimeoutException ex) {
            Log.e(TAG, "Timeout: ", ex);
        } catch (IOException e) {
            Log.e(TAG, "IOEx: ", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Nothing is returned, because the caller never looks at the reply.
        return null;
    }
}
