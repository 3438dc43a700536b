/*
 * Registers for updates from every configured provider with no minimum time or distance. It
 * accepts the first fix that arrives, unregisters, and passes that fix on with its satellite
 * count. Any callback after the first is ignored, even one already queued from another provider.
 */
package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.service.WiatrackLocationListener;

/**
 * Fetches one fresh fix from the LocationProvider setting and hands it once to its listener.
 */
public class RecentLocationFetcher implements LocationListener
{
	private final WiatrackApplication app;
	private RecentLocationListener recentLocationListener = null;
	/**
	 * Never reset, so each instance delivers at most one fix.
	 */
	private boolean fetched = false;

	public RecentLocationFetcher( WiatrackApplication app )
	{
		this.app = app;
	}

	public void setRecentLocationListener( RecentLocationListener listener )
	{
		this.recentLocationListener = listener;
	}

	public void startLocationFetch()
	{
		// Passing the main looper delivers every callback on the main thread, whichever thread
		// starts the fetch.
		for( String provider : WiatrackLocationListener.getProviders( app ))
			getLocationManager().requestLocationUpdates( provider, 0, 0, this, Looper.getMainLooper() );
	}

	private LocationManager getLocationManager()
	{
		return (LocationManager)app.getSystemService( Context.LOCATION_SERVICE );
	}

	@Override
	public void onLocationChanged( Location location )
	{
		if( fetched )
			return;
		fetched = true;
		getLocationManager().removeUpdates( this );
		if( recentLocationListener != null )
			recentLocationListener.recentLocationFetched( WiatrackLocationListener.toWiaTrackerLocation( location ));
	}
}
