/*
 * Runs the tracking screen with ads turned off and the app name in the action bar, and supplies
 * TraccarBackgroundService as its background service. Its options menu opens help, and the
 * settings screen class reported by the application.
 */
package de.braranex.wiatrack.traccar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrevo.evogps.EVOGPSMobileTrackerApplication;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.activity.HelpActivity;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

public class TrackingActivity extends de.braranex.wiatrack.wialon.activity.TrackingActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Disable ads before activity is created
		mShowAd = false;
		// mShowAd is cleared before the superclass's onCreate so the value is already in place
		// while that onCreate runs.
		super.onCreate(savedInstanceState);
		//Show our app name in the action bar.
		if(getActionBar() != null)
			getActionBar().setTitle(R.string.wiatrack);
	}
	

	@Override
	public Class<?> getBackgroundServiceClass(){
		return TraccarBackgroundService.class;
	}
	
	@Override
	protected void populateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.melrevo.evogps.R.menu.trackingoptions, menu);
		MenuItem helpMenuItem = menu.findItem(com.melrevo.evogps.R.id.help_menu_item);
		// Attaching an intent lets selecting the item start that activity without a separate
		// selection handler.
		helpMenuItem.setIntent(new Intent(this, HelpActivity.class));
		MenuItem settingsMenuItem = menu.findItem(com.melrevo.evogps.R.id.settings_menu_item);
		settingsMenuItem.setIntent(new Intent(this, ((EVOGPSMobileTrackerApplication)getApplication()).getSettingsActivityClass()));
	}
}
