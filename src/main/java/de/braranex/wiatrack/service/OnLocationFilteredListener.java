/*
 * Receives each fix that passes WiatrackLocationListener's time, distance or bearing filter.
 */
package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public interface OnLocationFilteredListener
{
	void onLocationFiltered( WiaTrackerLocation location );
}
