/*
 * Base Android application for a location-tracking app: it keeps one static instance, seeds
 * preferences and reads an optional config file from external storage at startup, writes an
 * optional timestamped debug log, and starts, pauses and stops a background service. onCreate
 * calls init, which writes a lock file on first start, seeds preferences, registers for preference
 * changes, reads the mock-location flag, opens the log and creates the location listener. The
 * running service is read from BackgroundService.getServiceObject(). setBackgroundService is
 * called by the static ServiceConnection and by stopping; it registers the service with the shared
 * static Protocol and tells each ServiceListener whether it started. Subclasses supply activity
 * classes, the service action and the tracking pending intent.
 */
package de.braranex.wiatrack;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.preferences.WiatrackPreference;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.util.SerialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listening to preference changes keeps writeLog in step with the "WriteLog" preference while the
 * app runs.
 */
public abstract class WiatrackApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String	TAG										= "Wiatrack";

	private static final String	DEFAULT_EMAILADDRESS					= "info@tracker.example";
	public static final String	DEFAULT_SERVICEFILESDIR					= ".wiatrack";
	public static final String	DEFAULT_TRACKFILESDIR					= "wiatrack";

	public static final String	CONFIG_FILE_NAME						= "wiatrack.cfg";
	public static final String	CONFIG_USEMOCKLOCATIONS					= "usemocklocations";
	public static final String	LOG_FILE_NAME							= "log.txt";

	/**
	 * Returned by getMillisToSleep; 3000 ms is three seconds.
	 */
	public static final long	SLEEPFORMILLIS							= 3000;

	/**
	 * Values held in connectionStatus through setConnectionStatus; a new instance starts at
	 * STATUS_UNKNOWN.
	 */
	public static int STATUS_UNKNOWN = 0;
	public static int STATUS_CONNECTED = 1;
	public static int STATUS_UNKNOWNHOST = 2;
	public static int STATUS_ERROR = 3;

	protected WiatrackLocationListener locationListener;
	/** The moment in time (in millis) when a position was last sent to the server. */
	private long positionSentAt;
	/** <code>true</code> if all debug status messages should be written to a text file. <code>false</code> otherwise. */
	protected boolean	writeLog								= true;
	/**
	 * Stays null if external storage is unavailable or opening fails; writeToLog then retries the
	 * open on every call while logging is on.
	 */
	FileOutputStream fos_log;
	
	/**
	 * Assigned in the constructor, so getContext and getWiatrack return null until the Application
	 * object has been constructed.
	 */
	private static WiatrackApplication	instance;

	private int								connectionStatus						= STATUS_UNKNOWN;

	/** Used to allow / not allow mock locations. True if mock locations shall be used, otherwise false. */
	private boolean useMockLocations = false;
	
	/**
	 * Static, so it is shared by all instances; the service is attached to it as a protocol event
	 * listener only when it is non-null at that moment.
	 */
	private static Protocol protocol = null;
	
	/**
	 * Copy-on-write lets notifyServiceListeners iterate while a listener adds or removes itself
	 * inside its callback without a ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

	/** The settings to use. */
	protected SharedPreferences	preferences = null;

	/**
	** Get the application context.
	**
	** @return the application context.
	*/
	public static Context getContext()
	{
		return instance;
	}

	/**
	** Get the application instance.
	**
	** @return the application instance.
	*/
	public static WiatrackApplication getWiatrack()
	{
		return instance;
	}
	
	/**
	** Check the sdk version.
	**
	** @return <code>true</code> if at least SDK 16 ("Jelly Bean 4.1") is running, otherwise <code>false</code>.
	*/
	public static boolean isSDK16()
	{
		return Build.VERSION.SDK_INT >= 16;
	}

	/**
	** Check the sdk version.
	**
	** @return <code>true</code> if at least SDK 19 ("Kitkat 4.4") is running, otherwise <code>false</code>.
	*/
	public static boolean isSDK19()
	{
		return Build.VERSION.SDK_INT >= 19;
	}
	
	public WiatrackApplication ()
	{
		instance=this;
	}

	protected void init()
	{
		Log.d( TAG, "WiatrackApplication.init() 0" );

		// The lock file marks that the app has started before, so isFirstStart returns false on
		// later launches.
		if( isFirstStart( getApplicationContext() ))
			SerialUtil.writeLockFile( getApplicationContext() );

		// setup preference library for bool, float, int and long
		initPreferences();
		// Registration must follow initPreferences, because preferences is null until then.
		this.preferences.registerOnSharedPreferenceChangeListener( this );

		Hashtable<String, String> configHash = readConfigFromFile();
		if( configHash != null )
		{
			String useMockLocationsValue = configHash.get( CONFIG_USEMOCKLOCATIONS );
			// parseConfigLine already lowercases values, so a line "UseMockLocations = TRUE #
			// test" yields key "usemocklocations" and value "true". The flag is only ever switched
			// on here; any other value leaves it false.
			if( useMockLocationsValue != null && "true".equals( useMockLocationsValue.toLowerCase( Locale.US )))
				setUseMockLocations( true );
		}
		
		// writeLog now holds the "WriteLog" preference read in initPreferences (default false),
		// not the field's initial true. openLogFile also reads "DeleteLogOnAppStart", so it must
		// run after preferences exist.
		if( writeLog && fos_log == null )
			openLogFile();
		
		// Created last, once preferences and the mock-location flag are set; subclasses can supply
		// their own listener through createLocationListener.
		this.locationListener = createLocationListener();
	}

	protected void initPreferences()
	{
		WiatrackPreference.initPreferenceList( this );
		this.preferences=PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		
		// These three keys are rewritten on every start, so any stored value for them is replaced
		// by the defaults each launch; commit writes synchronously.
		preferences.edit().putBoolean("UseDBForLocations", true).commit();
		preferences.edit().putString("ServiceFilesDir", getDefaultServiceFilesDir()).commit();
		preferences.edit().putString("TrackFilesDir", getDefaultTrackFilesDir()).commit();
		
		String id = preferences.getString("Id", "");
		
		// An ID is generated only when none is stored or the stored one is empty.
		if( "".equals(id) )
		{
			SettingsActivity.saveStringSetting( preferences, "Id", SettingsActivity.getDefaultID( this ) );
		}
			
		writeLog=preferences.getBoolean( "WriteLog", false );
	}

	/**
	 * @return false.
	 */
	public boolean isTrialPeriodExpired( long currentDateEpoch )
	{
		return false;
	}

	public void writeToLog( String text )
	{
		if( writeLog )
		{
			try
			{
				// Opening lazily covers logging switched on after init and an earlier open that
				// failed.
				if( fos_log == null )
					openLogFile();
				
				// Each entry looks like "yyyyMMdd HH:mm:ss> text" plus a newline, using the
				// device's local time.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
				String stringToWrite = formatter.format(new Date(System.currentTimeMillis())) + "> " + text + "\n";
				Log.d ( TAG, "Writing to log file:" + stringToWrite);
				if (fos_log != null)
				{
					fos_log.write ( stringToWrite.getBytes() );
					// Flushing after each entry keeps the file current if the process is killed.
					fos_log.flush();
				}
				else
				{
					Log.e( TAG, "fos_log not initialized. SD card not ready?");
				}
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
				Log.e( TAG, "FileNotFoundException: " + e );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				Log.e( TAG, "IOException:" + e );
			}
		}
	}

	protected void openLogFile()
	{
		if( writeLog )
		{
			try
			{
				File extStorageDir = android.os.Environment.getExternalStorageDirectory();

				if (extStorageDir == null)
				{
					Log.d(TAG, "extStorageDir == null");
				}
				else
				{
					String fullWiaTrackDirPath = extStorageDir.getAbsolutePath() + "/" + getServiceFilesDirectory();
					File wiaTrackDir = new File(fullWiaTrackDirPath);

					// Creates the service files directory under external storage when it does not
					// exist yet.
					if (wiaTrackDir.exists() == false || wiaTrackDir.isDirectory() == false)
						wiaTrackDir.mkdirs();
					
					boolean appendToLog = true;
					
					// The preference defaults to true, so the file is truncated whenever the
					// stream is opened, including a lazy open from writeToLog, unless the user
					// turned this off.
					if (this.preferences.getBoolean("DeleteLogOnAppStart", true))
					{
						appendToLog = false;	// Then overwrite existing file.
					}
					
					fos_log = new FileOutputStream(new File(fullWiaTrackDirPath + "/" + LOG_FILE_NAME), appendToLog);
				}
			}
			catch (Exception e)
			{
				// Any failure, such as a storage permission error, leaves fos_log null, and
				// writeToLog then logs that the card may not be ready.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, a read fails, or no line parses; for a repeated key
	 * the later line wins.
	 */
	private Hashtable<String, String> readConfigFromFile()
	{
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getServiceFilesDirectory();
		Hashtable<String, String> hash = null;

		File file = new File( fullWiaTrackDirPath + "/" + CONFIG_FILE_NAME );
		if( file.exists() )
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream( file );
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		        String line;
		        while( (line = reader.readLine()) != null)
		        {
		            String[] parts = parseConfigLine(line);
		            if( parts != null )
		            {
		            	// The table is created lazily, so a file with only empty or invalid lines
		            	// still yields null.
		            	if( hash == null )
		            		hash = new Hashtable<String, String>();
		            	
		            	hash.put( parts[0], parts[1] );
		            }
		        }
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( IOException e )
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				if( is != null )
					try { is.close(); } catch( IOException e ) { e.printStackTrace(); }
			}
		}
		
		return hash;
	}

	/**
	** Parses a config line and returns the key/value pair separated by an '='.<br>
	** Possible comments after the value are removed.<br>
	** Only one '=' is allowed.<br>
	** Existing spaces around key and value are removed.
	**
	** @param	line	the line to be parsed
	** @return			the key/value pair separated by an '=', or the key with an empty value if no '=' was found, or null if the line was empty or invalid
	*/
	public static String[] parseConfigLine( String line )
	{
		// Remove possible '#' char and everything after it
		int commentBegin = line.indexOf('#');
		if( commentBegin != -1 )
		{
			line = line.substring(0,commentBegin);
		}
		
		// After stripping, a pure comment line such as "# note" is empty and returns null.
		if( line != null && line.length() > 0 )
		{
			// Split line into parameter and value
			String [] parts = line.split("=");
			// String.split drops trailing empty parts, so "key=" gives one part and becomes key
			// with empty value, while "a=b=c" gives three parts and returns null. A blank line of
			// spaces gives one part and returns an empty key. Example: "Port = 80 # x" becomes
			// ["port", "80"].
			if( parts.length == 2 )
			{
				parts[0] = parts[0].trim().toLowerCase( Locale.US );
				parts[1] = parts[1].trim().toLowerCase( Locale.US );
				return parts;
			}
			else if( parts.length == 1 )
			{
				String[] parts_new = {"",""};
				parts_new[0] = parts[0].trim().toLowerCase( Locale.US );
				parts_new[1] = "";
				return parts_new;
			}
		}
		
		return null;
	}
	
	public void setUseMockLocations( boolean useMockLocations )
	{
		this.useMockLocations = useMockLocations;
	}

	public boolean isUseMockLocations()
	{
		return this.useMockLocations;
	}
	
	public int getConnectionStatus()
	{
		return connectionStatus;
	}

	public void setConnectionStatus( int connectionStatus )
	{
		this.connectionStatus = connectionStatus;
	}
	
	public long getPositionSentAt()
	{
		return positionSentAt;
	}

	public void setPositionSentAt( long positionSentAt )
	{
		this.positionSentAt = positionSentAt;
		Log.d (TAG, "Setting positionSentAt=" + positionSentAt);
	}

	/**
	 * Although an instance method, it sets the static field; a protocol set after the service is
	 * bound gets the service as listener only on the next setBackgroundService call.
	 */
	public void setProtocol(Protocol protocol)
	{
		WiatrackApplication.protocol = protocol;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	
	/** Defines callbacks for service binding. */
	private static ServiceConnection mConnection = new ServiceConnection()
	{

		// The cast only works when the binder comes from BackgroundService in this same process;
		// any other binder throws ClassCastException.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d ( TAG, "onServiceConnected()" );
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
			setBackgroundService( binder.getService() );
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.d ( TAG, "onServiceDisconnected()" );
			// Passing null notifies every service listener that the service stopped.
			setBackgroundService( null );
		}
	};

	/**
	 * Replaces the connection for all instances, since the field is static.
	 */
	public void setServiceConnection (ServiceConnection serviceConnection)
	{
		mConnection = serviceConnection;
	}
	
	public ServiceConnection getServiceConnection()
	{
		return mConnection;
	}
	
	/**
	 * The argument is not stored here; getBackgroundService reads
	 * BackgroundService.getServiceObject(). Listeners hear started for a non-null argument and
	 * stopped for null.
	 */
	public static void setBackgroundService(BackgroundService backgroundService)
	{
		Log.d ( TAG, "Background service has been set: " + backgroundService );
		
    	if (protocol != null)
    	{
    		protocol.addProtocolEventListener( backgroundService );
    	}

		notifyServiceListeners( backgroundService != null );
	}
	
	public BackgroundService getBackgroundService()
	{
		return BackgroundService.getServiceObject();
	}
	
	public void requestStartOrStopService()
	{
		writeToLog( "startStopServiceButton.onClick() 0" );
		startOrStopService();
		writeToLog( "startStopServiceButton.onClick() 100" );
	}
	
	/**
	 * Toggles on whether BackgroundService currently reports a service object; starting is
	 * asynchronous, so the object may appear only later.
	 */
	public void startOrStopService()
	{
		if( getBackgroundService() == null )
			startService();
		else
			stopService();
	}
	
	public void startService()
	{
		startService_internal();
	}
	
	public void startService_internal()
	{
		// The start runs on a new thread so the caller, typically the UI thread, returns at once;
		// the log line below may appear before the thread's entries.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				writeToLog( "WiatrackApplication.startService_internal().run() 0" );
				Intent serviceIntent = new Intent();
				// Inside the Runnable, startService(Intent) resolves to the Context method of this
				// application, not the no-argument startService of this class.
				serviceIntent.setAction( getServiceFullName() );
				
				// From Lollipop on, implicit service intents are rejected, so the intent is
				// resolved to one explicit component where possible.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				{
					// With no single match, the package alone keeps the intent startable.
					Intent explicitIntent = createExplicitFromImplicitIntent(WiatrackApplication.getContext(), serviceIntent);
					startService(explicitIntent != null ? explicitIntent : serviceIntent.setPackage(getPackageName()));
				}
				else
				{
					startService(serviceIntent);
				}
				writeToLog( "WiatrackApplication.startService_internal().run() 100" );
			}
		};
		Thread t = new Thread( r );
		t.start();
		Log.d( getClass().getSimpleName(), "startService_internal()" );
	}

	/*
	** Converts an implicit service intent into an explicit one.
	**
	** @param context
	** @param implicitIntent
	** @return intent or null
	 */
	public static Intent createExplicitFromImplicitIntent( Context context, Intent implicitIntent)
	{
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices( implicitIntent, 0 );

		// Make sure only one match was found
		if (resolveInfo == null || resolveInfo.size() != 1)
		{
			// Zero or several matching services give null, leaving the caller to decide how to
			// target the service.
			return null;
		}

		// Get component info and create ComponentName
		ResolveInfo serviceInfo = resolveInfo.get( 0 );
		// The package and class of the single match identify the component that makes the intent
		// explicit.
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName( packageName, className );

		// Create a new intent. Use the old one for extras and such reuse
		Intent explicitIntent = new Intent( implicitIntent);

		// A component must be set for the intent
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	public void pauseService_internal()
	{
		Log.d( getClass().getSimpleName(), "pauseService_internal() 0" );
		
		// Stopping first with false keeps the existing notification, which the notify below then
		// replaces because it uses the same ID.
		stopService_internal(false); // do not delete notification.

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = getPauseNotification(R.string.wiatrack_service_paused);
		nm.notify(BackgroundService.NOTIFICATION_ID, notification);

		Log.d( getClass().getSimpleName(), "pauseService_internal() 100" );
	}

	public void pauseService()
	{
		pauseService_internal();
	}
	
	public void stopService()
	{
		stopService_internal();
	}
	
	public void stopService_internal()
	{
		stopService_internal(true);	// Also delete notification.
	}
	
	public void stopService_internal(boolean reallyStop)
	{
		// The service is detached from the protocol before it is stopped so no protocol events
		// reach it afterwards.
		if (protocol != null && getBackgroundService() != null)
		{
    		protocol.removeProtocolEventListener( getBackgroundService() );
		}
		  	 
		Log.d ( TAG, "mConnection=" + mConnection );
		if( getBackgroundService() != null )
		{
			// stopForeground(false) leaves the notification in place, so pausing can replace it or
			// cancelNotification can remove it.
			getBackgroundService().stopForeground(false);
			getBackgroundService().stopSelf();
		}
		// Listeners are told the service stopped even when none was running.
		setBackgroundService( null );

		if( reallyStop )
		{
			// cancelAll removes every notification of this app, the config notifications included.
			cancelNotification();
		}

		Log.d( getClass().getSimpleName(), "stopService()" );
	}
	
	public String getPassword()
	{
		
		// Returns null before init has set preferences, and an empty string when no password is
		// stored.
		if( preferences != null )
			return preferences.getString( "Password", "" );
		else
			return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// init runs after super.onCreate() so the application context is ready for preferences and
		// file access.
		init();
	}
	
	public long getMillisToSleep()
	{
		return SLEEPFORMILLIS;
	}

	public String getDefaultEmailAddress()
	{
		return DEFAULT_EMAILADDRESS;
	}
	
	public int getDefaultMeasureEveryMeters()
	{
		return 35;
	}
	
	public int getDefaultMeasureEverySeconds()
	{
		return 5;
	}
	
	public int getDefaultSendEvery()
	{
		return 60;
	}
	
	/**
	 * Returns the default, not the "ServiceFilesDir" preference; both hold the same value because
	 * initPreferences writes that default on each start.
	 */
	public String getServiceFilesDirectory()
	{
		return getDefaultServiceFilesDir();
	}

	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	public boolean isServiceRunning()
	{
		return getBackgroundService() != null;
	}

	protected boolean isFirstStart(Context context)
	{
		File lockFile = SerialUtil.getLockFile( context );
		// A missing lock file means the app has not started before on this storage.
		return lockFile.exists() == false;
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
	{
		if("WriteLog".equals(key))
		{
			// Switching logging off does not close fos_log; switching it on opens the file lazily
			// at the next writeToLog.
			this.writeLog = preferences.getBoolean("WriteLog", false);
		}
	}

	public boolean importPropertiesToPreferences(Properties props)
	{
		boolean showNotification=false;
		for( Enumeration<Object> keys = props.keys(); keys.hasMoreElements(); )
		{
			String key = (String)keys.nextElement();
			String value = (String)props.get(key);
			// The non-short-circuit |= makes every key get imported; the result is true if at
			// least one key was valid. Keys and values must be Strings or the cast throws.
			showNotification |= importPreference(key, value);
		}
		return showNotification;
	}
	
	public boolean getBooleanPreference(String key, boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}

	public String getStringPreference(String key, String defaultValue)
	{
		return preferences.getString(key, defaultValue);
	}

	/*
	** Imports a preference setting if it is a valid key
	**
	** @param key
	** @param value
	** @return true if a key was imported, false if no valid key was found.
	 */
	public boolean importPreference(String key, String value)
	{
		boolean imported = false;
		if( WiatrackPreference.isPreferenceBoolean(key) )
		{
			preferences.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
			imported = true;
			writeToLog("Imported " + key + "=" + value);
		}
		else if( WiatrackPreference.isPreferenceFloat(key) )
		{
			preferences.edit().putFloat(key, Float.parseFloat(value)).commit();
			imported = true;
			writeToLog("Imported " + key + "=" + value);
		}
		else if( WiatrackPreference.isPreferenceInt(key) )
		{
			preferences.edit().putInt(key, Integer.parseInt(value)).commit();
			imported = true;
			writeToLog("Imported " + key + "=" + value);
		}
		else if( WiatrackPreference.isPreferenceLong(key) )
		{
			preferences.edit().putLong(key, Long.parseLong(value)).commit();
			imported = true;
			writeToLog("Imported " + key + "=" + value);
		}
		else if( WiatrackPreference.isPreferenceString(key) )
		{
			preferences.edit().putString(key, value).commit();
			imported = true;
			writeToLog("Imported " + key + "=" + value);
		}
		if( !imported )
			writeToLog ( "Invalid key " + key + "=" + value);
		return imported;
	}

	public void showRemoteConfigNotAllowedNotification()
	{
		showConfigNotification( android.R.drawable.ic_dialog_alert, R.string.remotecfgnotallowed_title, R.string.remotecfgnotallowed_text, getSettingsActivityClass() );
	}

	public void showConfigChangedNotification()
	{
		showConfigNotification( R.drawable.notification_remotecfg, R.string.remotecfg_title, R.string.remotecfg_text, getSettingsActivityClass() );
	}

	/**
	 * Each config notification is posted under ID 1, so a new one replaces the previous one;
	 * tapping it opens activityToStart.
	 */
	public void showConfigNotification(int icon, int titleID, int textID, Class<?> activityToStart)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = getText(titleID);

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getText(titleID);
		CharSequence contentText = getText(textID);
		Intent notificationIntent = new Intent(this, activityToStart);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,	contentIntent);

		mNotificationManager.notify(1, notification);
	}

	abstract public Class<?> getMainMenuActivityClass();

	abstract public Class<?> getSettingsActivityClass();

	abstract public Class<?> getTrackingActivityClass();

	/**
	 * Used as the action of the intent that starts the service.
	 */
	abstract public String getServiceFullName();

	/**
	 * Supplies the content intent that every service notification opens when tapped.
	 */
	abstract public PendingIntent makeTrackingActivityPendingIntent();

	public String getAppVersion()
	{
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			// Falls back to this marker when the package manager cannot find this app's own
			// package.
			versionName = "VERSION_UNKNOWN";
			writeToLog( "Can't fetch version name." );
		}
		return versionName;
	}

	public String getDefaultServiceFilesDir()
	{
		return DEFAULT_SERVICEFILESDIR;
	}

	public String getDefaultTrackFilesDir()
	{
		return DEFAULT_TRACKFILESDIR;
	}
	
	public String getDefaultServer()
	{
		return "193.193.165.165";
	}
	
	public int getDefaultPort()
	{
		return 20385;
	}

	public boolean getDefaultUseSavedLastKnownPosition()
	{
		return false;
	}

	/**
	 * Called once from init; subclasses override it to supply their own listener type.
	 */
	public WiatrackLocationListener createLocationListener()
	{
		return new WiatrackLocationListener( this );
	}

	public WiatrackLocationListener getLocationListener()
	{
		return this.locationListener;
	}

	public static void addServiceListener(ServiceListener serviceListener)
	{
		// Duplicates, judged by equals, are ignored, so a listener is notified once per event.
		if (!serviceListeners.contains(serviceListener))
		{
			WiatrackApplication.serviceListeners.add(serviceListener);
		}
	}
	
	public static void removeServiceListener(ServiceListener serviceListener)
	{
		WiatrackApplication.serviceListeners.remove(serviceListener);
	}

	protected static void notifyServiceListeners( boolean started )
	{
		// Callbacks run on the thread that changed the service state, for example the thread
		// calling stopService.
		for (ServiceListener listener : serviceListeners) 
		{
			if (started)
			{
				listener.serviceStarted();
			}
			else
			{
				listener.serviceStopped();
			}
		}
	}

	/**
	 * Replaced by each new-style start or pause notification and cleared by cancelNotification.
	 */
	private static NotificationCompat.Builder sNotificationBuilder = null;

	private void cancelNotification()
	{
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel all notifications.
		nm.cancelAll();

		sNotificationBuilder = null;
	}

	public Notification getStartNotification(int stringToDisplay)
	{
		// From SDK 16 on, an ongoing builder notification is used; older systems get the legacy
		// form.
		return (isSDK16()?getNotification_new(stringToDisplay):getNotification_old(stringToDisplay));
	}

	public Notification getPauseNotification(int stringToDisplay)
	{
		// On systems before SDK 16, pausing uses the same legacy notification as starting,
		// differing only in its text.
		return (isSDK16()?getPauseNotification_new(stringToDisplay):getNotification_old(stringToDisplay));
	}

	@TargetApi (Build.VERSION_CODES.KITKAT)
	protected Notification getPauseNotification_new( int stringToDisplay )
	{
		CharSequence text = getText(stringToDisplay);

		sNotificationBuilder = new NotificationCompat.Builder(this);

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		Notification notification = sNotificationBuilder
				.setContentTitle(text)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_stat_service)
				.setOngoing(true)
				.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;	// The notification is not removed by "clear all".

		return notification;
	}

	@TargetApi (Build.VERSION_CODES.KITKAT)
	protected Notification getNotification_new( int stringToDisplay )
	{
		CharSequence text = getText(stringToDisplay);

		sNotificationBuilder = new NotificationCompat.Builder(this);

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		Notification notification = sNotificationBuilder
				.setContentTitle(text)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_stat_service)
				.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;	// The notification is not removed by "clear all".

		return notification;
	}

	protected Notification getNotification_old( int stringToDisplay )
	{
		CharSequence text = getText(stringToDisplay);

		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_service)
				.setContentTitle(text)
				.setWhen(System.currentTimeMillis())
				.build();

		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		// setLatestEventInfo replaces the builder's content with the service name as title and the
		// given text as body, adding the tracking content intent.
		notification.setLatestEventInfo( this, getText(R.string.wiatrack_service), text, contentIntent );
		notification.flags |= Notification.FLAG_NO_CLEAR;	// The notification is not removed by "clear all".

		return notification;
	}

	protected PendingIntent makeStartPendingIntent()
	{
		Intent intent = new Intent();
		intent.setAction("wiatrack.intent.action.START_SERVICE");
		// The three broadcast intents share request code 0 but have different actions, so
		// PendingIntent keeps them distinct.
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	protected PendingIntent makeStopPendingIntent()
	{
		Intent intent = new Intent();
		intent.setAction("wiatrack.intent.action.STOP_SERVICE");
		return PendingIntent.getBroadcast( this, 0, intent, 0 );
	}

	protected PendingIntent makePausePendingIntent()
	{
		Intent intent = new Intent();
		intent.setAction( "wiatrack.intent.action.PAUSE_SERVICE" );
		return PendingIntent.getBroadcast( this, 0, intent, 0 );
	}
}
