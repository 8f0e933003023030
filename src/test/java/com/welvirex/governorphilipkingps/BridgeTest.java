/*
 * Checks the bridge the page calls through the "Android" JavaScript interface. A known request
 * name runs its action and replies with a Ti.App.fireEvent script, while malformed or unknown
 * requests have no visible effect. Requests posted from another thread still run, and showToast
 * shows its text directly.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.views.util.WebAppInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page -> native bridge. */
public class BridgeTest extends AppTest {

	/** Also the list of stored schools. */
	@Test
	public void aKnownRequestRunsItsActionAndItsEventDecodesBackToTheScript() throws Exception {
		// Stores a second school whose name holds a single quote, double quotes, a backslash and a
		// newline. These characters must survive escaping into the eval'd script.
		launch();
		String name = "O'Brien \"High\" \\ Campus\nNorth";
		new WelvirexStorageManager(host.top()).addSchool(7, name, "", "", false);

		post("getSchoolsList", "{}");

		JSONArray schools = event("getSchoolsList_return").getJSONArray("schools");
		assertEquals(2, schools.length());
		// School 1047, stored on first launch, comes first as the default, and the added school
		// follows it.
		assertEquals(1047, schools.getJSONObject(0).getInt("schoolid"));
		assertEquals(true, schools.getJSONObject(0).getBoolean("isdefault"));
		assertEquals(7, schools.getJSONObject(1).getInt("schoolid"));
		assertEquals(name, schools.getJSONObject(1).getString("schoolname"));
		assertEquals(false, schools.getJSONObject(1).getBoolean("isdefault"));
		// The script must be exactly the fireEvent call with the attributes as JSONObject prints
		// them, so nothing else runs around it.
		assertEquals("Ti.App.fireEvent('getSchoolsList_return', " + event("getSchoolsList_return") + ");", script());
	}

	@Test
	public void aBadParameterIsOnlyLoggedAndAnUnknownNameDoesNothing() {
		launch();
		String loaded = shadowOf(webView()).getLastLoadedUrl();

		// One post has truncated JSON for a known name, the other valid JSON for an unknown name.
		// Neither may show a dialog, load a script, open a screen or start an intent.
		post("alert", "{\"message\": ");
		post("nosuchrequest", "{\"message\": \"hi\"}");

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(loaded, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(2, host.stack.size());
		assertEquals(0, host.outside.size());
	}

	@Test
	public void twoRequestsInQuickSuccessionFromThePageEachRunWithTheirOwnParameters() throws Exception {
		launch();
		WebAppInterface bridge = (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
		// Both requests come from one thread other than the main thread, and each must keep its
		// own JSON. So the alert shows its message and the list still has one school.
		Thread page = new Thread(() -> {
			bridge.postRequest("alert", "{\"message\": \"Assembly at 9\"}");
			bridge.postRequest("getSchoolsList", "{}");
		});
		page.start();
		page.join();
		host.settle();
		assertEquals("Assembly at 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, event("getSchoolsList_return").getJSONArray("schools").length());
	}

	@Test
	public void showToastShowsTheText() {
		launch();
		((WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android")).showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
