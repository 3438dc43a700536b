/*
 * Supplies the base tracker application with this app's activity classes, service class name and
 * storage directory names, and starts crash reporting at launch. It creates one shared database
 * helper on first request. It wires protocol events to the background service and to the messages
 * screen. Each wiring happens only if the other side already exists when its setter runs. On first
 * start it writes default server, port and update-check preferences.
 */
package com.melrevo.evogps;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.traccar.activity.MainMenuActivity;
import de.braranex.wiatrack.traccar.activity.SettingsActivity;
import de.braranex.wiatrack.traccar.activity.TrackingActivity;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.activity.MessagesActivity;
import de.braranex.wiatrack.wialon.db.DBHelper;

import org.acra.ACRA;

public class EVOGPSMobileTrackerApplication extends WiatrackApplication {
	
	private static final String DEFAULT_SERVICE_FILES_DIR = ".evogpstracker";
	private static final String DEFAULT_TRACKFILESDIR = "evogpstracker";

    public static final String SERVER = "203.0.113.10";
    public static final int PORT = 40250;

    public static final String EVOGPS_FIRST_START = "EVOGPS_FIRST_START";

	private DBHelper dbHelper = null;
    private MessagesActivity messagesActivity = null;

    @Override
    public void onCreate(){
        super.onCreate();
        // Crash reporting is started only after the base application's own setup has run.
        ACRA.init(this);

    }

	@Override
	public void init() {
		super.init();
	}

	@Override
	public DBHelper getDbHelper() {
		// Built on first request and then reused, on the application context so it does not hold
		// an activity.
		if (this.dbHelper == null){
			this.dbHelper = new DBHelper(getApplicationContext());
		}
		return this.dbHelper;
	}


    @Override
    public void setProtocol(Protocol protocol) {
        super.setProtocol(protocol);
        // A background service that appears after the protocol is set is not registered by this
        // method.
        if(getBackgroundService() != null){
            protocol.addProtocolEventListener(getBackgroundService());
        }
    }

    @Override
    public void setMessagesActivity(MessagesActivity messagesActivity) {
        // The activity is kept even when no protocol exists yet, but it is then not registered as
        // a listener.
        this.messagesActivity = messagesActivity;
        Protocol protocol = getProtocol();
        if (protocol!=null){
            protocol.addProtocolEventListener(messagesActivity);
        }
    }

    @Override
    public MessagesActivity getMessagesActivity() {
        return messagesActivity;
    }

    @Override
	public Class<?> getTrackingActivityClass() {
		return TrackingActivity.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}

	@Override
	public Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}

	@Override
	public String getServiceFullName() {
		// Must match the fully qualified name of the service class in this app's service package.
		return "com.melrevo.evogps.service.EVOGPSMobileTrackerService";
	}

	@Override
	public String getServiceFilesDirectory() {
		return getDefaultServiceFilesDir();
	}

	@Override
	public String getDefaultServiceFilesDir() {
		return DEFAULT_SERVICE_FILES_DIR;
	}

	@Override
	public String getDefaultTrackFilesDir() {
		return DEFAULT_TRACKFILESDIR;
	}

	@Override
	public PendingIntent makeTrackingActivityPendingIntent() {

		// The notification intent opens the main menu, not the tracking screen.
		Intent resultIntent = new Intent(getApplicationContext(), MainMenuActivity.class);
		
		return PendingIntent.getActivity(getApplicationContext(), 0, resultIntent , 0);
	}


    @Override
    protected void initPreferences() {
        super.initPreferences();
        // A missing key reads as true, so defaults are written once and later user changes are
        // kept.
        boolean isFirstStart = preferences.getBoolean(EVOGPS_FIRST_START, true);
        if (isFirstStart) {
            SharedPreferences.Editor editor = preferences.edit();
            initializeDefaultSettings(editor);
            editor.putBoolean(EVOGPS_FIRST_START, false);
            editor.commit();
        }

    }

    private void initializeDefaultSettings(SharedPreferences.Editor editor) {
        //set default server
        editor.putString("Server", SERVER);
        // Preferences hold the port as text, so 40250 becomes "40250".
        editor.putString("Port", PORT+"");
        // This commit also writes the pending Server and Port values, and initPreferences commits
        // the editor again with the flag.
        editor.putString("CheckForUpdates", "0").commit();
    }
}
