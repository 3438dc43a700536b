/*
 * Keeps a static registry that maps each preference key to its kind (string or boolean) and its
 * default value. initPreferenceList must run before any static query, because mAllPreferences
 * stays null until then and every lookup dereferences it. It fills the map with string entries
 * first, then boolean ones, pulling some defaults from the application object. getDefaultValue,
 * isPreferenceString, isPreferenceBoolean and getAllPreferenceKeys then read the shared map. The
 * map stores the registry objects themselves, so the setters change what those queries return.
 */
package de.braranex.wiatrack.preferences;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WiatrackPreference {
	private String mKey;
	private Type   mType;
	/**
	 * Holds a String for entries built with the String constructor and an autoboxed Boolean for
	 * entries built with the boolean one, so callers of getDefaultValue must cast by the entry's
	 * type.
	 */
	private Object mDefaultValue;
	
	/**
	 * Shared by every static method and null until initPreferenceList runs. It is a HashMap, so
	 * key order is unspecified.
	 */
	static Map<String, WiatrackPreference> mAllPreferences;

	/**
	 * Assigns a fresh map each time, so a second call discards the earlier entries, including any
	 * changed through the setters, and rebuilds them from the current application values.
	 */
	public static void initPreferenceList(WiatrackApplication app) {
		mAllPreferences = new HashMap<String, WiatrackPreference>();
		
		addAllStringPreferences(app);
		addAllBooleanPreferences();
	}
	
	/**
	 * Port, Server, ServiceFilesDir and TrackFilesDir take their defaults from app at the moment
	 * of this call; later changes in app are not seen until the list is rebuilt. The map key and
	 * the stored key are written out separately for each entry and must stay equal.
	 */
	private static void addAllStringPreferences(WiatrackApplication app) {
		mAllPreferences.put("AccelerometerThreshold", new WiatrackPreference(Type.STRING, "AccelerometerThreshold", "12"));
		mAllPreferences.put("AccelerometerTimeout", new WiatrackPreference(Type.STRING, "AccelerometerTimeout", "30"));
		mAllPreferences.put("AllowedNumbers", new WiatrackPreference(Type.STRING, "AllowedNumbers", ".*"));
		mAllPreferences.put("CheckForUpdates", new WiatrackPreference(Type.STRING, "CheckForUpdates", "2"));
		mAllPreferences.put("AutostartValidFrom", new WiatrackPreference(Type.STRING, "AutostartValidFrom", "08:00"));
		mAllPreferences.put("AutostartValidTo", new WiatrackPreference(Type.STRING, "AutostartValidTo", "18:00"));
		
		mAllPreferences.put("DailyStart", new WiatrackPreference(Type.STRING, "DailyStart", "08:00"));
		mAllPreferences.put("DailyStop", new WiatrackPreference(Type.STRING, "DailyStop", "18:00"));
		
		mAllPreferences.put("Id", new WiatrackPreference(Type.STRING, "Id", ""));
		
		mAllPreferences.put("LocationResponse", new WiatrackPreference(Type.STRING, "LocationResponse", "http://maps.google.com/maps?q=%LAT%+%LON%&z=17"));
		mAllPreferences.put("MaxSpeed", new WiatrackPreference(Type.STRING, "MaxSpeed", "300"));
		mAllPreferences.put("MeasureEveryDegrees", new WiatrackPreference(Type.STRING, "MeasureEveryDegrees", "12"));
		mAllPreferences.put("MeasureEveryMeters", new WiatrackPreference(Type.STRING, "MeasureEveryMeters", "35"));
		mAllPreferences.put("MeasureEverySeconds", new WiatrackPreference(Type.STRING, "MeasureEverySeconds", "5"));
		mAllPreferences.put("MinMetersLocationUpdate", new WiatrackPreference(Type.STRING, "MinMetersLocationUpdate", "10"));
		mAllPreferences.put("MinSecondsLocationUpdate", new WiatrackPreference(Type.STRING, "MinSecondsLocationUpdate", "2"));
		
		mAllPreferences.put("ConnectedNavigation", new WiatrackPreference(Type.STRING, "ConnectedNavigation", "100"));
		
		mAllPreferences.put("Password", new WiatrackPreference(Type.STRING, "Password", ""));
		// The port is turned into a string by concatenation, so this entry stays a STRING
		// preference like the other numeric settings.
		mAllPreferences.put("Port", new WiatrackPreference(Type.STRING, "Port", "" + app.getDefaultPort()));
		mAllPreferences.put("Protocol", new WiatrackPreference(Type.STRING, "Protocol", "1"));
		mAllPreferences.put("SendEvery", new WiatrackPreference(Type.STRING, "SendEvery", "60"));
		
		mAllPreferences.put("SerialNumber", new WiatrackPreference(Type.STRING, "SerialNumber", ""));
		
		mAllPreferences.put("Server", new WiatrackPreference(Type.STRING, "Server", app.getDefaultServer()));
		mAllPreferences.put("ServiceFilesDir", new WiatrackPreference(Type.STRING, "ServiceFilesDir", app.getDefaultServiceFilesDir()));
		mAllPreferences.put("TrackFilesDir", new WiatrackPreference(Type.STRING, "TrackFilesDir", app.getDefaultTrackFilesDir()));
		
		mAllPreferences.put("UnitPassword", new WiatrackPreference(Type.STRING, "UnitPassword", ""));
		
		mAllPreferences.put("LocationProvider", new WiatrackPreference(Type.STRING, "LocationProvider", "gps"));
		
		// These two keys come from the public constants declared below, so callers that use the
		// constants hit exactly the same map key.
		mAllPreferences.put(PREFERENCES_IPSPARAMETERSMASK, new WiatrackPreference(Type.STRING, PREFERENCES_IPSPARAMETERSMASK, ""));
		mAllPreferences.put(PREFERENCES_STATUSMASK, new WiatrackPreference(Type.STRING, PREFERENCES_STATUSMASK, ""));
		
		mAllPreferences.put("HodometerParameterName", new WiatrackPreference(Type.STRING, "HodometerParameterName", "DIST"));
		mAllPreferences.put("HodometerValue", new WiatrackPreference(Type.STRING, "HodometerValue", "0"));
		
		mAllPreferences.put("MaxAccuracy", new WiatrackPreference(Type.STRING, "MaxAccuracy", "35"));
		mAllPreferences.put("MinSatellites", new WiatrackPreference(Type.STRING, "MinSatellites", "4"));
		mAllPreferences.put("MinSpeed", new WiatrackPreference(Type.STRING, "MinSpeed", "3"));
		
		// A put with a key already present replaces the earlier entry, so repeated lines such as
		// this one still leave one MinSpeed entry.
		mAllPreferences.put("MinSpeed", new WiatrackPreference(Type.STRING, "MinSpeed", "3"));
		
		mAllPreferences.put("DeleteLocationsAutomatically", new WiatrackPreference(Type.STRING, "DeleteLocationsAutomatically", "3"));
		mAllPreferences.put("DeleteMessagesAutomatically", new WiatrackPreference(Type.STRING, "DeleteMessagesAutomatically", "2"));
		mAllPreferences.put("AccelerometerTimeout", new WiatrackPreference(Type.STRING, "AccelerometerTimeout", "30"));
		mAllPreferences.put("BatteryLevelParameterName", new WiatrackPreference(Type.STRING, "BatteryLevelParameterName", "b"));
		mAllPreferences.put("BatteryLevelUnits", new WiatrackPreference(Type.STRING, "BatteryLevelUnits", "1"));
		mAllPreferences.put("CameraFacing", new WiatrackPreference(Type.STRING, "CameraFacing", "0"));
		
		mAllPreferences.put("ImageHeight", new WiatrackPreference(Type.STRING, "ImageHeight", "300"));
		mAllPreferences.put("ImageWidth", new WiatrackPreference(Type.STRING, "ImageWidth", "400"));
		mAllPreferences.put("MessageNumberParameterName", new WiatrackPreference(Type.STRING, "MessageNumberParameterName", "MSGNUM"));
		mAllPreferences.put("MovementRadius", new WiatrackPreference(Type.STRING, "MovementRadius", "30"));
		
		mAllPreferences.put("MovementStatusParameterName", new WiatrackPreference(Type.STRING, "MovementStatusParameterName", "MVMNTSTS"));
		mAllPreferences.put("ReasonParameterName", new WiatrackPreference(Type.STRING, "ReasonParameterName", "REASON"));
		mAllPreferences.put("ReloadAGPSAfterSeconds", new WiatrackPreference(Type.STRING, "ReloadAGPSAfterSeconds", "420"));
		mAllPreferences.put("RestartAfterSeconds", new WiatrackPreference(Type.STRING, "RestartAfterSeconds", "300"));
		
		mAllPreferences.put("SOSParameterName", new WiatrackPreference(Type.STRING, "SOSParameterName", "SOS"));
		mAllPreferences.put("SOSParameterType", new WiatrackPreference(Type.STRING, "SOSParameterType", "1"));
		mAllPreferences.put("SOSParameterValue", new WiatrackPreference(Type.STRING, "SOSParameterValue", "1"));
		
		mAllPreferences.put("StatusParameterName", new WiatrackPreference(Type.STRING, "StatusParameterName", "STATUS"));
		mAllPreferences.put("StatusParameterType", new WiatrackPreference(Type.STRING, "StatusParameterType", "1"));
		// The default holds several newline-separated entries, each made of four
		// semicolon-separated fields; it is stored here as one unparsed string.
		mAllPreferences.put("StatusParameterValues", new WiatrackPreference(Type.STRING, "StatusParameterValues", "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false"));
		
		mAllPreferences.put("StopTimeout", new WiatrackPreference(Type.STRING, "StopTimeout", "60"));
	}
	
	/**
	 * Runs after the string list, so a key present in both lists would end up as BOOLEAN. The
	 * boolean literals are autoboxed to Boolean by the second constructor.
	 */
	private static void addAllBooleanPreferences() {
		mAllPreferences.put("AccelerometerEnabled", new WiatrackPreference(Type.BOOLEAN, "AccelerometerEnabled", false));
		mAllPreferences.put("Autostart", new WiatrackPreference(Type.BOOLEAN, "Autostart", false));
		mAllPreferences.put("ValidateAutostart", new WiatrackPreference(Type.BOOLEAN, "ValidateAutostart", false));
		
		mAllPreferences.put("DeleteLogOnAppStart", new WiatrackPreference(Type.BOOLEAN, "DeleteLogOnAppStart", true));

		mAllPreferences.put("EnableDailyStart", new WiatrackPreference(Type.BOOLEAN, "EnableDailyStart", false));
		mAllPreferences.put("EnableDailyStop", new WiatrackPreference(Type.BOOLEAN, "EnableDailyStop", false));
		mAllPreferences.put("RemoteControl", new WiatrackPreference(Type.BOOLEAN, "RemoteControl", false));
		mAllPreferences.put("ReplaceTime", new WiatrackPreference(Type.BOOLEAN, "ReplaceTime", false));
		mAllPreferences.put("SaveTracksToFiles", new WiatrackPreference(Type.BOOLEAN, "SaveTracksToFiles", false));
		mAllPreferences.put("SendOldLocations", new WiatrackPreference(Type.BOOLEAN, "SendOldLocations", true));
		

		mAllPreferences.put("StartOnDockConnected", new WiatrackPreference(Type.BOOLEAN, "StartOnDockConnected", false));
		mAllPreferences.put("StartOnPowerConnected", new WiatrackPreference(Type.BOOLEAN, "StartOnPowerConnected", false));
		mAllPreferences.put("StartOnAppStartUp", new WiatrackPreference(Type.BOOLEAN, "StartOnAppStartUp", false));
		mAllPreferences.put("StopOnDockDisconnected", new WiatrackPreference(Type.BOOLEAN, "StopOnDockDisconnected", false));
		mAllPreferences.put("StopOnPowerDisconnected", new WiatrackPreference(Type.BOOLEAN, "StopOnPowerDisconnected", false));
		mAllPreferences.put("Timeoffset", new WiatrackPreference(Type.BOOLEAN, "Timeoffset", false));
		mAllPreferences.put("UseDBForLocations", new WiatrackPreference(Type.BOOLEAN, "UseDBForLocations", true));
		mAllPreferences.put("WriteLog", new WiatrackPreference(Type.BOOLEAN, "WriteLog", false));
		mAllPreferences.put("FilterLocations", new WiatrackPreference(Type.BOOLEAN, "FilterLocations", true));
		mAllPreferences.put("UseHodometerParameter", new WiatrackPreference(Type.BOOLEAN, "UseHodometerParameter", false));
		mAllPreferences.put("UseOBD", new WiatrackPreference(Type.BOOLEAN, "UseOBD", false));
		mAllPreferences.put("AccelerometerEnabled", new WiatrackPreference(Type.BOOLEAN, "AccelerometerEnabled", false));
		
		mAllPreferences.put("CameraAutofocus", new WiatrackPreference(Type.BOOLEAN, "CameraAutofocus", true));
		mAllPreferences.put("CameraTakePhotosOnDemand", new WiatrackPreference(Type.BOOLEAN, "CameraTakePhotosOnDemand", false));
		mAllPreferences.put("PlaySoundOnMessageReceive", new WiatrackPreference(Type.BOOLEAN, "PlaySoundOnMessageReceive", true));
		mAllPreferences.put("ResendRecentLocation", new WiatrackPreference(Type.BOOLEAN, "ResendRecentLocation", false));
		mAllPreferences.put("SendStatusParameterOnSwitchOnly", new WiatrackPreference(Type.BOOLEAN, "SendStatusParameterOnSwitchOnly", false));
		mAllPreferences.put("ShowSOSButton", new WiatrackPreference(Type.BOOLEAN, "ShowSOSButton", true));
		mAllPreferences.put("UseBatteryLevelParameter", new WiatrackPreference(Type.BOOLEAN, "UseBatteryLevelParameter", false));
		mAllPreferences.put("UseMessageNumberParameter", new WiatrackPreference(Type.BOOLEAN, "UseMessageNumberParameter", false));
		mAllPreferences.put("UseMovementStatusParameter", new WiatrackPreference(Type.BOOLEAN, "UseMovementStatusParameter", false));
		mAllPreferences.put("UseReasonParameter", new WiatrackPreference(Type.BOOLEAN, "UseReasonParameter", false));
		mAllPreferences.put("UseSavedLastKnownPositon", new WiatrackPreference(Type.BOOLEAN, "UseSavedLastKnownPositon", false));
		mAllPreferences.put("UseStatusParameter", new WiatrackPreference(Type.BOOLEAN, "UseStatusParameter", true));
	}

	/**
	 * These are the only two kinds; isPreferenceString and isPreferenceBoolean compare against
	 * them to classify a key.
	 */
	private enum Type {
		STRING,
		BOOLEAN;
	}
	
	public static final String PREFERENCES_IPSPARAMETERSMASK = "IPSParametersMask";
	public static final String PREFERENCES_STATUSMASK = "StatusMask";
	
	/**
	 * Returns null for any key not in the map, for example a misspelt name. Otherwise it returns a
	 * String or a Boolean, depending on how the entry was built.
	 */
	public static Object getDefaultValue(String key) {
		Object retVal = null;
		WiatrackPreference pref = mAllPreferences.get(key);
		if (pref != null) {
			retVal = pref.getDefaultValue();
		}
		
		return retVal;
	}
	
	/**
	 * True only for a registered STRING entry. A null or empty key, an unknown key or a BOOLEAN
	 * entry gives false; for example "Port" gives true and "Autostart" gives false.
	 */
	public static boolean isPreferenceString(String key) {
		boolean retVal = false;
		
		if ( (key != null) && (key.length() != 0)) {
			WiatrackPreference pref = mAllPreferences.get(key);
			if ((pref != null) && (pref.getType() == Type.STRING)) {
				retVal = true;
			}
		}
		
		return retVal;
	}

	/**
	 * Always false, as are the int and float checks below. Every entry is STRING or BOOLEAN, so
	 * numeric settings such as MaxSpeed are reported as strings.
	 */
	public static boolean isPreferenceLong(String key) {
		return false;
	}

	public static boolean isPreferenceInt(String key) {
		return false;
	}

	public static boolean isPreferenceFloat(String key) {
		return false;
	}

	/**
	 * The same checks as isPreferenceString, but matching BOOLEAN; for example "WriteLog" gives
	 * true and "MaxSpeed" gives false.
	 */
	public static boolean isPreferenceBoolean(String key) {
		boolean retVal = false;
		
		if ( (key != null) && (key.length() != 0)) {
			WiatrackPreference pref = mAllPreferences.get(key);
			if ((pref != null) && (pref.getType() == Type.BOOLEAN)) {
				retVal = true;
			}
		}
		
		return retVal;
	}

	/**
	 * HashMap.keySet never returns null, so after initialisation the array is always built.
	 * toArray sizes it to the number of distinct keys, with duplicates already collapsed, in
	 * unspecified order.
	 */
	public static String[] getAllPreferenceKeys() {
		String[] retVal = null;
		Set<String> preferenceKeys = mAllPreferences.keySet();
		if (preferenceKeys != null) {
			retVal = preferenceKeys.toArray(new String[0]);
		}
		
		return retVal;
	}
	
	/**
	 * The type is stored as given and not checked against the class of the value.
	 */
	public WiatrackPreference(Type type, String key, String defaultValue) {
		super();
		
		mType = type;
		mKey = key;
		mDefaultValue = defaultValue;
	}
	
	/**
	 * The boolean is autoboxed into mDefaultValue; the type passed in is stored as given, like in
	 * the String constructor.
	 */
	public WiatrackPreference(Type type, String key, boolean defaultValue) {
		super();
		
		mType = type;
		mKey = key;
		mDefaultValue = defaultValue;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		// Changes only the stored field. The entry stays in mAllPreferences under the key it was
		// put with, so lookups by the new key will not find it.
		this.mKey = key;
	}

	/**
	 * @return the defaultValue
	 */
	public Object getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(Object defaultValue) {
		// Since the map holds this same object, the new value is what getDefaultValue returns for
		// this entry's key until initPreferenceList rebuilds the map.
		this.mDefaultValue = defaultValue;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return mType;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		// Changes how isPreferenceString and isPreferenceBoolean classify this entry's key,
		// without changing the class of the stored default.
		this.mType = type;
	}
}
