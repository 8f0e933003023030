/*
 * Covers the school requests from the page and the two picker screens. removeschool and
 * selectschool act on stored schools through WelvirexStorageManager and on the server's device
 * registrations. addschool opens SchoolPicker, whose search box lists matching schools, and its
 * top bar leads to MapPicker, whose markers are schools near a location. Choosing a school in
 * either picker makes it the default and shows the web app screen at it.
 */
package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.urbanairship.UAirship;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.views.MapPicker;
import com.welvirex.governorphilipkingps.views.SchoolPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Switch to, remove, and add a school by search or on the map. */
public class SchoolsTest extends AppTest {

	@Test
	public void removeUnregistersAndDeletesASchoolButNeverTheDefault() {
		launch();
		String device = UAirship.shared().getPushManager().getChannelId();
		WelvirexStorageManager storage = new WelvirexStorageManager(host.top());
		// School 247 becomes the default so that 1047 may be removed, and launch has registered
		// this device for 1047.
		storage.setDefaultSchool(storage.addSchool(247, "Riverbend Grammar", "", "", false));
		assertTrue(server.devicesOf(1047).contains(device));

		// Removing 1047 unregisters the device on the server and deletes the stored row.
		post("removeschool", "{\"schoolid\": 1047}");
		assertFalse(server.devicesOf(1047).contains(device));
		assertNull(storage.getSchoolWithId(1047));

		// School 247 is the default, so the remove request leaves it stored.
		post("removeschool", "{\"schoolid\": 247}");
		assertNotNull(storage.getSchoolWithId(247));
	}

	@Test
	public void selectSchoolReopensTheAppWithItAndAnUnknownIdChangesNothing() {
		launch();
		WelvirexStorageManager storage = new WelvirexStorageManager(host.top());
		storage.addSchool(247, "Riverbend Grammar", "", "", false);

		// An unknown id opens no screen and leaves the default at 1047.
		post("selectschool", "{\"schoolid\": 999}");
		assertEquals(2, host.stack.size());
		assertEquals(1047, storage.getdefaultSchool().getSchoolid());

		post("selectschool", "{\"schoolid\": 247}");
		// The top screen is now at 247 while the count stays at two, so the old web app screen was
		// replaced rather than stacked.
		assertEquals(2, host.stack.size());
		assertEquals(247, openSchool());
		assertEquals(247, storage.getdefaultSchool().getSchoolid());
	}

	/**
	 * Builds each row through the adapter and reads its title view, giving the names in list
	 * order.
	 */
	private List<String> listed(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.schoolitem_txtTitle)).getText().toString());
		}
		return names;
	}

	@Test
	public void searchListsTheAnswersAndTheTappedSchoolOpensAsTheDefault() {
		launch();
		post("addschool", "{}");
		SchoolPicker picker = (SchoolPicker) host.top();
		EditText search = picker.findViewById(R.id.txtSearch);
		ListView list = picker.findViewById(R.id.schoolsListView);

		// Search ignores case: "PRIMARY" lists both Primary schools in this order, while the two
		// letters "pr" list nothing.
		search.setText("PRIMARY");
		host.settle();
		assertEquals(Arrays.asList("Lakeview Primary", "Cottesloe Coast Primary"), listed(list));
		search.setText("pr");
		host.settle();
		assertEquals(0, listed(list).size());

		// A search with no matches must clear the earlier river results and leave the list empty.
		search.setText("river");
		host.settle();
		search.setText("no such school");
		host.settle();
		assertEquals(0, list.getCount());

		search.setText("river");
		host.settle();
		// Tapping row 0 of the river results opens Riverbend Grammar (247) as the default, still
		// with two screens.
		list.performItemClick(null, 0, 0);
		host.settle();
		assertEquals(2, host.stack.size());
		assertEquals(247, openSchool());
		assertEquals(247, new WelvirexStorageManager(picker).getdefaultSchool().getSchoolid());
	}

	/**
	 * Child 0 of linLayoutTop opens MapPicker from SchoolPicker, and the map is read from its
	 * SupportMapFragment.
	 */
	private GoogleMap openMap() {
		launch();
		post("addschool", "{}");
		((LinearLayout) host.top().findViewById(R.id.linLayoutTop)).getChildAt(0).performClick();
		host.settle();
		return ((SupportMapFragment) ((MapPicker) host.top()).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	@Test
	public void mapMarksTheSchoolsAroundTheDefaultPointAndATapOpensOne() {
		GoogleMap map = openMap();
		// With no known location, the markers are four schools around a default point, in this
		// order.
		assertEquals(Arrays.asList("Lakeview Primary", "Riverbend Grammar", "Governor Philip King Public School",
				"Mountain Springs Demo"), titles(map));

		Activity mapPicker = host.top();
		// The info window of marker 3, Mountain Springs Demo, sets RESULT_OK before settle() pops
		// MapPicker. The web app screen then opens at school 5, which also becomes the default.
		map.clickInfoWindow(map.getMarkers().get(3));
		assertEquals(Activity.RESULT_OK, shadowOf(mapPicker).getResultCode());
		host.settle();
		assertEquals(2, host.stack.size());
		assertEquals(5, openSchool());
		assertEquals(5, new WelvirexStorageManager(mapPicker).getdefaultSchool().getSchoolid());
	}

	@Test
	public void mapAsksForTheSchoolsAroundTheLastKnownLocation() {
		// A last known network location near Perth narrows the markers to the one school near it.
		Location perth = new Location(LocationManager.NETWORK_PROVIDER);
		perth.setLatitude(-31.95);
		perth.setLongitude(115.86);
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, perth);

		assertEquals(Arrays.asList("Cottesloe Coast Primary"), titles(openMap()));
	}
}
