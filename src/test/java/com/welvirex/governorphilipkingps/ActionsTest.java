/*
 * Drives the web app screen through the page bridge and checks what each request does natively.
 * Each test calls launch() to reach WelvirexWebAppView. Then post() hands a request name and its
 * JSON to the "Android" JavaScript interface and settles the app. Intents aimed at other apps land
 * in host.outside in the order they start, so the assertions index that list by the order of the
 * posts. Screens of the app itself are pushed onto host.stack and can be driven directly. Replies
 * to the page are read with event(), which parses the last Ti.App.fireEvent script.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.welvirex.governorphilipkingps.views.PopupURL;
import com.welvirex.governorphilipkingps.views.SignaturePanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of the native side. */
public class ActionsTest extends AppTest {

	/**
	 * Eight posts that are each expected to start exactly one outside intent, so outside.get(i)
	 * lines up with the i-th post. The first six are ACTION_VIEW intents with a data URI, and the
	 * last two are ACTION_SEND intents with extras.
	 */
	@Test
	public void linksMapFacebookContactAndShareStartTheirIntents() {
		launch();
		post("openURL", "{\"url\": \"https://news.example/a\"}");
		post("openhtmlpage", "{\"link\": \"https://news.example/b\"}");
		// The map reference goes into the query unencoded, as the space in the expected maps URL
		// shows.
		post("openMAP", "{\"mapref\": \"Edensor Park\"}");
		post("likefacebook", "{}");
		post("callschool", "{\"number\": \"0298221234\"}");
		post("sendSMS", "{\"number\": \"0411222333\", \"msg\": \"Running late\"}");
		post("emailschool", "{\"email\": \"office@school.example\"}");
		post("shareapp", "{\"defaultsharesubject\": \"Our app\", \"defaultsharemessage\": \"Get it\"}");

		assertEquals(8, host.outside.size());
		assertEquals("https://news.example/a", host.outside.get(0).getDataString());
		assertEquals("https://news.example/b", host.outside.get(1).getDataString());
		assertEquals("http://maps.google.com/maps?q=Edensor Park", host.outside.get(2).getDataString());
		// Only the prefix is checked, so any path after the host passes.
		assertTrue(host.outside.get(3).getDataString().startsWith("http://www.facebook.com/"));
		// Indices 0 to 5 cover URL, page, map, Facebook, phone and SMS, while email and share
		// follow as ACTION_SEND.
		for (int i = 0; i < 6; i++) {
			assertEquals(Intent.ACTION_VIEW, host.outside.get(i).getAction());
		}
		assertEquals("tel:0298221234", host.outside.get(4).getDataString());
		assertEquals("sms:0411222333", host.outside.get(5).getDataString());
		// The message travels in the sms_body extra, not in the sms: URI, which holds only the
		// number.
		assertEquals("Running late", host.outside.get(5).getStringExtra("sms_body"));
		assertEquals(Intent.ACTION_SEND, host.outside.get(6).getAction());
		assertArrayEquals(new String[] {"office@school.example"}, host.outside.get(6).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Intent.ACTION_SEND, host.outside.get(7).getAction());
		assertEquals("Our app", host.outside.get(7).getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Get it", host.outside.get(7).getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The first post gives day, short month, comma, year and time, and its dates are expected to
	 * parse. The second has a free-text start that cannot be parsed, so only one intent is
	 * expected in all.
	 */
	@Test
	public void addToCalendarParsesTheDatesAndAnUnparsableDateStartsNothing() {
		launch();
		post("addtocalendar", "{\"fulldate\": \"05 Mar, 2027 09:30:00\", \"finishdate\": \"05 Mar, 2027 11:00:00\", \"name\": \"Assembly\", \"allday\": true}");
		// An unparsable start must start nothing rather than an event with a wrong time.
		post("addtocalendar", "{\"fulldate\": \"next Tuesday\", \"finishdate\": \"05 Mar, 2027 11:00:00\", \"name\": \"Assembly\"}");

		assertEquals(1, host.outside.size());
		Intent event = host.outside.get(0);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// GregorianCalendar uses the default time zone, so the extra is expected in local time:
		// "05 Mar, 2027 09:30:00" maps to March 5, 2027 at 9:30.
		assertEquals(new GregorianCalendar(2027, Calendar.MARCH, 5, 9, 30).getTimeInMillis(), event.getLongExtra("beginTime", 0));
		assertEquals(new GregorianCalendar(2027, Calendar.MARCH, 5, 11, 0).getTimeInMillis(), event.getLongExtra("endTime", 0));
		assertTrue(event.getBooleanExtra("allDay", false));
		assertEquals("Assembly", event.getStringExtra("title"));
	}

	/**
	 * The PDF is fetched from the test server into the cache dir and handed to a viewer as a
	 * content URI of the document provider.
	 */
	@Test
	public void aDocumentIsDownloadedAndServedToTheViewerFromTheCacheDirOnly() throws Exception {
		launch();
		post("opendocument", "{\"pdf\": \"" + server.baseUrl() + "files/newsletter.pdf\", \"filename\": \"School newsletter.pdf\"}");

		// The progress dialog shown during the download must be dismissed once settle() returns.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		Intent view = host.outside.get(0);
		// The filename becomes the last path segment, percent-encoded, so "School newsletter.pdf"
		// gives School%20newsletter.pdf.
		assertEquals("content://com.welvirex.governorphilipkingps.documentprovider/School%20newsletter.pdf", view.getDataString());
		assertEquals("application/pdf", host.top().getContentResolver().getType(view.getData()));
		try (InputStream in = host.top().getContentResolver().openInputStream(view.getData())) {
			// Bytes read back through the provider must equal the server's source file byte for
			// byte.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/newsletter.pdf")), in.readAllBytes());
		}
		// A URI whose encoded segment climbs out of the cache dir must fail with
		// FileNotFoundException instead of opening the database file.
		try {
			host.top().getContentResolver().openInputStream(Uri.parse("content://com.welvirex.governorphilipkingps.documentprovider/..%2Fdatabases%2FWelvirex"));
			fail("a file outside the cache dir was served");
		} catch (FileNotFoundException expected) {
		}

		// A filename containing ../ must end in the failure toast and leave no file in the cache
		// dir's parent.
		post("opendocument", "{\"pdf\": \"" + server.baseUrl() + "files/newsletter.pdf\", \"filename\": \"../newsletter.pdf\"}");
		assertEquals("Failed to download File.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(host.top().getCacheDir().getParentFile(), "newsletter.pdf").exists());
		// A URL the server cannot serve also fails, giving two toasts in all, while outside still
		// holds only the first viewer intent.
		post("opendocument", "{\"pdf\": \"" + server.baseUrl() + "files/missing.pdf\", \"filename\": \"missing.pdf\"}");
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1, host.outside.size());
	}

	/**
	 * Sends one stroke of four touch events 30 ms apart, down, two moves and up, so the pad
	 * records a drawn line and isEmpty() turns false.
	 */
	private void stroke(SignaturePad pad) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 80, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 140, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 90, 0));
	}

	/**
	 * The panel opens as a screen of the app on top of the web app screen, so host.top() is the
	 * SignaturePanel.
	 */
	@Test
	public void signatureIsClearedOrSavedAsAJpegForThePage() throws Exception {
		launch();
		post("signaturepanel", "{}");
		SignaturePanel panel = (SignaturePanel) host.top();
		SignaturePad pad = panel.findViewById(R.id.signature_pad);
		// The button row is the second child of the pad's parent. The test relies on its child 0
		// clearing the pad and its child 1 saving it.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) pad.getParent()).getChildAt(1);

		stroke(pad);
		assertFalse(pad.isEmpty());
		buttons.getChildAt(0).performClick();
		assertTrue(pad.isEmpty());

		stroke(pad);
		// Saving finishes the panel; settle() lets Host pop it, and the web app screen then fires
		// signaturepanel_closed with the image Base64-encoded.
		buttons.getChildAt(1).performClick();
		host.settle();
		byte[] jpeg = Base64.decode(event("signaturepanel_closed").getString("image"), Base64.DEFAULT);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the saved image must be a JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(800, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// Back on a second panel closes it without a save, and the stack returns to the two
		// screens present after launch().
		post("signaturepanel", "{}");
		host.top().onBackPressed();
		host.settle();
		assertEquals(2, host.stack.size());
	}

	/**
	 * PopupURL holds a WebView as the first child of its content view. Titles it receives are
	 * collected and handed back in arrival order when it closes.
	 */
	@Test
	public void popupShowsTheUrlAndHandsBackTheTitlesOfItsPages() throws Exception {
		launch();
		post("popupurl", "{\"url\": \"https://schoolapp.example/forms\"}");
		PopupURL popup = (PopupURL) host.top();
		WebView page = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://schoolapp.example/forms", shadowOf(page).getLastLoadedUrl());
		// Titles are fed through the shadow's WebChromeClient as if two pages had loaded one after
		// the other.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Forms");
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Excursion note");

		// Back closes the popup, and its result reaches the web app screen, which fires
		// popupurlclosed with the titles as a JSON array.
		popup.onBackPressed();
		host.settle();
		JSONArray titles = event("popupurlclosed").getJSONArray("urltitles");
		assertEquals("[\"Forms\",\"Excursion note\"]", titles.toString());
	}

	/**
	 * Without the camera feature and an activity for ACTION_IMAGE_CAPTURE, the first post must
	 * start nothing.
	 */
	@Test
	public void sendPhotoTakesAPictureWithACameraAndSendsItToTheAddress() throws Exception {
		launch();
		post("sendphoto", "{\"email\": \"office@school.example\"}");
		assertTrue(host.outside.isEmpty());

		PackageManager pm = host.top().getPackageManager();
		// Registers a camera: the system feature plus an activity with a DEFAULT-category filter
		// for image capture, so the capture intent resolves on the second post.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(pm).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(camera, capture);
		post("sendphoto", "{\"email\": \"office@school.example\"}");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(0).getAction());

		// Returns a result to the top screen with request code 1 and a 40x30 bitmap in the data
		// extra.
		shadowOf(host.top()).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		host.settle();
		Intent send = host.outside.get(1);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"office@school.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The photo is written to a file whose path travels in EXTRA_STREAM, and decoding that
		// file gives back the 40-pixel width.
		Bitmap photo = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(40, photo.getWidth());
	}

	/**
	 * The alert request shows a dialog carrying the message exactly as posted.
	 */
	@Test
	public void alertShowsTheMessage() {
		launch();
		post("alert", "{\"message\": \"School closes at 1pm\"}");
		assertEquals("School closes at 1pm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
