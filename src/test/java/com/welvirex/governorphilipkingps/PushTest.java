/*
 * Sends push broadcasts from the application context and checks where each notice goes. The
 * outcome depends on the school named in the notice's extras and the school on screen.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.urbanairship.push.BaseIntentReceiver;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.push.IntentReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Push notifications, broadcast by the push stand-in to IntentReceiver. */
public class PushTest extends AppTest {

	/**
	 * The id extra comes back as sid in alertreceived, and school is the school id as text. Idling
	 * the main looper delivers the broadcast before the test goes on.
	 */
	private void push(String action, String sid, String school) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
				.putExtra("id", sid).putExtra("school", school).putExtra("alert", "New notice"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aPushForTheSchoolOnScreenReachesThePageAnotherStoredSchoolOpensAnUnknownOneIsDropped() throws Exception {
		launch();
		new WelvirexStorageManager(host.top()).addSchool(247, "Riverbend Grammar", "", "", false);
		// The page reports ready first; after the switch to 247, it reports ready again before
		// that notice is delivered.
		post("htmlready", "{}");

		push(BaseIntentReceiver.ACTION_PUSH_RECEIVED, "42", "1047");
		host.settle();
		assertEquals(42, event("alertreceived").getInt("sid"));
		assertFalse(IntentReceiver.hasNotification(host.top()));

		// School 999 is not stored, so the notice is dropped: nothing is kept and the screen stays
		// at 1047.
		push(BaseIntentReceiver.ACTION_PUSH_RECEIVED, "43", "999");
		host.settle();
		assertFalse(IntentReceiver.hasNotification(host.top()));
		assertEquals(1047, openSchool());

		// School 247 is stored but not on screen, so the top screen reopens at 247 with two
		// screens kept. The notice reaches the page only after it posts htmlready.
		push(BaseIntentReceiver.ACTION_PUSH_RECEIVED, "44", "247");
		host.settle();
		assertEquals(2, host.stack.size());
		assertEquals(247, openSchool());
		post("htmlready", "{}");
		assertEquals(44, event("alertreceived").getInt("sid"));
	}

	@Test
	public void anOpenedNotificationIsKeptAndTheAppOpensAtItsSchool() throws Exception {
		new WelvirexStorageManager(RuntimeEnvironment.getApplication()).addSchool(247, "Riverbend Grammar", "", "", false);
		// The notice is opened before any launch and is kept until the page of the web app screen
		// is ready.
		push(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED, "45", "247");
		assertTrue(IntentReceiver.hasNotification(RuntimeEnvironment.getApplication()));

		launch();
		assertEquals(247, openSchool());
		post("htmlready", "{}");
		assertEquals(45, event("alertreceived").getInt("sid"));
	}
}
