/*
 * Robolectric tests of app startup. The first test checks the preferences, id and lock file that
 * startup leaves behind. It then shows that a second init keeps a user edit while reading an
 * option from a config file on external storage. The second test walks from the splash through
 * each main menu entry. The third checks that a settings edit reaches the default shared
 * preferences.
 */
package com.melrevo.evogps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.braranex.wiatrack.activity.AboutActivity;
import de.braranex.wiatrack.activity.HelpActivity;
import de.braranex.wiatrack.traccar.activity.MainMenuActivity;
import de.braranex.wiatrack.traccar.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.activity.SplashActivity;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.util.SerialUtil;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartWritesDefaultsIdAndLockFileAndLaterStartsKeepEditsAndReadTheConfigFile() throws Exception {
		// Robolectric has created the application before the test, so its first-start work has
		// already run here.
		EVOGPSMobileTrackerApplication app = (EVOGPSMobileTrackerApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(EVOGPSMobileTrackerApplication.SERVER, prefs.getString("Server", null));
		assertEquals("40250", prefs.getString("Port", null));
		assertEquals("0", prefs.getString("CheckForUpdates", null));
		// Only the presence of Id is checked, not its value.
		assertFalse(prefs.getString("Id", "").isEmpty());
		assertTrue(SerialUtil.getLockFile(app).exists());
		assertFalse(app.isUseMockLocations());

		// commit() writes synchronously, so the edit is stored before init() runs again.
		prefs.edit().putString("Server", "127.0.0.1").commit();
		File dir = new File(Environment.getExternalStorageDirectory(), ".evogpstracker");
		dir.mkdirs();
		// The trailing # comment shows that init still reads the TRUE value from a commented line.
		Files.write(new File(dir, "wiatrack.cfg").toPath(), "UseMockLocations = TRUE # for tests\n".getBytes());
		app.init();
		assertEquals("127.0.0.1", prefs.getString("Server", null));
		assertTrue(app.isUseMockLocations());
	}

	@Test
	public void splashOpensTheMainMenuWhoseEntriesOpenTheirScreens() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by exactly SPLASH_MILLIS fires the delayed runnable, which
		// starts the menu and finishes the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		ListView entries = menu.findViewById(R.id.ListView_Menu);
		// The order must match the list positions: entry i must open screens[i].
		Class<?>[] screens = { TrackingActivity.class, SettingsActivity.class, HelpActivity.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(entries).performItemClick(i);
			Intent screen = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			// Each screen is also built and set up, so an exception in its onCreate fails the
			// test.
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), screen).setup();
		}
	}

	@Test
	public void settingsEditLandsInTheDefaultPreferences() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("Server")).setText("192.0.2.7");
		// The preference writes straight through to the default SharedPreferences, without any
		// explicit save.
		assertEquals("192.0.2.7", PreferenceManager.getDefaultSharedPreferences(settings).getString("Server", null));
	}
}
