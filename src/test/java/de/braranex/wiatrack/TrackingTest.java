/*
 * Runs the app under Robolectric and checks tracking from its screens: starting and stopping the
 * service, writing locations to the trace file and database, sending them to a local server until
 * each is acknowledged, pausing with a notification, and the options and messages screens.
 * TrackerTestSupport clears the protocol before each test and, after it, destroys created services
 * and stops any server.
 */
package de.braranex.wiatrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.melrevo.evogps.service.EVOGPSMobileTrackerService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import de.braranex.wiatrack.activity.HelpActivity;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.traccar.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import de.braranex.wiatrack.wialon.activity.MessagesActivity;
import de.braranex.wiatrack.wialon.db.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends TrackerTestSupport {
	static final long T = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

	@Test
	public void trackingScreenRecordsFixesAndSendsThemUntilEachIsAcknowledged() throws Exception {
		server = new StubServer(StubServer.freePort());
		pointAtThisMachine(server.port);
		String id = app().getPreferences().getString("Id", "");
		Activity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		// The click only asks the app to start; awaitStartedService polls for the resulting intent
		// and createService builds the service from it, since the test host does not create it on
		// its own.
		screen.findViewById(R.id.start_stop_button).performClick();
		Intent intent = awaitStartedService();
		assertEquals(EVOGPSMobileTrackerService.class.getName(), intent.getComponent().getClassName());
		BackgroundService service = createService(EVOGPSMobileTrackerService.class, intent);
		// Each expected line follows the format TrackingServer prints, and the login comes before
		// any position.
		server.next("login id=" + id);

		// Two locations 10 seconds apart, each written to the trace as time;latitude;longitude; in
		// order.
		simulate(fix(T, 52.5, 13.4));
		simulate(fix(T + 10_000, 52.501, 13.401));
		String trace = trace();
		assertTrue(trace, trace.startsWith(T + ";52.5;13.4;") && trace.contains("\n" + (T + 10_000) + ";52.501;13.401;"));
		server.next("position id=" + id + " time=2023-11-14 22:13:20.000 lat=52.5 lon=13.4 speed=0.00kn course=0.0 altitude=0.0");
		server.next("position id=" + id + " time=2023-11-14 22:13:30.000 lat=52.501 lon=13.401");
		DBHelper db = app().getDbHelper();
		// Rows stay unsent until the server answers OK1, so an empty unsent queue means both
		// positions were acknowledged.
		assertTrue(eventually(() -> db.getFirstUnsentLocation() == null));

		// The server goes away: the next fix gets no OK1, stays unsent and goes again after a new login.
		server.stop();
		simulate(fix(T + 20_000, 52.502, 13.402));
		assertTrue(eventually(() -> app().getConnectionStatus() == WiatrackApplication.STATUS_ERROR));
		assertEquals(T + 20_000, db.getFirstUnsentLocation().getTime());
		// A new server on the same port lets the app reconnect; it logs in again before resending
		// the held location, stamped 22:13:40.000.
		server = new StubServer(server.port);
		server.next("login id=" + id);
		server.next("position id=" + id + " time=2023-11-14 22:13:40.000 lat=52.502");
		assertTrue(eventually(() -> db.getFirstUnsentLocation() == null));

		screen.findViewById(R.id.start_stop_button).performClick();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pauseStopsTheServiceAndPostsThePauseNotification() throws Exception {
		// Nothing listens on the free port, so sends fail, but starting and pausing need no
		// server.
		pointAtThisMachine(StubServer.freePort());
		BackgroundService service = startTracking();
		app().pauseService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app().getString(R.string.wiatrack_service_paused),
				shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
		assertEquals(4047, nm.getActiveNotifications()[0].getId());
	}

	@Test
	public void pauseBelowJellyBeanStillPostsThePauseNotification() throws Exception {
		pointAtThisMachine(StubServer.freePort());
		startTracking();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to 15 by reflection so pauseService runs as on a platform below Jelly
		// Bean; the finally block restores the real value for the tests that follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			app().pauseService();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(4047, nm.getActiveNotifications()[0].getId());
	}

	@Test
	public void startStillStartsTheServiceWhenTwoServicesTakeItsAction() throws Exception {
		// TraccarBackgroundService is registered for the same action as the app's service; the
		// start intent must still carry that action and name the app's own package.
		ComponentName other = new ComponentName(app(), TraccarBackgroundService.class);
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(other);
		shadowOf(app().getPackageManager()).addIntentFilterForService(other, new IntentFilter(app().getServiceFullName()));
		app().requestStartOrStopService();
		Intent intent = awaitStartedService();
		assertEquals(app().getServiceFullName(), intent.getAction());
		assertEquals(app().getPackageName(), intent.getPackage());
	}

	@Test
	public void aTraceFileThatCannotBeWrittenLosesNoLocation() throws Exception {
		pointAtThisMachine(StubServer.freePort());
		// A directory at the trace file's path means the file cannot be written; the location must
		// still reach the database as the first unsent one.
		traceFile().mkdirs();
		startTracking();
		simulate(fix(T, 52.5, 13.4));
		assertEquals(T, app().getDbHelper().getFirstUnsentLocation().getTime());
	}

	@Test
	public void failingLogWritesDoNotCrashTheApp() throws Exception {
		// With WriteLog on, the first call writes through fos_log; after the stream is closed the
		// second call must return without throwing, which is the only thing checked.
		app().getPreferences().edit().putBoolean("WriteLog", true).commit();
		app().writeToLog("first");
		((WiatrackApplication) app()).fos_log.close(); // as when the storage goes away
		app().writeToLog("second");
	}

	@Test
	public void updateCheckOnWlanOnlyIsOffWithoutWifiInfo() {
		app().getPreferences().edit().putString("CheckForUpdates", "" + de.braranex.wiatrack.activity.SettingsActivity.ON_WLAN_ONLY).commit();
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(de.braranex.wiatrack.activity.SettingsActivity.isCheckForUpdates(app()));
	}

	@Test
	public void trackingOptionsMenuOpensHelpAndSettings() {
		Activity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		// PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so each item's
		// action can be triggered by its id.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(com.melrevo.evogps.R.id.help_menu_item, 0);
		assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(com.melrevo.evogps.R.id.settings_menu_item, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messagesScreenShowsTheOutgoingMessagesOfARunningService() throws Exception {
		server = new StubServer(StubServer.freePort());
		pointAtThisMachine(server.port);
		startTracking();
		server.next("login");
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		simulate(fix(T, 52.5, 13.4));
		assertTrue(eventually(() -> {
			// Each poll idles the main looper so list updates posted there take effect; the list
			// is the first child of the content view.
			shadowOf(Looper.getMainLooper()).idle();
			ListView view = (ListView) ((android.view.ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
			// The message starts with T written as yyyyMMddHHmmssSSS, then A and the coordinates
			// as given.
			return view.getCount() > 0 && view.getItemAtPosition(0).toString().startsWith("$TRCCR,20231114221320000,A,52.5,13.4,");
		}));
	}
}
