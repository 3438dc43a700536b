/*
 * Checks the location table: the oldest unsent row comes back first with its fields and
 * parameters, rows are marked sent by time, deleting sent rows returns their count, and parameter
 * text survives storage.
 */
package de.braranex.wiatrack.wialon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private static WiaTrackerLocation location(long time, boolean sent) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(time);
		// Latitude is the time in seconds, so each row's coordinate shows which insert it came
		// from; 7 is the satellite count read back later.
		fix.setLatitude(time / 1000.0);
		WiaTrackerLocation location = new WiaTrackerLocation(fix, (byte) 7);
		location.addParameter(new LocationParameter("NOTE", LocationParameter.TYPE_STRING, "t" + time));
		location.setSent(sent);
		return location;
	}

	@Test
	public void unsentLocationsComeOldestFirstAndSentOnesAreDeleted() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insertLocation(location(3000, false));
		db.insertLocation(location(1000, true));
		db.insertLocation(location(2000, false));

		// The sent row at 1000 is skipped, and 2000 comes before 3000, which was inserted earlier,
		// so order is by time, not by insertion.
		WiaTrackerLocation first = db.getFirstUnsentLocation();
		assertEquals(2000, first.getTime());
		assertEquals(2.0, first.getLatitude(), 0);
		assertEquals(7, first.getNumberOfSatellites());
		assertEquals("t2000", first.getParameters().get("NOTE").getValue());

		// Rows are marked sent by their time; the delete then removes 1000 and 2000 and returns
		// that count.
		db.markLocationAsSent(2000);
		assertEquals(3000, db.getFirstUnsentLocation().getTime());
		assertEquals(2, db.deleteAllSentLocations());
		db.markLocationAsSent(3000);
		assertNull(db.getFirstUnsentLocation());
		assertEquals(1, db.deleteAllSentLocations());
	}

	@Test
	public void parameterValuesKeepTheirCommasAndColons() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		WiaTrackerLocation location = location(1000, false);
		location.addParameter(new LocationParameter("PLACE", LocationParameter.TYPE_STRING, "Main St, 5: back"));
		db.insertLocation(location);
		// A value with a comma and a colon comes back whole.
		assertEquals("Main St, 5: back", db.getFirstUnsentLocation().getParameters().get("PLACE").getValue());
	}
}
