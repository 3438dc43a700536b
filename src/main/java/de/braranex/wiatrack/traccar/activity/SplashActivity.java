package de.braranex.wiatrack.traccar.activity;

import android.os.Bundle;

import de.braranex.wiatrack.R;

public class SplashActivity extends de.braranex.wiatrack.activity.SplashActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Show our app name in the action bar.
		getActionBar().setTitle(R.string.wiatrack);
	}
	
	/**
	 * The splash layout comes from the com.melrevo.evogps resources, not the app's own R.
	 */
	@Override
	protected int getLayout(){
		return com.melrevo.evogps.R.layout.splash;
	}

}
