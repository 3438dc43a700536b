/*
 * Boot receiver that subclasses complete by naming their service class. On the boot-completed
 * broadcast it starts that service, but only when the Autostart preference is set. That preference
 * defaults to off, and any other action is ignored.
 */
package de.braranex.wiatrack.wialon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.activity.SettingsActivity;

/**
 * Starts the background service at boot when the Autostart setting is on.
 */
public abstract class BootUpReceiver extends BroadcastReceiver
{
	protected abstract Class<?> getBackgroundServiceClass();

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() )
				&& PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( SettingsActivity.PREFERENCES_AUTOSTART, false ))
			context.startService( new Intent( context, getBackgroundServiceClass() ));
	}
}
