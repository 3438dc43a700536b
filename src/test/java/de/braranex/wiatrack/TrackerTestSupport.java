package de.braranex.wiatrack;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melrevo.evogps.EVOGPSMobileTrackerApplication;
import com.melrevo.evogps.service.EVOGPSMobileTrackerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.braranex.wiatrack.service.BackgroundService;

/** Helpers of the tests that run the app with its service; the host's part is Robolectric's. */
public abstract class TrackerTestSupport {
	private final List<ServiceController<?>> services = new ArrayList<>();
	protected StubServer server;

	protected EVOGPSMobileTrackerApplication app() {
		return (EVOGPSMobileTrackerApplication) RuntimeEnvironment.getApplication();
	}

	/** Points the app at this machine (a closed port when no stub server runs) and sends fast. */
	protected void pointAtThisMachine(int port) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Server", "127.0.0.1").putString("Port", "" + port)
				.putString("SendEvery", "1").putString("MinSecondsLocationUpdate", "0").putString("MinMetersLocationUpdate", "0").commit();
	}

	/** Waits for the started-service intent that the app's start thread sends. */
	protected Intent awaitStartedService() throws Exception {
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Creates the service as the host does for a started-service intent. */
	protected BackgroundService createService(Class<? extends BackgroundService> type, Intent intent) {
		ServiceController<? extends BackgroundService> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	protected BackgroundService startTracking() throws Exception {
		app().requestStartOrStopService();
		Intent intent = awaitStartedService();
		assertNotNull(intent);
		return createService(EVOGPSMobileTrackerService.class, intent);
	}

	protected static Location fix(long time, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		return location;
	}

	protected void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static java.io.File traceFile() {
		return new java.io.File(android.os.Environment.getExternalStorageDirectory(), ".evogpstracker/trace.txt");
	}

	protected static String trace() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(traceFile().toPath()));
	}

	protected void simulate(Location location) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls until the condition holds, for at most 20 seconds. */
	protected static boolean eventually(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Each test starts as a new process would: no protocol yet. */
	@Before
	public void freshProcess() {
		app().setProtocol(null);
	}

	/** The host destroys the service that runs or that stopped itself. */
	protected void destroyServices() {
		for (ServiceController<?> controller : services) {
			if (BackgroundService.getServiceObject() == controller.get()) {
				controller.destroy();
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		destroyServices();
		if (server != null) {
			server.stop();
		}
	}
}
