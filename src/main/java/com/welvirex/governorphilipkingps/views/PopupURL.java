/*
 * Shows the address passed in EXTRA_URL in a full-screen WebView with JavaScript turned on. It
 * collects the title of every page the view reports as the activity's result, so the activity that
 * started it gets the list back in the "titles" extra when the popup finishes.
 */
package com.welvirex.governorphilipkingps.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class PopupURL extends Activity {

	public static final String EXTRA_URL = "au.com.welvirex.welvirex.URL";

	private ArrayList<String> titles = new ArrayList<String>();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Titles are kept in the order they arrive, including repeats and reloads.
				titles.add(title);
				handBackTitles();
			}
		});
		setContentView(webView);

		// Sets the result before any page loads, so closing at once still returns RESULT_OK with
		// an empty list.
		handBackTitles();
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	private void handBackTitles() {
		//whenever the popup closes, the titles of the pages shown go back to the web app
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("titles", titles));
	}

}
