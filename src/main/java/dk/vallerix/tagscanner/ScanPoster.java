/*
 * Builds a GET query from up to five positional string values, sends it over HTTPS on a background
 * thread and passes the reply text to a PostListener on the main thread. The constructor and each
 * run install a process-wide default Authenticator with fixed credentials. doInBackground reads
 * the response body; a non-200 status or a read timeout is replaced by a small JSON object
 * carrying the status code, while a malformed URL or other I/O error yields null. Call setListener
 * before execute, because onPostExecute drops the result when no listener is set.
 */
package dk.vallerix.tagscanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender scannede data til serveren. Laver kaldet på en baggrundstråd; svaret sendes videre til den definerede listener.
 */
public class ScanPoster extends AsyncTask<String, Integer, String> {
	private static final String TAG = "ScanPoster";

	/**
	 * onResponse receives the server body, a substitute JSON string or null; onProgress is reached
	 * only through onProgressUpdate.
	 */
	public interface PostListener {
		@SuppressWarnings("EmptyMethod")
		void onProgress(int n);
		void onResponse(String response);
	}

	private PostListener mListener;

	public ScanPoster() {
		super();

		// setDefault is global to the process, so this Authenticator answers credential challenges
		// for every URL connection until another call replaces it.
		Authenticator.setDefault(
		   new Authenticator() {
		      @Override
		      protected PasswordAuthentication getPasswordAuthentication() {
		         Log.d("auth", "auth1");
		         return new PasswordAuthentication("its",
		            "PASSWORD_PLACEHOLDER".toCharArray());
		      }
		});
	}

	public void setListener(PostListener listener) {
		mListener = listener;
	}

	/**
	 * Sender en scanning til serveren.
	 * @param params værdier placeret i samme rækkefølge som i pnames (tid, tk, did, t, pos)
	 * @return svaret fra serveren
	 */
	@Override
	protected String doInBackground(String... params) {
		// params[i] is sent under pnames[i], so a sixth or later value is ignored.
		final String[] pnames = {"tid", "tk", "did", "t", "pos"};
		HttpURLConnection urlConnection = null;
		String result = null;
		final int defaultTimeout = 5000;

		// With fewer than four values nothing is sent and onResponse receives null.
		if (params.length < 4)
			return null;

		Authenticator.setDefault(
		   new Authenticator() {
		      @Override
		      protected PasswordAuthentication getPasswordAuthentication() {
		         Log.d("auth", "auth2");
		         return new PasswordAuthentication("its",
		            "PASSWORD_PLACEHOLDER".toCharArray());
		      }
		   });

		try {
			StringBuilder sbp = new StringBuilder();
			sbp.append("https://scanserver.example/scan.php");
			// m tæller de tilføjede parametre, så kun den første får '?'
			for (int n=0,m=0; n<pnames.length && n<params.length; n++) {
				// A null or empty value drops its name entirely: {"7","","d1","t9"} gives
				// ?tid=7&did=d1&t=t9. Values are appended as given, so they must already be
				// URL-safe.
				if (params[n] == null || params[n].isEmpty())
					continue;
				sbp.append((m == 0) ? '?' : '&');
				sbp.append(pnames[n]);
				sbp.append('=');
				sbp.append(params[n]);
				m++;
			}
			Log.d(TAG, "request: " + sbp.toString());
			URL url = new URL(sbp.toString());
			urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setRequestProperty("Authorization", "Basic " );

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("GET");
			// Only a read timeout is set; when it expires the SocketTimeoutException handler below
			// turns it into status 408.
			urlConnection.setReadTimeout(defaultTimeout);
			urlConnection.setInstanceFollowRedirects(true);

			Logger.getInstance().Log(TAG, "Sender scan");

			urlConnection.connect();

			int code = urlConnection.getResponseCode();
			Logger.getInstance().Log(TAG, "Modtaget svar på scan");
			Map<String, List<String>> hdrs = urlConnection.getHeaderFields();
			for (String k : hdrs.keySet()) {
				Log.v(TAG, k + ":");
				List<String> vals = hdrs.get(k);
				for (String v : vals) {
					Log.v(TAG, v);
				}
			}

			// For a status of 400 or more the body comes from the error stream, which can be null;
			// the empty substitute stream then makes the read loop end at once with "".
			InputStream is = (code < HttpURLConnection.HTTP_BAD_REQUEST) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			InputStreamReader reader = new InputStreamReader(is != null ? is : new ByteArrayInputStream(new byte[0]));
			StringBuilder sb = new StringBuilder();
			char[] cbuf = new char[1024];
			int n;
			// read returns -1 at end of stream, and the loop also stops on 0.
			do {
				n = reader.read(cbuf);
				if (n > 0)
					sb.append(cbuf, 0, n);
			} while (n > 0);
			result = sb.toString();
			// Any status other than 200, including other 2xx, discards the body; 404 becomes an
			// object with status 404, matches 0 and params 0.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.v(TAG, "not ok, response: " + result);
				result = fakeJsonResponse(code);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = null;
		} catch (SocketTimeoutException ste) {
			result = fakeJsonResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return result;
	}

	/**
	 * Returnerer en fejlmeddelelse i form af et JSON-objekt med statuskode og ingen detaljer.
	 * @param code fejlkode
	 * @return fejlmeddelelsen som JSON
	 */
	private String fakeJsonResponse(int code) {
		// If a put throws, the partly filled object is still serialized and returned.
		JSONObject o = new JSONObject();
		try {
			o.put("status", code);
			o.put("matches", 0);
			o.put("params", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}

	/**
	 * Kaldes på hovedtråden med statusopdateringer.
	 * @param values array med statusinformation
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only the first value is forwarded.
		if (mListener != null)
			mListener.onProgress(values[0]);
	}

	/**
	 * Kaldes på hovedtråden med resultat.
	 * @param result serverens svar
	 */
	@Override
	protected void onPostExecute(String result) {
		// A null result from doInBackground is passed through unchanged.
		if (mListener != null)
			mListener.onResponse(result);
	}
}
