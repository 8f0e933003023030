/*
 * Hosts a school's web app in a WebView, using the school id from the launching intent (default
 * 5). While the WebView stays hidden, the school's portrait loadscreen image is downloaded and
 * shown. The page is then loaded with the school id, push channel id and screen size. The page
 * talks back through WebAppInterface: htmlready reveals the WebView and starts push handling, and
 * its canGoBack flag decides what the back button does. Results from launched activities and
 * pending push notifications are sent into the page as JavaScript events through
 * executeJavascript. A push for a different known school finishes the activity.
 */
package com.welvirex.governorphilipkingps.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welvirex.governorphilipkingps.AsyncTasks.DownloadImageAsync;
import com.welvirex.governorphilipkingps.MainLoadscreen;
import com.welvirex.governorphilipkingps.R;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.push.IntentReceiver;
import com.welvirex.governorphilipkingps.push.WelvirexPushNotification;
import com.welvirex.governorphilipkingps.util.StringUtil;
import com.welvirex.governorphilipkingps.views.util.WebAppInterface;
import com.urbanairship.UAirship;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelvirexWebAppView extends Activity {
	
	/**
	 * Intent extra key for the school id; onCreate falls back to 5 when the extra is absent.
	 */
	public final static String EXTRA_SCHOOLID = "au.com.welvirex.welvirex.SCHOOLID";

	/**
	 * Used when R.bool.isStandalone is false; isAppUrl also compares links against this URL's host
	 * in both modes.
	 */
	private final static String appurl = "https://schoolapp.example/webapp/?singleApp=1&AndroidAPP=1&platform=androidnative";
	private final static String standaloneappurl = "https://schoolapp.example/webapp/?AndroidAPP=1&platform=androidnative";

	private WebView webView = null;
	private ImageView imageView = null;
	private WebAppInterface webAppInterface = null;
	private int schoolid = 5;
	private boolean inBackground = false;
	/**
	 * Set by the page through WebAppInterface.canGoBackChanged; onBackPressed forwards back to the
	 * page while true and closes the activity otherwise.
	 */
	private boolean canGoBack = false;


	/**
	 * @return the canGoBack
	 */
	public boolean isCanGoBack() {
		return canGoBack;
	}

	/**
	 * @param canGoBack the canGoBack to set
	 */
	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	@Override
	protected void onResume() {
		super.onResume();

		inBackground = false;

	}

	@Override
	protected void onPause() {
		super.onPause();

		inBackground = true;
	}

	@SuppressLint({ "ShowToast", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		schoolid = intent.getIntExtra(EXTRA_SCHOOLID, 5);

		WelvirexStorageManager storageManager = new WelvirexStorageManager(this);

		DBSchool dbSchool = storageManager.getSchoolWithId(schoolid);

		setContentView(R.layout.activity_welvirex_web_app_view);

		webView = findViewById(R.id.webView);

		imageView = findViewById(R.id.imageView2);
		
		// Kept hidden until the page calls htmlready, so the loadscreen image is what the user
		// sees meanwhile.
		webView.setVisibility(WebView.INVISIBLE);

		DownloadImageAsync imageTask = new DownloadImageAsync();
		imageTask.setOnImageDownloadedListener(new DownloadImageAsync.ImageDownloadedListener(){

			@Override
			public void onSuccess(DownloadImageAsync sender, Bitmap image) {
				imageView.setImageBitmap(image);
				
			}

			@Override
			public void onFail(DownloadImageAsync sender, Bitmap image) {
				
			}

			
		});
		
		// The download runs asynchronously; on failure the listener does nothing and the image
		// view stays empty.
		imageTask.execute(dbSchool.getLoadscreenurl_portrait());

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only https links on the app host load inside the WebView; any other URL goes to
				// the system via ACTION_VIEW, and returning true stops the WebView from navigating
				// even when no activity could handle it.
				if (isAppUrl(url)) {
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Every page load is fetched from the network, never from the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


		webAppInterface = new WebAppInterface(this);

		// The page reaches webAppInterface as window.Android; on API 17+ only its
		// @JavascriptInterface methods are callable from script.
		webView.addJavascriptInterface(webAppInterface, "Android");

		webView.setWebChromeClient(new WebChromeClient());

		System.out.println("Loading school: " + schoolid);
		final boolean isStandalone = getResources().getBoolean(R.bool.isStandalone);

		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel size of the default display, sent as swidth and sheight.
		final int screenWidth = display.getWidth();  // deprecated
		final int screenHeight = display.getHeight();  // deprecated

		// For school 12 on a 1080x1920 screen the standalone URL ends
		// "...platform=androidnative&schoolid=12&deviceid=<channel id>&swidth=1080&sheight=1920".
		if (isStandalone) {
			webView.loadUrl(standaloneappurl + "&schoolid=" +  schoolid + 
					"&deviceid=" + UAirship.shared().getPushManager().getChannelId() +
					"&swidth=" + screenWidth +
					"&sheight=" +screenHeight
					);
		} else {
			webView.loadUrl(appurl + "&schoolid=" +  schoolid + 
					"&deviceid=" + UAirship.shared().getPushManager().getChannelId() +
					"&swidth=" + screenWidth +
					"&sheight=" +screenHeight
					);
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 34 with RESULT_OK closes this activity.
		if(requestCode == 34) {
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		} else if(requestCode == 1) {
			if (resultCode == RESULT_OK) {
				try {
					String emailaddress = webAppInterface.schoolemailaddress; 


					Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

					System.out.println("Bitmap Size: " + thumbnail.getByteCount()/1024 + "kb");
					String uid = UUID.randomUUID().toString();
					// The random UUID makes the name unique per call, so the delete below only
					// matters in the unlikely case that a file with that name already exists.
					File imageFile = new File(Environment.getExternalStorageDirectory(), uid + "-cameratmp.jpg"); 

					if (imageFile.exists())
						imageFile.delete();

					FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
					// The stream is flushed and closed before the file URI is handed out, so the
					// receiving app reads a complete JPEG.
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
					fileOutputStream.close();



					Uri contentpath = Uri.fromFile(imageFile);

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);  

					intent.setType("text/html");
					intent.putExtra(android.content.Intent.EXTRA_STREAM,contentpath);
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailaddress});  
					startActivity(intent);

				} catch (FileNotFoundException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		} else if(requestCode == 2 && data != null) {
			String encodedImage = data.getStringExtra("encodedImage");

			JSONObject attr = new JSONObject();
			try {
				attr.put("image", encodedImage);
				webAppInterface.fireJavaScriptEvent("signaturepanel_closed", attr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(requestCode == 505) {
			ArrayList<String> titles = data.getStringArrayListExtra("titles");

			JSONObject attr = new JSONObject();
			try {
				JSONArray jsontitles = new JSONArray(titles);
				attr.put("urltitles", jsontitles);
				webAppInterface.fireJavaScriptEvent("popupurlclosed", attr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onBackPressed() {

		// While the page reports history of its own, back is handled in script instead of leaving
		// the activity.
		if(canGoBack) {
			webAppInterface.fireJavaScriptEvent("backbuttonpressed", new JSONObject());
		} else {
			closeapp();
		}

	}
	
	public void closeapp() {
		// Sets the static MainLoadscreen.closing flag before finishing; the finish() in handlePush
		// does not set it.
		MainLoadscreen.closing = true;
		finish();
	}

	private static boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		return "https".equalsIgnoreCase(uri.getScheme()) && host != null
				&& host.equalsIgnoreCase(Uri.parse(appurl).getHost());
	}

	public void showURL(String url) {
		this.showURL(url, false);
	}

	public void showURL(String url, boolean popup) {
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		// With popup set to true, this method opens nothing.
		if(!popup) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	}

	public void executeJavascript(String javascript) {
		if(webView != null) {
			// After StringUtil.addSlashes, every double quote gets one more backslash in front
			// (the replacement text yields \"), so the script can sit inside the double-quoted
			// eval argument built in run().
			String result = StringUtil.addSlashes(javascript).replaceAll("\"", "\\\\\\\"");
			
			class JavascriptRunnable implements Runnable {
				public String javascript = "";

				@Override
				public void run() {
					 // A javascript: URL runs the code in the currently loaded page.
					 webView.loadUrl("javascript: eval(\"" + javascript + "\")");
				}
				
				/**
				 * @param javascript the javascript to set
				 */
				public void setJavascript(String javascript) {
					this.javascript = javascript;
				}
			}
			
			JavascriptRunnable runnable = new JavascriptRunnable();
			runnable.setJavascript(result);
			
			// Posting runs the load on the WebView's UI thread, which is required when this is
			// reached from the JavaScript bridge thread.
			webView.post(runnable);

		}
	}
	
	/**
	 * Called from the page through WebAppInterface.htmlready. It delivers any pending push,
	 * replaces all push listeners with one bound to this activity, and only then makes the WebView
	 * visible.
	 */
	public void htmlready() {
		handlePush();
		// Clearing the listeners first leaves exactly one listener after each call, even if
		// htmlready runs again.
		IntentReceiver.emptyCurrentListeners();
		IntentReceiver.addIntentReceiverListener(new IntentReceiver.IntentReceiverListener() {

			@Override
			public void onPushReceived() {
				handlePush();
			}
			
		});
		
		webView.setVisibility(View.VISIBLE);
	}
	
	public void handlePush() {
		//Handle a pending push notification
		if(IntentReceiver.hasNotification(this)) {
			int pushSchool = IntentReceiver.getPushSchool(this);
			WelvirexStorageManager storageManager = new WelvirexStorageManager(this);
			DBSchool tryschool = storageManager.getSchoolWithId(pushSchool);
			
			if(tryschool != null) {
				if(tryschool.getSchoolid() == schoolid) {
					WelvirexPushNotification pushNotification = IntentReceiver.pullNotification(this);
					JSONObject attr = new JSONObject();
					try {
						attr.put("sid", pushNotification.sid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					webAppInterface.fireJavaScriptEvent("alertreceived", attr);
					IntentReceiver.emptyCurrentPushMessages();
				} else {
					finish();
				}
				 
			} else {
				//If we do not have a school for this push notification, nothing we can do about it.
				//Let's just remove it.
				IntentReceiver.pullNotification(this);
			}
		}
	}

	public void refreshApp() {
		// Reloads the current page; with LOAD_NO_CACHE this refetches it from the network.
		this.webView.reload();

	}
}
