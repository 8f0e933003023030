/*
 * Checks the web app screen: the URL it loads, and the load screen it shows until the page posts
 * htmlready. It also covers the failure path of the load screen download, which links stay in the
 * WebView, and how back is handled.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.urbanairship.UAirship;
import com.welvirex.governorphilipkingps.AsyncTasks.DownloadImageAsync;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The web app screen. */
public class WebAppViewTest extends AppTest {

	@Test
	public void loadsTheSchoolsWebAppBehindItsLoadScreenUntilHtmlReady() throws Exception {
		// A stored default with both load screen URLs on the test server, so launch opens school
		// 152 and shows a 9 by 16 bitmap.
		new WelvirexStorageManager(RuntimeEnvironment.getApplication()).addSchool(152, "Lakeview Primary",
				server.baseUrl() + "files/loadscreen_lan.png", server.baseUrl() + "files/loadscreen_port.png", true);
		launch();

		// The query carries schoolid, the push channel id as deviceid, and a positive swidth and
		// sheight.
		Uri url = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
		assertEquals("schoolapp.example", url.getHost());
		assertEquals("152", url.getQueryParameter("schoolid"));
		assertEquals(UAirship.shared().getPushManager().getChannelId(), url.getQueryParameter("deviceid"));
		assertTrue(Integer.parseInt(url.getQueryParameter("swidth")) > 0 && Integer.parseInt(url.getQueryParameter("sheight")) > 0);
		BitmapDrawable loadscreen = (BitmapDrawable) ((ImageView) host.top().findViewById(R.id.imageView2)).getDrawable();
		assertEquals(9, loadscreen.getBitmap().getWidth());
		assertEquals(16, loadscreen.getBitmap().getHeight());
		// The WebView stays invisible behind the load screen until the page posts htmlready.
		assertEquals(View.INVISIBLE, webView().getVisibility());

		post("htmlready", "{}");
		assertEquals(View.VISIBLE, webView().getVisibility());

		// refreshapp reloads the WebView once rather than loading a new URL.
		post("refreshapp", "{}");
		assertEquals(1, shadowOf(webView()).getReloadInvocations());
	}

	@Test
	public void aLoadScreenThatCannotBeFetchedIsAFailure() {
		launch();
		String[] outcome = {null};
		// A task fetching a file the server cannot serve must call onFail, not onSuccess.
		DownloadImageAsync task = new DownloadImageAsync();
		task.setOnImageDownloadedListener(new DownloadImageAsync.ImageDownloadedListener() {
			public void onSuccess(DownloadImageAsync sender, Bitmap image) {
				outcome[0] = "success";
			}

			public void onFail(DownloadImageAsync sender, Bitmap image) {
				outcome[0] = "fail";
			}
		});
		task.execute(server.baseUrl() + "files/missing.png");
		host.settle();
		assertEquals("fail", outcome[0]);
	}

	@Test
	public void linksOnTheAppsHostStayInTheWebViewOthersOpenABrowser() {
		launch();
		WebViewClient client = shadowOf(webView()).getWebViewClient();

		// false lets the WebView load the URL itself. true means the app handled it by starting an
		// ACTION_VIEW intent, which settle() moves into outside.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "https://schoolapp.example/webapp/news"));
		assertTrue(host.outside.isEmpty());
		assertTrue(client.shouldOverrideUrlLoading(webView(), "https://elsewhere.example/page"));
		host.settle();
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("https://elsewhere.example/page", host.outside.get(0).getDataString());
	}

	@Test
	public void backGoesBackInThePageWhenItCanElseClosesTheApp() throws Exception {
		launch();
		// With cangoback true, back is sent to the page as backbuttonpressed with no attributes,
		// and both screens stay.
		post("cangoback_changed", "{\"newval\": true}");
		host.top().onBackPressed();
		host.settle();
		assertEquals(0, event("backbuttonpressed").length());
		assertEquals(2, host.stack.size());

		post("cangoback_changed", "{\"newval\": false}");
		// With cangoback false, back finishes the app's screens and Host pops each one, leaving
		// the stack empty.
		host.top().onBackPressed();
		host.settle();
		assertTrue(host.stack.isEmpty());
	}
}
