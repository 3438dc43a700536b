/*
 * Shows the app's main menu as a fading-in list of four text entries and opens the tracking,
 * settings, help or about screen for the tapped entry. The tracking and settings screen classes
 * come from the application object, so this menu opens whatever classes it reports. The ad banner
 * is resumed, paused and destroyed along with the activity, but only while mShowAd is true and a
 * banner exists.
 */
package de.braranex.wiatrack.traccar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevo.evogps.EVOGPSMobileTrackerApplication;
import com.google.android.gms.ads.AdView;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.activity.AboutActivity;
import de.braranex.wiatrack.activity.HelpActivity;

public class MainMenuActivity extends de.braranex.wiatrack.wialon.activity.MainMenuActivity {
	
	/**
	 * Read in onCreate to choose between the layout with an ad and the plain one, so it must be
	 * set before onCreate runs to have any effect.
	 */
	boolean mShowAd = false; //If true the main menu should show an ad.
	private AdView mBanner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Show our app name in the action bar.
		getActionBar().setTitle(R.string.wiatrack);
		
		
		//Check if we want to show an ad
		if(mShowAd){
			// Either layout must contain ListView_Menu, because the list is looked up by that id
			// right after this choice.
			setContentView(R.layout.main_with_ad);
		} else {
			setContentView(R.layout.main);
			
		}

		final ListView menuList = (ListView) findViewById(R.id.ListView_Menu);
		// This array sets the on-screen order only; clicks are matched by the row's text, not by
		// its position.
		final String[] items = new String[] {
				getResources().getString(R.string.menu_item_track),
				getResources().getString(R.string.menu_item_settings),
				getResources().getString(R.string.menu_item_help),
				getResources().getString(R.string.menu_item_about)};

		final ArrayAdapter<String> adapt = new ArrayAdapter<String>(this,
				R.layout.menu_item, items);
		menuList.setAdapter(adapt);
		menuList.setSelection(0);

		// Animate menu
		Animation fade1 = AnimationUtils.loadAnimation(this, com.melrevo.evogps.R.anim.fade_in);
		menuList.startAnimation(fade1);

		//set click listener
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked,
					int position, long id) {

				final TextView textView = (TextView) itemClicked;
				// The tapped row's text is compared case-insensitively with each label resource,
				// and a row that matches none of them does nothing.
				final String strText = textView.getText().toString();

				//Check which option was selected
				if (strText.equalsIgnoreCase(getResources().getString(
						R.string.menu_item_track))) {
					// Unlike the other three entries, tracking is started with
					// FLAG_ACTIVITY_NEW_TASK. The cast requires the application to be an
					// EVOGPSMobileTrackerApplication.
					final Intent i = new Intent(MainMenuActivity.this, ((EVOGPSMobileTrackerApplication)getApplication()).getTrackingActivityClass());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else if (strText.equalsIgnoreCase(getResources().getString(
						R.string.menu_item_help))) {
					startActivity(new Intent(MainMenuActivity.this, HelpActivity.class));
				} else if (strText.equalsIgnoreCase(getResources().getString(
						R.string.menu_item_settings))) {
					startActivity(new Intent(MainMenuActivity.this, ((EVOGPSMobileTrackerApplication)getApplication()).getSettingsActivityClass()));
				} else if (strText.equalsIgnoreCase(getResources().getString(
						R.string.menu_item_about))) {
					startActivity(new Intent(MainMenuActivity.this, AboutActivity.class));
				}
			}
		});

	}
	
	/* 
	 * Resume the ad after calling super.onResume().
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mShowAd){
			if(mBanner != null){
				mBanner.resume();
			}
		}
	}
	
	/*
	 * The following is required for paused ad. 
	 */
	@Override
	protected void onPause() {
		if(mShowAd){
			if(mBanner != null){
				mBanner.pause();
			}
		}
		super.onPause();
	}
	
	/*
	 * Following is required for destroyed ad. 
	 */
	@Override
	protected void onDestroy() {
		if(mShowAd){
			if(mBanner != null){
				mBanner.destroy();
			}
		}
		super.onDestroy();
	}
}
