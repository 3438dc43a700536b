/*
 * Receives the single fix a RecentLocationFetcher obtains, already converted to
 * WiaTrackerLocation.
 */
package de.braranex.wiatrack.util.location;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public interface RecentLocationListener
{
	void recentLocationFetched( WiaTrackerLocation location );
}
