package de.braranex.wiatrack.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The lock file in the app's private files folder marks that the app has been started before.
 */
public class SerialUtil
{
	public static final String LOCK_FILE_NAME = "wiatrack.lock";

	public static File getLockFile( Context context )
	{
		return new File( context.getFilesDir(), LOCK_FILE_NAME );
	}

	public static void writeLockFile( Context context )
	{
		try
		{
			getLockFile( context ).createNewFile();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
}
