/*
 * Feeds locations straight into the app's location listener and records each one it passes on, to
 * check which filter rule lets a location through, which reason it records, and how settings
 * rename or drop the reason parameter. setUp turns the reason parameter on so every passed
 * location carries one.
 */
package de.braranex.wiatrack.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;

@RunWith(RobolectricTestRunner.class)
public class WiatrackLocationListenerTest {
	static final long T = 1_700_000_000_000L;
	private WiatrackApplication app;
	private WiatrackLocationListener listener;
	private final List<WiaTrackerLocation> passed = new ArrayList<>();

	@Before
	public void setUp() {
		app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		app.getPreferences().edit().putBoolean("UseReasonParameter", true).commit();
		listener = app.getLocationListener();
		listener.addOnLocationFilteredListener(passed::add);
	}

	private static Location fix(long time, double latitude, float bearing, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Feeds the fix and returns the reason it passed with, or null when it was dropped. */
	private String reasonOf(Location location) {
		int before = passed.size();
		listener.onLocationChanged(location);
		// get(before) is the first location passed by this call; its REASON value is text, so the
		// tests compare it with the constant's string form.
		return passed.size() == before ? null : passed.get(before).getParameters().get("REASON").getValue();
	}

	@Test
	public void eachRulePassesAFixWithItsReasonSinceTheLastFixThatPassed() {
		Bundle extras = new Bundle();
		extras.putInt("satellites", 9);
		Location first = fix(T, 52.5, 350, 5);
		first.setExtras(extras);
		// As the first location it passes with REASON_POWER_ON and takes its satellite count from
		// the satellites extra.
		assertEquals("" + LocationParameter.REASON_POWER_ON, reasonOf(first));
		assertEquals(9, passed.get(0).getNumberOfSatellites());
		// 4 s, about 11 m (0.0001 degree of latitude) and a 5 degree turn since the location at T
		// stay under the default thresholds.
		assertNull(reasonOf(fix(T + 4000, 52.5001, 355, 5)));
		// 5 s after the last passed location, the interval timer lets one through at the same
		// place.
		assertEquals("" + LocationParameter.REASON_INTERVAL_TIMER, reasonOf(fix(T + 5000, 52.5, 355, 5)));
		// 0.0004 degree of latitude, about 44 m, passes by distance only one second after the last
		// passed location.
		assertEquals("" + LocationParameter.REASON_DISTANCE, reasonOf(fix(T + 6000, 52.5004, 355, 5)));
		// 355 degrees to 8 degrees is a turn of 13 across north.
		assertEquals("" + LocationParameter.REASON_DIRECTION_CHANGED, reasonOf(fix(T + 7000, 52.5004, 8, 5)));
		// That second passed location had no extras, so its count is 0.
		assertEquals(0, passed.get(1).getNumberOfSatellites());

		app.getPreferences().edit().putString("MeasureEverySeconds", "60").putString("MeasureEveryMeters", "500").putString("MeasureEveryDegrees", "90").commit();
		// With 60 s, 500 m and 90 degrees, the 23 s, about 290 m and 52 degree turn since the
		// location at T + 7 s all fall short.
		assertNull(reasonOf(fix(T + 30_000, 52.5030, 60, 5)));
	}

	@Test
	public void inaccurateAndMockFixesAreDroppedUnlessAllowed() {
		// Accuracy 36 is dropped while FilterLocations is on; with it off the same location is the
		// first to pass, so it gets REASON_POWER_ON.
		assertNull(reasonOf(fix(T, 52.5, 0, 36)));
		app.getPreferences().edit().putBoolean("FilterLocations", false).commit();
		assertEquals("" + LocationParameter.REASON_POWER_ON, reasonOf(fix(T, 52.5, 0, 36)));

		Location mock = fix(T + 10_000, 52.5, 0, 5);
		mock.setMock(true);
		assertNull(reasonOf(mock));
		app.setUseMockLocations(true);
		// 10 s after that, the mock location passes by the interval timer once mock locations are
		// allowed.
		assertEquals("" + LocationParameter.REASON_INTERVAL_TIMER, reasonOf(mock));
	}

	@Test
	public void reasonParameterIsNamedByTheSettingsAndLeftOutWhenOff() {
		Location location = fix(T, 52.5, 0, 5);
		app.getPreferences().edit().putString("ReasonParameterName", "WHY").commit();
		// The reason is stored as an int under the configured name, here REASON_NOREASON.
		LocationParameter reason = listener.getCurrentParameters(location, location).get("WHY");
		assertEquals(LocationParameter.TYPE_INT, reason.getType());
		assertEquals("" + LocationParameter.REASON_NOREASON, reason.getValue());
		app.getPreferences().edit().putBoolean("UseReasonParameter", false).commit();
		assertNull(listener.getCurrentParameters(location, null));
	}
}
