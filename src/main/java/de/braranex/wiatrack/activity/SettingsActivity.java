/*
 * Defines the app's settings screen, inflated from an XML preference resource, along with the
 * public key names and default values for the settings it stores. Values live in the application's
 * default SharedPreferences, which the screen edits and the static helpers read or write directly.
 * Callers can reach those helpers without an activity instance: one writes a single string value,
 * one builds a device identifier, three return measurement or send defaults, and two decide
 * whether an update check may run now. The update decision parses a stored numeric string and, in
 * the Wi-Fi-only case, asks the connectivity service whether Wi-Fi is connected.
 */
package de.braranex.wiatrack.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;

/**
 * A PreferenceActivity whose visible content comes entirely from the settings XML; the class body
 * mostly holds constants, so changing a key string here changes where every setting is read and
 * written.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Key strings under which settings are stored; renaming one leaves values already saved on a
	 * device under the old key, so they fall back to defaults.
	 */
	public static final String PREFERENCES = "Prefs";
	public static final String PREFERENCES_SERVER = "Server";
	public static final String PREFERENCES_PROTOCOL = "Protocol";
	public static final String PREFERENCES_PORT = "Port";
	public static final String PREFERENCES_ID = "Id";
	public static final String PREFERENCES_PASSWORD = "Password";
	public static final String PREFERENCES_AUTOSTART = "Autostart";
	public static final String PREFERENCES_DAILYSTART = "DailyStart";
	public static final String PREFERENCES_DAILYSTOP = "DailyStop";
	public static final String PREFERENCES_AUTOSTARTVALIDFROM = "AutostartValidFrom";
	public static final String PREFERENCES_AUTOSTARTVALIDTO = "AutostartValidTo";
	public static final String PREFERENCES_ENABLEDAILYSTART = "EnableDailyStart";
	public static final String PREFERENCES_ENABLEDAILYSTOP = "EnableDailyStop";
	public static final String PREFERENCES_VALIDATEAUTOSTART = "ValidateAutostart";
	public static final String PREFERENCES_WRITELOG = "WriteLog";
	public static final String PREFERENCES_NAVIGATION = "ConnectedNavigation";
	public static final String PREFERENCES_DEFAULTSATELLITES = "DefaultSatellites";
	public static final String PREFERENCES_DEFAULTSPEED = "DefaultSpeed";
	public static final String PREFERENCES_MINMETERS_LOCATIONUPDATE = "MinMetersLocationUpdate";
	public static final String PREFERENCES_MINSECONDS_LOCATIONUPDATE = "MinSecondsLocationUpdate";
	public static final String PREFERENCES_MINSATELLITES = "MinSatellites";
	public static final String PREFERENCES_MAXACCURACY = "MaxAccuracy";
	public static final String PREFERENCES_HODOMETERPARAMETERNAME = "HodometerParameterName";
	public static final String PREFERENCES_USEHODOMETERPARAMETER = "UseHodometerParameter";
	public static final String PREFERENCES_BATTERYLEVELPARAMETERNAME = "BatteryLevelParameterName";
	public static final String PREFERENCES_BATTERYLEVELUNITS = "BatteryLevelUnits";
	public static final String PREFERENCES_USEBATTERYLEVELPARAMETER = "UseBatteryLevelParameter";
	public static final String PREFERENCES_STATUSPARAMETERNAME = "StatusParameterName";
	public static final String PREFERENCES_STATUSPARAMETERVALUES = "StatusParameterValues";
	public static final String PREFERENCES_SENDSTATUSPARAMETERONSWITCHONLY = "SendStatusParameterOnSwitchOnly";
	public static final String PREFERENCES_SOSPARAMETERNAME = "SOSParameterName";
	public static final String PREFERENCES_SOSPARAMETERTYPE = "SOSParameterType";
	public static final String PREFERENCES_MESSAGENUMBERPARAMETERNAME = "MessageNumberParameterName";
	public static final String PREFERENCES_USEMESSAGENUMBERPARAMETER = "UseMessageNumberParameter";
	public static final String PREFERENCES_REASONPARAMETERNAME = "ReasonParameterName";
	public static final String PREFERENCES_USEREASONPARAMETER = "UseReasonParameter";
	public static final String PREFERENCES_SOSPARAMETERVALUE = "SOSParameterValue";
	public static final String PREFERENCES_STATUSPARAMETERTYPE = "StatusParameterType";
    public static final String PREFERENCES_LOCATIONRESPONSE = "LocationResponse";
    public static final String PREFERENCES_USESTATUSPARAMETER = "UseStatusParameter";
    public static final String PREFERENCES_MOVEMENTSTATUSPARAMETERNAME = "MovementStatusParameterName";
    public static final String PREFERENCES_USEMOVEMENTSTATUSPARAMETER = "UseMovementStatusParameter";
    public static final String PREFERENCES_PLAYSOUNDONMESSAGERECEIVE = "PlaySoundOnMessageReceive";
    public static final String PREFERENCES_MOVEMENTRADIUS = "MovementRadius";
    public static final String PREFERENCES_ACCELEROMETER_ENABLED = "AccelerometerEnabled";
    public static final String PREFERENCES_ACCELEROMETER_GAP = "AccelerometerTimeout";
    public static final String PREFERENCES_ACCELEROMETER_THRESHOLD = "AccelerometerThreshold";
    /**
     * Same string as PREFERENCES_ACCELEROMETER_THRESHOLD, just as PREFERENCES_ACCELEROMETERTIMEOUT
     * below equals PREFERENCES_ACCELEROMETER_GAP, so each pair of names reads and writes one
     * stored value.
     */
    public static final String PREFERENCES_ACCELEROMETERTHRESHOLD = "AccelerometerThreshold";
    public static final String PREFERENCES_ACCELEROMETERTIMEOUT = "AccelerometerTimeout";
    public static final String PREFERENCES_MEASUREEVERYDEGREES = "MeasureEveryDegrees";
    public static final String PREFERENCES_MEASUREEVERYMETERS = "MeasureEveryMeters";
    public static final String PREFERENCES_MEASUREEVERYSECONDS = "MeasureEverySeconds";
    public static final String PREFERENCES_SENDEVERY = "SendEvery";
	public static final String PREFERENCES_FILTERLOCATIONS = "FilterLocations";
	public static final String PREFERENCES_RELOADAGPSAFTERSECONDS = "ReloadAGPSAfterSeconds";
    public static final String PREFERENCES_RESTARTAFTERSECONDS = "RestartAfterSeconds";
	public static final String PREFERENCES_STOPTIMEOUT = "StopTimeout";
    public static final String PREFERENCES_SAVETRACKTOFILE = "SaveTracksToFiles";
    public static final String PREFERENCES_SERVICEFILESDIR = "ServiceFilesDir";
    public static final String PREFERENCES_TRACKFILESDIR = "TrackFilesDir";
    public static final String PREFERENCES_DELETEMESSAGESAUTOMATICALLY = "DeleteMessagesAutomatically";
    public static final String PREFERENCES_STARTSERVICEONAPPSTARTUP = "StartOnAppStartUp";
    public static final String PREFERENCES_STARTONDOCKCONNECTED = "StartOnDockConnected";
    public static final String PREFERENCES_STOPONDOCKDISCONNECTED = "StopOnDockDisconnected";
    public static final String PREFERENCES_STARTONPOWERCONNECTED = "StartOnPowerConnected";
    public static final String PREFERENCES_STOPONPOWERDISCONNECTED = "StopOnPowerDisconnected";
    public static final String PREFERENCES_USEOBD = "UseOBD";
	public static final String PREFERENCES_REPLACETIME = "ReplaceTime";
	public static final String PREFERENCES_TIMEOFFSET = "Timeoffset";
	public static final String PREFERENCES_USESAVEDLASTKNOWNPOSITON = "UseSavedLastKnownPositon";
	public static final String PREFERENCES_CHECKFORUPDATES = "CheckForUpdates";
    public static final String PREFERENCES_IMAGEHEIGHT = "ImageHeight";
    public static final String PREFERENCES_IMAGEWIDTH = "ImageWidth";
    public static final String PREFERENCES_CAMERAFACING = "CameraFacing";
    public static final String PREFERENCES_CAMERAAUTOFOCUS = "CameraAutofocus";
	public static final String PREFERENCES_CAMERATAKEPHOTOSONDEMAND = "CameraTakePhotosOnDemand";
	public static final String PREFERENCES_USEDBFORLOCATIONS = "UseDBForLocations";
	public static final String PREFERENCES_MINSPEED = "MinSpeed";
	public static final String PREFERENCES_MAXSPEED = "MaxSpeed";
	public static final String PREFERENCES_ALLOWEDNUMBERS = "AllowedNumbers";
	public static final String PREFERENCES_RESENDRECENTLOCATION = "ResendRecentLocation";
	public static final String PREFERENCES_SENDOLDLOCATIONS = "SendOldLocations";
	public static final String PREFERENCES_REMOTECONTROL = "RemoteControl";
	/**
	 * Equal to PREFERENCES_RESTARTAFTERSECONDS, and the next constant equals
	 * PREFERENCES_RELOADAGPSAFTERSECONDS, so either spelling reaches the same stored entry.
	 */
	public static final String PREFERENCES_RESTART_AFTER_SECONDS = "RestartAfterSeconds";
	public static final String PREFERENCES_RELOAD_AGPS_AFTER_SECONDS = "ReloadAGPSAfterSeconds";
	public static final String PREFERENCES_DELETELOCATIONSAUTOMATICALLY = "DeleteLocationsAutomatically";
	public static final String PREFERENCES_DELETELOGONAPPSTART = "DeleteLogOnAppStart";
	public static final String PREFERENCES_HODOMETERVALUE = "HodometerValue";
	public static final String PREFERENCES_SERIALNUMBER = "SerialNumber";
	public static final String PREFERENCES_SHOWSOSBUTTON = "ShowSOSButton";
	public static final String PREFERENCES_UNITPASSWORD = "UnitPassword";
	public static final String WIATRACK_PREFS = "WiaTrackPrefs";
	public static final String PREFERENCES_LOCATIONPROVIDER = "LocationProvider";

	/**
	 * Fallback values used when a setting has never been saved; the measure and send defaults are
	 * also returned by the static getters further down.
	 */
	public static final int DEFAULT_MIN_SECONDS_LOCATION_UPDATE = 2;
	public static final int DEFAULT_MIN_METERS_LOCATION_UPDATE = 10;
	public static final int DEFAULT_DEFAULT_SPEED = 50;
	public static final int DEFAULT_DEFAULT_SATELLITES = 7;
	public static final int DEFAULT_MAXACCURACY = 35;
	public static final int DEFAULT_MINSATELLITES = 4;
	public static final int DEFAULT_MEASURE_EVERY_SECONDS = 5;
	public static final int DEFAULT_MEASURE_EVERY_DEGREES = 12;
	public static final int DEFAULT_MEASURE_EVERY_METERS = 35;
	public static final int DEFAULT_SEND_EVERY = 60;
	public static final String DEFAULT_HODOMETERPARAMETERNAME = "DIST";
	public static final int DEFAULT_BATTERYLEVELUNITS = 1;
	public static final int DEFAULT_RESTART_AFTER_SECONDS = 300;
	public static final int DEFAULT_RELOAD_AGPS_AFTER_SECONDS = 420;
	public static final String DEFAULT_BATTERYLEVELPARAMETERNAME = "b";
	public static final String DEFAULT_STATUSPARAMETERNAME = "STATUS";
	/**
	 * Three newline-separated entries, each with four semicolon-separated fields: a label, a
	 * number, a colour written as #AARRGGBB, and a true/false flag; for example
	 * "Vacant;1;#FF00FF00;true" splits into Vacant, 1, opaque green and true.
	 */
	public static final String DEFAULT_STATUSPARAMETERVALUES = "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false";
	public static final int DEFAULT_STATUSPARAMETERTYPE = 1;
	public static final String DEFAULT_MOVEMENTSTATUSPARAMETERNAME = "MVMNTSTS";
	public static final String DEFAULT_REASONPARAMETERNAME = "REASON";
    public static final int DEFAULT_ACCELEROMETERTIMEOUT = 30;
    public static final int DEFAULT_ACCELEROMETER_GAP = 30;
    public static final int DEFAULT_ACCELEROMETERTHRESHOLD = 12;
    public static final float DEFAULT_ACCELEROMETER_THRESHOLD = 1.2f;
    public static final int DEFAULT_RESTARTAFTERSECONDS = 300;
	public static final int DEFAULT_RELOADAGPSAFTERSECONDS = 420;
	public static final int DEFAULT_MOVEMENTRADIUS = 30;
	public static final String DEFAULT_MESSAGENUMBERPARAMETERNAME = "MSGNUM";
	public static final int DEFAULT_SOSPARAMETERTYPE = 1;
	public static final int DEFAULT_SOSPARAMETERVALUE = 1;
	public static final String DEFAULT_SOSPARAMETERNAME = "SOS";
	public static final int DEFAULT_IMAGEHEIGHT = 300;
	public static final int DEFAULT_IMAGEWIDTH = 400;
	/**
	 * Taken from the platform's camera constants rather than written as a literal, so it always
	 * matches the value that API uses for the rear camera.
	 */
	public static final int DEFAULT_CAMERAFACING = Camera.CameraInfo.CAMERA_FACING_BACK;
	public static final int DEFAULT_MINSPEED = 3;
	public static final int DEFAULT_MAXSPEED = 300;
	/**
	 * This refers to a constant declared further down; the qualified name SettingsActivity.X is
	 * what lets Java accept a forward reference in a static initializer.
	 */
	public static final String DEFAULT_LOCATIONPROVIDER = SettingsActivity.LOCATIONPROVIDER_GPS;
	public static final String DEFAULT_PROTOCOL = SettingsActivity.PROTOCOL_WIATRACK;
	public static final int DEFAULT_DELETELOCATIONSAUTOMATICALLY = 3;
	public static final int DEFAULT_STOPTIMEOUT = 60;
	public static final String DEFAULT_UNITPASSWORD = "NA";
    public static final int DEFAULT_DELETEMESSAGESAUTOMATICALLY = 2;

	/**
	 * Stored values for the location provider choice; DEFAULT_LOCATIONPROVIDER above resolves to
	 * the first of these.
	 */
	public static final String LOCATIONPROVIDER_GPS = "gps";
    public static final String LOCATIONPROVIDER_GPS_AND_NETWORK = "gpsandnetwork";
    public static final String LOCATIONPROVIDER_NETWORK = "network";
	public static final String LOCATIONPROVIDER_FUSED = "fused";

    /**
     * Protocol identifiers are kept as strings ("1", "2"), so comparisons against stored values
     * must use string equality, not numbers.
     */
    public static final String PROTOCOL_WIATRACK = "1";
    public static final String PROTOCOL_WIATRACK_PRO = "2";

    /**
     * Modes for the update check; isCheckForUpdates parses the stored string to an int and
     * compares it with these, so the stored text must be "0", "1" or "2".
     */
    public static final int NEVER = 0;
	public static final int ALWAYS = 1;
	public static final int ON_WLAN_ONLY = 2;

	/**
	 * String codes for the connected-navigation choice, with NONE as "0" and GENERIC as "100".
	 */
	public static final String GOOGLE_MAPS = "1";
	public static final String YANDEX_KARTY = "2";
	public static final String YANDEX_KARTY_ONLINE = "3";
	public static final String SHTURMANN = "4";
	public static final String CITYGUIDE = "5";
	public static final String GOOGLE_NAVIGATION = "6";
	public static final String SYGIC = "7";
	public static final String YANDEX_NAVIGATOR = "8";
	public static final String AREALPILOT_NAVI = "10";
	public static final String GENERIC = "100";
	public static final String NONE = "0";

	/**
	 * Marker string "-1", kept apart from every code above.
	 */
	public static final String NOT_INITIALIZED = "-1";

	/**
	 * Default host and port pairs for several tracking servers; each host is a hostname or dotted
	 * IPv4 string, and each port is an int.
	 */
	public static final String DEFAULT_GPSGATE_SERVER_IP = "online.gpsgate.com";
	public static final int DEFAULT_GPSGATE_SERVER_PORT = 30175;

	public static final String DEFAULT_AREALCONTROL_SERVER_IP = "203.0.113.10";
	public static final int DEFAULT_AREALCONTROL_SERVER_PORT = 21543;

	public static final String DEFAULT_WIALON_SERVER_IP = "193.193.165.165";
	public static final int DEFAULT_WIALON_SERVER_PORT = 20163;

	public static final int DEFAULT_WIALON_SERVER_IPS_PORT = 20332;

	public static final int DEFAULT_WIALON_SERVER_WIATRACK_PORT = 20337;
	public static final int DEFAULT_WIALON_SERVER_WIATRACK_PRO_PORT = 20385;
	/**
	 * URL template with %LAT% and %LON% tokens that stand for a position's coordinates.
	 */
	public static final String DEFAULT_LOCATIONRESPONSE = "http://maps.google.com/maps?q=%LAT%+%LON%&z=17";

	public static final String DEFAULT_TRACCAR_SERVER_IP = "demo.traccar.org";
	public static final int DEFAULT_TRACCAR_SERVER_PORT = 5005;

	/**
	 * Log tag used by onDestroy.
	 */
	public static final String TAG = "SettingsActivity";
	
	/**
	 * Set in onCreate by casting getApplication(), so it is null before onCreate runs.
	 */
	protected WiatrackApplication app;
	
	/**
	 * The same default SharedPreferences the preference screen writes to, so reads through it see
	 * the user's edits.
	 */
	SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.settings);
		// Builds the preference UI from the XML resource; its keys must match the PREFERENCES_
		// strings above for the static helpers to see the same values.
		addPreferencesFromResource(R.xml.settings);
		
		app = (WiatrackApplication)getApplication();		
		// Uses the application context so the preferences object does not hold on to this
		// activity.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Logs the server value as it stands when the screen closes, or "Not set" if the key was
		// never written.
		Log.d(TAG, "Server is: " + settings.getString(PREFERENCES_SERVER, "Not set"));
	}
	
	/**
	 * Writes one string preference and persists it before returning; other keys in the same store
	 * are left unchanged.
	 */
	public static void saveStringSetting(SharedPreferences settings, String preferenceName, String fieldValue) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferenceName, fieldValue);
		// commit() writes synchronously and returns a success flag, which is ignored here, so a
		// failed write goes unreported.
		editor.commit();

	}

	/**
	 * Returns the telephony device ID when there is one, else the secure Android ID, else a fixed
	 * 15-digit string.
	 */
	public static String getDefaultID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Can be null, for example on devices without telephony, which the null check below
		// handles.
		String id = tm.getDeviceId();

		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // If both sources are null, every such device gets the same literal ID, so IDs from
            // the fallback are not unique.
            if (id == null)
            	id = "123456789012345";
		}

		return id;
	}

	/**
	 * These three getters return the matching DEFAULT_ constants unchanged, giving callers a
	 * method to use in place of the constant.
	 */
	static public int getDefaultMeasureEverySeconds() {
		return SettingsActivity.DEFAULT_MEASURE_EVERY_SECONDS;
	}

	static public int getDefaultMeasureEveryMeters() {
		return SettingsActivity.DEFAULT_MEASURE_EVERY_METERS;
	}

	static public int getDefaultSendEvery() {
		return SettingsActivity.DEFAULT_SEND_EVERY;
	}

	/**
	 * Decides whether an update check may run now from the stored CheckForUpdates mode.
	 */
	public static boolean isCheckForUpdates(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key falls back to "2" (ON_WLAN_ONLY); a stored value that is not an integer
        // makes parseInt throw NumberFormatException.
        int value = Integer.parseInt(sharedPrefs.getString(PREFERENCES_CHECKFORUPDATES, String.valueOf(SettingsActivity.ON_WLAN_ONLY)));

		// "1" always allows the check, "2" allows it only while Wi-Fi is connected, and "0" or any
		// other integer gives false.
		if (value==SettingsActivity.ALWAYS) {
			return true;
		} else if (value==SettingsActivity.ON_WLAN_ONLY) {
			return isConnectedOnWiFi(context);
		} else
			return false;
	}

	/**
	 * True only when the Wi-Fi network reports itself connected; being available but not connected,
	 * or no Wi-Fi network info at all, gives false.
	 */
	public static boolean isConnectedOnWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}
}
