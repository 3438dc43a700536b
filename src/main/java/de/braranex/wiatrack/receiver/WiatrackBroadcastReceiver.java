/*
 * Receives broadcast intents and maps each of five action strings either to a service command on
 * the application object or to a location save. Start and stop both go through the same
 * requestStartOrStopService call, while pause has its own call. Both save actions first copy every
 * intent extra into a table of string parameters. The immediate save builds a location at once
 * from the running service's stored fix. The ordinary save starts a fetcher and saves later from
 * its callback.
 */
package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.util.location.RecentLocationListener;

import java.util.Hashtable;

public class WiatrackBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION_START = "wiatrack.intent.action.START_SERVICE";
    public static final String ACTION_PAUSE = "wiatrack.intent.action.PAUSE_SERVICE";
    public static final String ACTION_STOP = "wiatrack.intent.action.STOP_SERVICE";
    public static final String ACTION_SAVE_LOCATION = "wiatrack.intent.action.SAVE_LOCATION";
    public static final String ACTION_SAVE_LOCATION_IMMEDIATELY = "wiatrack.intent.action.SAVE_LOCATION_IMMEDIATELY";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        final WiatrackApplication app = (WiatrackApplication)context.getApplicationContext();
        final String password = app.getPassword();
        // True only for a non-null, non-empty password. With no password the action still runs,
        // but the notification drawer is left open.
        boolean showNotification = password != null && password.length() > 0;
        Log.e("TESTJORDAN", action);
        // An action matching none of the five constants passes every branch and does nothing
        // beyond the log call.
        if (ACTION_START.equals(action)) {
            app.writeToLog("Start intent received. Starting service...");
            if (showNotification) closeNotificationDrawer(context);
            // Start and stop make the same call, so the application decides whether the service
            // starts or stops, not the action string.
            app.requestStartOrStopService();
        }
        else if (ACTION_PAUSE.equals(action)) {
            app.writeToLog("Pause intent received. Pausing service...");
            if (showNotification) closeNotificationDrawer(context);
            app.pauseService();
        }
        else if (ACTION_STOP.equals(action)) {
            app.writeToLog("Stop intent received. Stopping service...");
            if (showNotification) closeNotificationDrawer(context);
            app.requestStartOrStopService();
        }
        else if (ACTION_SAVE_LOCATION.equals(action)) {
            app.writeToLog("Save location intent received. Saving actual location...");
            final Hashtable<String, LocationParameter> parameters = fetchParameters(intent);
            saveLocation(app, parameters, false);
        }
        else if (ACTION_SAVE_LOCATION_IMMEDIATELY.equals(action)) {
            app.writeToLog("Save location immediately intent received. Saving actual location...");
            final Hashtable<String, LocationParameter> parameters = fetchParameters(intent);
            saveLocation(app, parameters, true);
        }
    }

    private void closeNotificationDrawer(final Context context)
    {
        // This system broadcast asks the notification shade and other system dialogs to close.
        Intent it = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
        context.sendBroadcast(it);
    }

    /**
     * Returns null when the intent has no extras or an empty bundle, because the table is created
     * only when the first key arrives; callers check for null. Each value is stored as its
     * String.valueOf text typed TYPE_STRING, so an int extra 5 becomes "5" and a null extra
     * becomes "null".
     */
    private Hashtable<String, LocationParameter> fetchParameters(final Intent intent)
    {
        final Bundle bundle = intent.getExtras();
        Hashtable<String, LocationParameter> parameters = null;
        if (bundle == null)
            return parameters;

        for (final String key : bundle.keySet()) {
            if (parameters == null)
                parameters = new Hashtable<String, LocationParameter>();

            parameters.put(key, new LocationParameter(key, LocationParameter.TYPE_STRING, String.valueOf(bundle.get(key))));
        }

        return parameters;
    }

    /**
     * With saveImmediately set, the save uses the service's stored fix synchronously. Otherwise it
     * fetches a fresh fix asynchronously, and the save happens after onReceive has returned.
     */
    private void saveLocation(final WiatrackApplication app, final Hashtable<String, LocationParameter> parameters, final boolean saveImmediately)
    {
        if (saveImmediately) {
            final Protocol protocol = app.getProtocol();
            // When the protocol or the background service is missing, nothing is saved and nothing
            // is reported.
            if (protocol != null && app.getBackgroundService() != null) {
                WiaTrackerLocation location = app.getBackgroundService().recentLocation;

                // With no fix yet, an empty GPS location with zero satellites is used. Otherwise a
                // new object is built from the stored fix and its satellite count, and that new
                // object, not the service's field, receives the time and parameters.
                if (location == null)
                    location = new WiaTrackerLocation(new Location(LocationManager.GPS_PROVIDER), (byte) 0);
                else
                    location = new WiaTrackerLocation(location, location.getNumberOfSatellites());

                // The saved record carries the moment of the request rather than the time of the
                // fix.
                location.setTime(System.currentTimeMillis());
                // The same location is passed as both arguments.
                final Hashtable<String, LocationParameter> hash = app.getBackgroundService().getLocationListener().getCurrentParameters(location, location);
                if (hash != null)
                    location.addAllParameters(hash);

                // Intent parameters are added after the listener's parameters.
                if (parameters != null)
                    location.addAllParameters(parameters);

                protocol.saveLocation(location);
            }
        }
        else {
            // The fetcher reports through the listener below once a fix is available.
            final RecentLocationFetcher fetcher = new RecentLocationFetcher(app);
            fetcher.setRecentLocationListener(new RecentLocationListener()
            {
                @Override
                public void recentLocationFetched(WiaTrackerLocation location)
                {
                    // The protocol is read again at callback time. If it is null by then, the
                    // fetched location is dropped.
                    final Protocol protocol = app.getProtocol();
                    if (protocol != null) {
                        // This uses setParameters rather than addAllParameters. With no extras,
                        // the fetched location keeps the parameters it already had.
                        if (parameters != null)
                            location.setParameters(parameters);

                        protocol.saveLocation(location);
                    }
                }
            });

            fetcher.startLocationFetch();
        }
    }
}
