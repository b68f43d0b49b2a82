/*
 * Shows a WebView that loads either HTML from the launching intent's "content" extra or a URL from
 * its "url" extra, and exposes a JavaScript bridge named BarcodeScanner. The bridge starts an
 * external barcode scan; when the activity forwards the result, the page's named callback is
 * invoked and reads the value through getLastResult. For page file inputs the fragment launches
 * image capture, video capture or the system chooser, and onActivityResult returns the URIs
 * through the stored ValueCallback. A link whose query contains target=native, or whose last path
 * segment contains .pdf, opens in an external viewer; any other link loads in place.
 */
package dk.vallerix.tagscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@SuppressWarnings("NewApi")
public class WebFragment extends Fragment {
	private static final String TAG = "NTSwf";
	/**
	 * REQ_SELECT_IMAGE also covers the generic chooser, and REQ_CAPTURE_VIDEO results are handled
	 * the same way as selections.
	 */
	private static final int REQ_SELECT_IMAGE = 42;
	private static final int REQ_CAPTURE_IMAGE = 43;
	private static final int REQ_CAPTURE_VIDEO = 44;
	/**
	 * Set by each file-chooser request; onActivityResult answers it with URIs or with null on
	 * cancel.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Where the camera writes the image; set only for image capture and cleared once its result
	 * arrives.
	 */
	private Uri mDestUri = null;
	private WebView mWebView;
	private Context mContext;
	private ScannerInterface mScannerInterface;
	
	/**
	 * setRetainInstance(true) gør at fragmentet bevares igennem f.eks. en skærmrotering
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_webview, container, false);
		
		mWebView = v.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalFadingEdgeEnabled(true);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The bridge is added before any content loads, so the first page can already use
		// BarcodeScanner.
		mScannerInterface = new ScannerInterface(getActivity());
		mWebView.addJavascriptInterface(mScannerInterface, "BarcodeScanner");
		
		String html = getActivity().getIntent().getStringExtra("content");
		String url = getActivity().getIntent().getStringExtra("url");
		// The "content" extra takes precedence over "url"; if neither is present nothing is
		// loaded.
		if (html != null) {
			// With a null encoding loadData expects percent-encoded data, so characters such as
			// '#' or '%' in the HTML must be escaped first.
			String encoded = Uri.encode(html);
			mWebView.loadData(encoded, "text/html; charset=UTF-8", null);
		} else if (url != null) {
			mWebView.loadUrl(url);
		}
		
		// createTmpFile reads this, so file capture works only after this method has run.
		mContext = getActivity();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri[] rv;
		Logger.getInstance().Log(TAG, "Retur fra File Chooser");
		switch (requestCode) {
		case REQ_SELECT_IMAGE:
		case REQ_CAPTURE_VIDEO:
			// ClipData holds multiple selections and is preferred over the single getData URI.
			if (resultCode == Activity.RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
				ClipData clip = data.getClipData();
				if (clip != null) {
					rv = new Uri[clip.getItemCount()];
					for (int i = 0; i < rv.length; i++)
						rv[i] = clip.getItemAt(i).getUri();
				} else {
					rv = new Uri[] { data.getData() };
				}
				if (mFilePathCallback != null)
					mFilePathCallback.onReceiveValue(rv);
			} else {
				if (mFilePathCallback != null)
					mFilePathCallback.onReceiveValue(null);
			}
			break;
			
		case REQ_CAPTURE_IMAGE:
			// The returned intent is ignored, because the camera wrote to mDestUri, which was
			// passed as EXTRA_OUTPUT.
			if (resultCode == Activity.RESULT_OK) {
				rv = new Uri[1];
				if (mFilePathCallback != null) {
					rv[0] = mDestUri;
					mFilePathCallback.onReceiveValue(rv);
				}
			} else {
				if (mFilePathCallback != null)
					mFilePathCallback.onReceiveValue(null);
			}
			mDestUri = null;
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Creates an empty file under the app's files dir in "photos", named prefix_millis+ext, for
	 * example inteiro_12345.jpg. An existing file of that name is deleted and recreated; a
	 * creation failure is only logged, and the File is returned anyway.
	 */
	File createTmpFile(String prefix, String ext) {
		String tstamp = String.valueOf(System.currentTimeMillis());
		File dir = new File(mContext.getFilesDir(), "photos");
		File destFile = new File(dir, prefix+"_"+tstamp+ext);
		if (destFile.exists())
			destFile.delete();
		else
			destFile.getParentFile().mkdirs();

		try {
			destFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return destFile;
	}	

	public ScannerInterface getScannerInterface() {
		return mScannerInterface;
	}
	
	public boolean canGoBack() {
		return mWebView != null && mWebView.canGoBack();
	}
	
	public void goBack() {
		mWebView.goBack();
	}
	
	public class ScannerInterface {
		private Context mContext;
		private String mCallback;
		private String mLastResult;
		
	    public ScannerInterface(Context c) {
	        mContext = c;
	    }
	 
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }

	    @JavascriptInterface
	    public void startScannerForResult(String callbackFunction) {
	    	// Clearing the last result makes getLastResult return null until the new scan reports.
	    	mCallback = callbackFunction;
	    	mLastResult = null;
	       	// The scan is started through the activity, so the result comes back to
	       	// WebActivity.onActivityResult, which then calls onScanResult.
	       	IntentIntegrator integrator = new IntentIntegrator(WebFragment.this.getActivity());
	    	integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
	    	integrator.initiateScan();
	    }
	    
	    @JavascriptInterface
	    public String getLastResult() {
	    	return mLastResult;
	    }
	    
	    public void onScanResult(IntentResult scanResult) {
	    	// getContents is stored as returned, null included, and the callback still fires.
	    	mLastResult = scanResult.getContents();
	    	Log.d(TAG, "scanResult:"+mLastResult);
	    	if (mCallback != null)
	    		mWebView.loadUrl("javascript:"+mCallback+"()");
	    }
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean rval;
			if (url != null) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					// "?id=3&target=native" opens externally; lowercasing makes "/a.PDF" match,
					// and contains also matches "x.pdf.html".
					boolean useNativeBrowser = uri.getQuery() != null && uri.getQuery().toLowerCase().contains("target=native");
					boolean isPdf = uri.getLastPathSegment() != null && uri.getLastPathSegment().toLowerCase().contains(".pdf");
					if (isPdf || useNativeBrowser) {
						Logger.getInstance().Log(TAG, "Viser URL i browser: "+url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else {
						Logger.getInstance().Log(TAG, "Loader URL i webview: "+url);
						view.loadUrl(url);
					}
					// Returning true tells the WebView the URL has been handled here.
					rval = true;
				} else {
					rval = super.shouldOverrideUrlLoading(view, url);
				}
			} else {
				rval = super.shouldOverrideUrlLoading(view, url);
			}
			return rval;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.getInstance().Log(TAG, "Webview.onPageStarted: "+url);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.getInstance().Log(TAG, "Webview.onPageFinished: "+url);
			super.onPageFinished(view, url);
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// A new-window request is given this same WebView as its target.
			WebView.WebViewTransport tr = (WebView.WebViewTransport)resultMsg.obj;
			tr.setWebView(view);
			
			return true;
		}
		
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			boolean rval = false;
			// Below Lollipop false is returned, leaving the input to the WebView's default
			// handling.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				File destFile;
				Intent intent;
				
				Logger.getInstance().Log(TAG, "Viser file chooser...");

				Log.v(TAG, "FileChooser: fnHint:"+fileChooserParams.getFilenameHint()+", mime:"+Arrays.toString(fileChooserParams.getAcceptTypes())+", mode:"+fileChooserParams.getMode()+", title:"+fileChooserParams.getTitle()+", cap:"+fileChooserParams.isCaptureEnabled());
				mFilePathCallback = filePathCallback;
				mDestUri = null;
				
				if (fileChooserParams.isCaptureEnabled()) {
					intent = new Intent();
					String[] mimeTypes = fileChooserParams.getAcceptTypes();
					// Only the first accept type decides the mode. Video gets no output URI, so
					// its URI comes back in the result data, with a duration limit of 20.
					if (mimeTypes.length > 0) {
						if (mimeTypes[0].toLowerCase().startsWith("image")) {
							destFile = createTmpFile("inteiro", ".jpg");
							// The URI is built with the provider authority, and the write grant
							// lets the camera app write to the file.
							mDestUri = FileProvider.getUriForFile(
									WebFragment.this.getContext(),
									"dk.vallerix.tagscanner.mediafileprovider",
									destFile
							);
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mDestUri);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							rval = true;
							startActivityForResult(intent, REQ_CAPTURE_IMAGE);
						} else if (mimeTypes[0].toLowerCase().startsWith("video")) {
							intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							rval = true;
							startActivityForResult(intent, REQ_CAPTURE_VIDEO);
						}
					}
				}
				// Reached when capture is off, no accept types are given or the first type is
				// neither image nor video.
				if (!rval) {
					rval = true;
					intent = fileChooserParams.createIntent();
					startActivityForResult(intent, REQ_SELECT_IMAGE);
				}

			}
			// true means this fragment will answer filePathCallback.
			return rval;
		}
	}
}
