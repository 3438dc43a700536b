/*
 * Holds the preference keys and default values for the keep-alive period, keep-alive messages,
 * acknowledgements and the extended format, which other code reads from and writes to the settings
 * store.
 */
package de.braranex.wiatrack.traccar.activity;

public class SettingsActivity extends de.braranex.wiatrack.wialon.activity.SettingsActivity {
	
	//Preference default values
	public static final int DEFAULT_KEEP_ALIVE_PERIOD = 2;
	public static final boolean DEFAULT_SEND_KEEP_ALIVE_MESSAGES = false;
	public static final boolean DEFAULT_USE_ACKS = true;
	
	//Preference keys
	public static final String PREFERENCES_KEEP_ALIVE_PERIOD = "KeepAlivePeriod";
	public static final String PREFERENCES_SEND_KEEP_ALIVE_MESSAGES = "SendKeepAliveMsgs";
	public static final String PREFERENCES_USE_ACKS = "UseACKs";
    public static final String PREFERENCES_EXTENDED_FORMAT = "ExtendedFormat";
	
	

}
