/*
 * Checks the broadcast receiver's actions: start, stop and pause control the service, the two
 * save-location actions store extra values with a location, and boot starts a service only with
 * autostart on. Services come up as TrackerTestSupport creates them, from the started-service
 * intent the app sends.
 */
package de.braranex.wiatrack.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melrevo.evogps.service.EVOGPSMobileTrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.StubServer;
import de.braranex.wiatrack.TrackerTestSupport;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.traccar.protocol.TraccarProtocol;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends TrackerTestSupport {
	static final long T = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

	private BackgroundService startByBroadcast() throws Exception {
		// ACTION_START goes through the app's receiver, and the intent it leads to must name
		// EVOGPSMobileTrackerService.
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_START));
		Intent intent = awaitStartedService();
		assertEquals(EVOGPSMobileTrackerService.class.getName(), intent.getComponent().getClassName());
		return createService(EVOGPSMobileTrackerService.class, intent);
	}

	@Test
	public void startStopAndPauseBroadcastsControlTracking() throws Exception {
		pointAtThisMachine(StubServer.freePort());
		BackgroundService service = startByBroadcast();
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_STOP));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Destroying the stopped service first lets the second start begin with no service
		// running.
		destroyServices();

		service = startByBroadcast();
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_PAUSE));
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app().getString(R.string.wiatrack_service_paused),
				shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
	}

	@Test
	public void saveLocationSavesTheNextFixWithTheExtrasWhileTheServiceRuns() throws Exception {
		server = new StubServer(StubServer.freePort());
		pointAtThisMachine(server.port);
		// A save requested before tracking starts stores nothing: the location that follows leaves
		// the unsent queue empty.
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_SAVE_LOCATION).putExtra("driver", "Anna"));
		simulate(fix(T, 52.5, 13.4));
		assertNull(app().getDbHelper().getFirstUnsentLocation());

		startTracking();
		String id = app().getPreferences().getString("Id", "");
		server.next("login id=" + id);
		simulate(fix(T, 52.5, 13.4));
		server.next("position id=" + id + " time=2023-11-14 22:13:20.000");
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_SAVE_LOCATION).putExtra("driver", "Anna"));
		// Too close to the last fix for the tracking filter: only the requested save takes it.
		simulate(fix(T + 1000, 52.5, 13.4));
		server.next("position id=" + id + " time=2023-11-14 22:13:21.000 lat=52.5 lon=13.4");
		// The trace holds the location at T and the saved one at T + 1 s with its extra, and the
		// last Traccar message carries the time 20231114221321000.
		String[] lines = trace().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[1], lines[1].startsWith((T + 1000) + ";") && lines[1].contains("driver:3:Anna"));
		String last = ((TraccarProtocol) app().getProtocol()).getLastLocationMessage();
		assertTrue(last, last.startsWith("$TRCCR,20231114221321000,A,52.5,13.4,"));
	}

	@Test
	public void saveLocationImmediatelySavesTheRecentLocationNowWithParametersAndExtras() throws Exception {
		pointAtThisMachine(StubServer.freePort());
		// UseReasonParameter makes the saved line carry the reason parameter as well.
		app().getPreferences().edit().putBoolean("UseReasonParameter", true).commit();
		startTracking();
		simulate(fix(T, 52.5, 13.4));
		long before = System.currentTimeMillis();
		// The save happens without waiting for a new location: the line takes the current time, at
		// or after before, with the coordinates of the location at T, and the null extra is
		// written as the text null.
		broadcast(new Intent(WiatrackBroadcastReceiver.ACTION_SAVE_LOCATION_IMMEDIATELY).putExtra("event", "door open").putExtra("note", (String) null));
		String[] lines = trace().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[1], Long.parseLong(lines[1].split(";")[0]) >= before && lines[1].contains(";52.5;13.4;")
				&& lines[1].contains("event:3:door open") && lines[1].contains("note:3:null") && lines[1].contains("REASON:1:-1"));
	}

	@Test
	public void bootStartsTheNamedServiceOnlyWithAutostartOn() throws Exception {
		// With Autostart off, boot starts nothing; once it is on, the started service is
		// TraccarBackgroundService.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedService());
		app().getPreferences().edit().putBoolean("Autostart", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(TraccarBackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
