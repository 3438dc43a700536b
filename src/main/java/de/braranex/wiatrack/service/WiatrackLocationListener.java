package de.braranex.wiatrack.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the fixes of the chosen location provider and hands on those that pass the filter: the
 * first one, and then one whenever MeasureEverySeconds have gone by, it lies MeasureEveryMeters away
 * or its bearing turned by MeasureEveryDegrees since the last fix that passed.
 */
public class WiatrackLocationListener implements LocationListener
{
	private final WiatrackApplication app;
	private final CopyOnWriteArrayList<OnLocationFilteredListener> listeners = new CopyOnWriteArrayList<OnLocationFilteredListener>();
	/** The last fix that passed the filter, null before the first. */
	private Location lastLocation = null;

	public WiatrackLocationListener( WiatrackApplication app )
	{
		this.app = app;
	}

	/**
	 * The providers of the LocationProvider setting: "gpsandnetwork" stands for both.
	 */
	public static String[] getProviders( WiatrackApplication app )
	{
		String providerSetting = app.getPreferences().getString( SettingsActivity.PREFERENCES_LOCATIONPROVIDER, SettingsActivity.DEFAULT_LOCATIONPROVIDER );
		if( SettingsActivity.LOCATIONPROVIDER_GPS_AND_NETWORK.equals( providerSetting ))
			return new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		return new String[] { providerSetting };
	}

	/**
	 * The fix with its satellite count from the "satellites" extra, 0 without.
	 */
	public static WiaTrackerLocation toWiaTrackerLocation( Location location )
	{
		int satellites = location.getExtras() == null ? 0 : location.getExtras().getInt( "satellites", 0 );
		return new WiaTrackerLocation( location, (byte)satellites );
	}

	private int getIntSetting( String key, int defaultValue )
	{
		try
		{
			return Integer.parseInt( app.getPreferences().getString( key, "" + defaultValue ));
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	public void start()
	{
		lastLocation = null;
		LocationManager mgr = (LocationManager)app.getSystemService( Context.LOCATION_SERVICE );
		long minTime = getIntSetting( SettingsActivity.PREFERENCES_MINSECONDS_LOCATIONUPDATE, SettingsActivity.DEFAULT_MIN_SECONDS_LOCATION_UPDATE ) * 1000L;
		float minDistance = getIntSetting( SettingsActivity.PREFERENCES_MINMETERS_LOCATIONUPDATE, SettingsActivity.DEFAULT_MIN_METERS_LOCATION_UPDATE );
		for( String provider : getProviders( app ))
			mgr.requestLocationUpdates( provider, minTime, minDistance, this );
	}

	public void stop()
	{
		((LocationManager)app.getSystemService( Context.LOCATION_SERVICE )).removeUpdates( this );
	}

	public void addOnLocationFilteredListener( OnLocationFilteredListener listener )
	{
		listeners.addIfAbsent( listener );
	}

	public void removeOnLocationFilteredListener( OnLocationFilteredListener listener )
	{
		listeners.remove( listener );
	}

	@Override
	public void onLocationChanged( Location location )
	{
		if( location.isFromMockProvider() && !app.isUseMockLocations() )
			return;

		SharedPreferences settings = app.getPreferences();
		if( settings.getBoolean( SettingsActivity.PREFERENCES_FILTERLOCATIONS, true )
				&& location.getAccuracy() > getIntSetting( SettingsActivity.PREFERENCES_MAXACCURACY, SettingsActivity.DEFAULT_MAXACCURACY ))
			return;

		int reason = getReason( location, lastLocation );
		if( reason == LocationParameter.REASON_NOREASON )
			return;

		WiaTrackerLocation filtered = toWiaTrackerLocation( location );
		filtered.addAllParameters( getReasonParameters( reason ));
		lastLocation = location;

		for( OnLocationFilteredListener listener : listeners )
			listener.onLocationFiltered( filtered );
	}

	/**
	 * The LocationParameter.REASON_ of the rule that lets the location pass after the previous one,
	 * or REASON_NOREASON when none does.
	 */
	private int getReason( Location location, Location previous )
	{
		if( previous == null )
			return LocationParameter.REASON_POWER_ON;

		if( location.getTime() - previous.getTime() >= getIntSetting( SettingsActivity.PREFERENCES_MEASUREEVERYSECONDS, app.getDefaultMeasureEverySeconds() ) * 1000L )
			return LocationParameter.REASON_INTERVAL_TIMER;

		if( location.distanceTo( previous ) >= getIntSetting( SettingsActivity.PREFERENCES_MEASUREEVERYMETERS, app.getDefaultMeasureEveryMeters() ))
			return LocationParameter.REASON_DISTANCE;

		float turned = Math.abs( location.getBearing() - previous.getBearing() ) % 360;
		if( Math.min( turned, 360 - turned ) >= getIntSetting( SettingsActivity.PREFERENCES_MEASUREEVERYDEGREES, SettingsActivity.DEFAULT_MEASURE_EVERY_DEGREES ))
			return LocationParameter.REASON_DIRECTION_CHANGED;

		return LocationParameter.REASON_NOREASON;
	}

	/**
	 * With UseReasonParameter on, a table holding the reason parameter named by
	 * ReasonParameterName; null with the setting off.
	 */
	public Hashtable<String, LocationParameter> getCurrentParameters( Location location, Location previous )
	{
		return getReasonParameters( getReason( location, previous ));
	}

	private Hashtable<String, LocationParameter> getReasonParameters( int reason )
	{
		SharedPreferences settings = app.getPreferences();
		if( !settings.getBoolean( SettingsActivity.PREFERENCES_USEREASONPARAMETER, false ))
			return null;

		String name = settings.getString( SettingsActivity.PREFERENCES_REASONPARAMETERNAME, SettingsActivity.DEFAULT_REASONPARAMETERNAME );
		Hashtable<String, LocationParameter> parameters = new Hashtable<String, LocationParameter>();
		parameters.put( name, new LocationParameter( name, LocationParameter.TYPE_INT, "" + reason ));
		return parameters;
	}
}
