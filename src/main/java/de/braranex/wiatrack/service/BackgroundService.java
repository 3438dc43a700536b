/*
 * Abstract Android service that keeps tracking alive. On creation it reads settings, registers
 * with the application's location listener, lets the subclass build its protocol, holds a partial
 * wake lock and moves to the foreground with a notification. Each filtered location from the
 * listener becomes the recent fix unless it is a default location, and every filtered location is
 * handed to the protocol for saving. A static reference to the live instance lets other code reach
 * the service, and a static listener list lets it learn when the service starts and stops.
 * onDestroy undoes the setup.
 */
package de.braranex.wiatrack.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BackgroundService extends Service implements ProtocolEventListener, OnLocationFilteredListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    public static final long UI_REFRESH_PERIOD = 3000L;
    public static final float DEFAULT_MEASURE_EVERY_METERS = 20.0f;
    public static String TAG = "Wiatrack";
    public static final String HELPER_FILE_NAME = "trace.txt";

    static final public int NOTIFICATION_ID = 4047;
    static long previousRefresh = Long.MIN_VALUE;

    protected NotificationManager notificationMgr;

    /**
     * Static, so it is shared by every instance. Being copy-on-write, notifyServiceListeners can
     * iterate while listeners are added or removed without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();
    private PowerManager.WakeLock mWakeLock;

    protected static LocationManager mgr = null;

    /**
     * Set in onCreate once the protocol exists and again in onStart, then cleared in onDestroy. It
     * is null whenever no instance is live.
     */
    private static BackgroundService self = null;

    public long positionSentAt = Long.MIN_VALUE;

    public boolean stopTimer = false;
    public List<WiaTrackerLocation> notSentLocations = null;
    /**
     * Last non-default filtered fix. The broadcast receiver's immediate save reads it, and
     * onDestroy clears it.
     */
    public WiaTrackerLocation recentLocation = null;
    public SharedPreferences settings;
    protected boolean saveTrackToFile = false;
    protected String protocolSetting = "1";

    FileOutputStream fos_log;


    public static BackgroundService getServiceObject()
    {
        return self;
    }


    private final IBinder mBinder = new LocalBinder();

    protected WiatrackApplication app = null;
    protected Protocol protocol = null;
    protected WiatrackLocationListener locationListener = null;
    /**
     * Subclasses must assign the protocol field here. onCreate hands it to the application, and
     * onLocationFiltered and onDestroy call it without a null check.
     */
    public abstract void initializeProtocol();


    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "Getting App");
        app = (WiatrackApplication)getApplication();
        app.writeToLog("Starting Service!");

        Log.d(TAG, "Init config values");
        // Must run after app is set, because it writes to the application log.
        initConfigValues();

        Log.d(TAG, "app packageName=" + app.getApplicationInfo().packageName);

        Log.d(TAG, "get location manager");
        mgr = (LocationManager)getSystemService(LOCATION_SERVICE);

        Log.d(TAG, "is use mock locations?");
        // The listener comes from the application unless the field was already set. Registering
        // this service happens before start, so filtered fixes reach it from the first one onward.
        if (locationListener == null)
            locationListener = app.getLocationListener();
        locationListener.addOnLocationFilteredListener(BackgroundService.this);

        locationListener.start();

        Log.d(TAG, "initialize protocol");
        initializeProtocol();

        Log.d(TAG, "set protocol");
        // The instance is published only after initializeProtocol, so callers of getServiceObject
        // find a protocol already assigned.
        self = this;
        app.setProtocol(protocol);

        Log.d(TAG, "getSystemService");
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until onDestroy releases it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        notificationMgr = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));

        final Notification notification = app.getStartNotification(R.string.wiatrack_service_started);
        // The fixed NOTIFICATION_ID ties this notification to the foreground state.
        startForeground(NOTIFICATION_ID, notification);

        // Listeners hear of the start only after every setup step above has run.
        notifyServiceListeners(true);

        Log.d(TAG, "onCreate() done");
    }

    protected void issueNotification()
    {
        // hook for subclasses
    }

    protected boolean useNewNotificationService()
    {
        return false;
    }

    protected WiatrackLocationListener createLocationListener(final WiatrackApplication app)
    {
        return new WiatrackLocationListener(app);
    }

    public WiatrackLocationListener getLocationListener()
    {
        return locationListener;
    }

    /**
     * Registers this service for preference changes, which are handled by an empty method, and
     * reads two settings: file saving defaults to false and the protocol to "1".
     */
    protected void initConfigValues()
    {
        Log.d(TAG, "initConfigValues() getApplicationContext()=" + getApplicationContext());
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.registerOnSharedPreferenceChangeListener(this);

        app.writeToLog("Application version: " + app.getAppVersion());
        app.writeToLog("Settings: " + settings.getAll());

        Log.d(TAG, "initConfigValues() before try");
            saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);
            protocolSetting = settings.getString("Protocol", "1");
        Log.d(TAG, "initConfigValues() after try");
    }

    @Override
    public void onDestroy()
    {
        if (locationListener != null)
        {
            // The service unregisters before the listener stops, so the stopped listener has no
            // route back into a service being torn down.
            locationListener.removeOnLocationFilteredListener(this);
            locationListener.stop();
            locationListener = null;
        }

        protocol.shutdown();

        // Passing false leaves the notification visible after the service leaves the foreground.
        stopForeground(false);

        app.writeToLog("Local service disconnected");
        if (fos_log != null)
        {
            try
            {
                fos_log.flush();
                fos_log.close();
                fos_log = null;
            }
            catch (IOException e)
            {
                Log.e(TAG, "Can't close LOG File Output Stream");
            }
        }

        recentLocation = null;
        // Matches the registration made in initConfigValues.
        settings.unregisterOnSharedPreferenceChangeListener(this);
        mWakeLock.release();

        notifyServiceListeners(false);

        // Cleared after listeners are notified, so they can still reach the instance through
        // getServiceObject during serviceStopped.
        self = null;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent i, int startId)
    {
        super.onStart(i, startId);
        // Each start request publishes this instance again as the service object.
        self = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // If app is not set yet, logging goes through Log; otherwise it goes to the application
        // log. The same binder is returned either way.
        if(app == null) {
            Log.d(TAG, "BackgroundService.onBind() 0");
        }else {
            app.writeToLog("BackgroundService.onBind() 0");
        }
        return mBinder;
    }

    protected PendingIntent makeTrackingActivityPendingIntent()
    {
        return app.makeTrackingActivityPendingIntent();
    }

    private void showTrackingNotPossibleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.tracking_not_possible)
                .setMessage(R.string.tracking_not_possible_text)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });
        builder.show();
    }



    /**
     * Default locations still reach the protocol but never replace recentLocation, so an immediate
     * save keeps using the last real fix.
     */
    public void onLocationFiltered(WiaTrackerLocation location)
    {
        if (!location.isDefaultLocation())
        {
            recentLocation = location;
        }
        protocol.saveLocation(location);
    }

    public class LocalBinder extends Binder
    {
        /**
         * Returns the outer service instance directly, which only works for clients in the same
         * process.
         */
        public BackgroundService getService()
        {
            return BackgroundService.this;
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    }

    public static void addServiceListener(ServiceListener listener)
    {
        // The contains check keeps a listener from being registered twice.
        if (!serviceListeners.contains(listener))
        {
            serviceListeners.add(listener);
        }
    }

    public static void removeServiceListener(ServiceListener listener)
    {
        serviceListeners.remove(listener);
    }

    /**
     * Callbacks run on the caller's thread in registration order.
     */
    protected static void notifyServiceListeners(final boolean start)
    {
        for (final ServiceListener listener : serviceListeners)
        {
            if (start)
                listener.serviceStarted();
            else
                listener.serviceStopped();
        }
    }
}
