/*
 * Checks the first and a later launch. With no stored school, the app stores school 1047 as the
 * default, opens the web app screen at it and registers the push channel with the server for it.
 * With a stored default, it opens that school instead, registers for it and adds no other.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.urbanairship.UAirship;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.views.WelvirexWebAppView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Launch. */
public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchStoresTheStandaloneSchoolRegistersAndOpensIt() {
		WelvirexWebAppView web = launch();

		DBSchool school = new WelvirexStorageManager(web).getdefaultSchool();
		assertEquals(1047, school.getSchoolid());
		assertEquals("Governor Philip King Public School", school.getSchoolname());
		assertEquals("https://schoolapp.example/loadscreens/1047_port.png", school.getLoadscreenurl_portrait());
		assertEquals(1047, openSchool());
		assertTrue(server.devicesOf(1047).contains(UAirship.shared().getPushManager().getChannelId()));
	}

	@Test
	public void laterLaunchReusesTheStoredDefault() {
		// The school is stored before launch, so the app finds a default and must not add 1047
		// beside it.
		new WelvirexStorageManager(RuntimeEnvironment.getApplication()).addSchool(247, "Riverbend Grammar", "", "", true);

		WelvirexWebAppView web = launch();

		assertEquals(247, openSchool());
		assertEquals(1, new WelvirexStorageManager(web).getSchools().length);
		assertTrue(server.devicesOf(247).contains(UAirship.shared().getPushManager().getChannelId()));
	}
}
