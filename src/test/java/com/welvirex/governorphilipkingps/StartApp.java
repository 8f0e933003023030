package com.welvirex.governorphilipkingps;

import android.app.Activity;

import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.views.WelvirexWebAppView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test; surefire runs it only when asked: mvn -B test -Dtest=StartApp):
 * the school's server stand-in is started and the API setting pointed at it, then MainLoadscreen is
 * launched in Robolectric, its host, and each screen it opens is printed.
 */
public class StartApp extends AppTest {

	/**
	 * Prints the screen stack bottom to top, then the open school, the URL loaded and the devices
	 * registered for it.
	 */
	@Test
	public void start() {
		WelvirexWebAppView web = launch();
		for (ActivityController<? extends Activity> screen : host.stack) {
			System.out.println("== screen: " + screen.get().getClass().getSimpleName());
		}
		int schoolid = openSchool();
		DBSchool school = new WelvirexStorageManager(web).getSchoolWithId(schoolid);
		// A school id that is not stored gives null here and the print fails.
		System.out.println("== school: " + schoolid + " " + school.getSchoolname() + (school.getIsdefault() ? " (default)" : ""));
		System.out.println("== web view loads: " + shadowOf(webView()).getLastLoadedUrl());
		System.out.println("== school server: devices registered for " + schoolid + ": " + server.devicesOf(schoolid));
	}
}
