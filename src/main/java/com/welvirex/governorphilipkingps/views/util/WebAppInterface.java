/*
 * Bridge between the page and WelvirexWebAppView, exposed to script as "Android". Its two
 * @JavascriptInterface methods show toasts and run named native actions with JSON parameters on
 * the UI thread. Its other methods are called from Java, route to the activity, and send events
 * back as Ti.App.fireEvent calls.
 */
package com.welvirex.governorphilipkingps.views.util;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.welvirex.governorphilipkingps.actions.Action;
import com.welvirex.governorphilipkingps.actions.NativeAction;
import com.welvirex.governorphilipkingps.views.WelvirexWebAppView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebAppInterface {
	WelvirexWebAppView mContext;
	
	/**
	 * The activity reads this as the email recipient for the request-code-1 photo share.
	 */
	public String schoolemailaddress;

	/** Instantiate the interface and set the context */
	public WebAppInterface(WelvirexWebAppView c) {
		mContext = c;
	}

	/** Show a toast from the web page */
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void postRequest(String requestName, String jsonParam) {

		System.out.println("Request: " + requestName);
		System.out.println("JSON Param: " + jsonParam);

		// An unknown request name gives null, so no action runs, but the webappDidLoad check below
		// still applies.
		final Action theAction = Action.fromString(requestName);

		if(theAction != null) {
			try {
				JSONTokener jsonParser = new JSONTokener(jsonParam);
				final JSONObject params = new JSONObject(jsonParser);
				
				// Bridge calls arrive on a WebView background thread, so the native action is
				// posted to the UI thread.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						//Perform Native Action
						final NativeAction nativeAction = new NativeAction(mContext, WebAppInterface.this);
						nativeAction.performAction(theAction, params);
				    }
				});
				
			} catch (JSONException e) { 
				//Invalid params are only logged
				System.out.println("Could not convert params. JSON Exception: " + e.getMessage());
			} 
		}

		if(requestName.equals("webappDidLoad")) {
			System.out.println("webappDidLoad");
		}

	}
	
	public void fireJavaScriptEvent(String eventName, JSONObject attr) {
		String javascript = "";
		// For event "popupurlclosed" with {"urltitles":["A"]} this builds
		// Ti.App.fireEvent('popupurlclosed', {"urltitles":["A"]}); the event name is placed in
		// single quotes without escaping.
		javascript += "Ti.App.fireEvent('" + eventName + "', " + attr.toString() + ");";
		System.out.println(javascript);
		mContext.executeJavascript(javascript);
	}

	public void canGoBackChanged(boolean canGoBack) {
		mContext.setCanGoBack(canGoBack);
	}

	public void htmlready() {
		mContext.htmlready();
		
	}

	public void refreshApp() {
		mContext.refreshApp();

	}

}
