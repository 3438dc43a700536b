/*
 * SQLite queue of locations in one table. insertLocation writes a row with its sent flag.
 * getFirstUnsentLocation reads back the oldest unsent row. markLocationAsSent flags rows by
 * timestamp, and deleteAllSentLocations removes the flagged ones.
 */
package de.braranex.wiatrack.wialon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;

import de.braranex.wiatrack.model.WiaTrackerLocation;

/**
 * Stores the locations to be sent, with the columns of WiaTrackerLocation.getDBColumns(). A
 * location is known by its time; sent is 0 or 1.
 */
public class DBHelper extends SQLiteOpenHelper
{
	public static final String DB_NAME = "wiatrack.db";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, discarding every stored location.
	 */
	public static final int DB_VERSION = 1;
	public static final String TABLE_LOCATIONS = "locations";

	public DBHelper( Context context )
	{
		super( context, DB_NAME, null, DB_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		db.execSQL( "CREATE TABLE " + TABLE_LOCATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, latitude REAL, longitude REAL, altitude REAL, "
				+ "speed REAL, bearing REAL, accuracy REAL, numOfSatellites INTEGER, paramString TEXT, sent INTEGER)" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		db.execSQL( "DROP TABLE IF EXISTS " + TABLE_LOCATIONS );
		onCreate( db );
	}

	public void insertLocation( WiaTrackerLocation location )
	{
		ContentValues values = new ContentValues();
		values.put( "time", location.getTime() );
		values.put( "latitude", location.getLatitude() );
		values.put( "longitude", location.getLongitude() );
		values.put( "altitude", location.getAltitude() );
		values.put( "speed", location.getSpeed() );
		values.put( "bearing", location.getBearing() );
		values.put( "accuracy", location.getAccuracy() );
		values.put( "numOfSatellites", location.getNumberOfSatellites() );
		values.put( "paramString", location.getParameterString() );
		values.put( "sent", location.isSent() ? 1 : 0 );
		getWritableDatabase().insert( TABLE_LOCATIONS, null, values );
	}

	/**
	 * The oldest location not sent yet, with its parameters, or null.
	 */
	public WiaTrackerLocation getFirstUnsentLocation()
	{
		// Columns are read by position, so getDBColumns() must list time, latitude, longitude,
		// altitude, speed, bearing, accuracy, numOfSatellites and paramString in that order.
		// Ordering by time then _id with limit 1 picks the oldest row, and among equal times the
		// first inserted.
		Cursor cursor = getReadableDatabase().query( TABLE_LOCATIONS, WiaTrackerLocation.getDBColumns(), "sent = ?", new String[] { "0" },
				null, null, "time, _id", "1" );
		try
		{
			if( !cursor.moveToFirst() )
				return null;

			// The new Location only holds the values: the row's fields overwrite it below. Its
			// provider always reads as GPS.
			WiaTrackerLocation location = new WiaTrackerLocation( new Location( LocationManager.GPS_PROVIDER ), (byte)cursor.getInt( 7 ),
					WiaTrackerLocation.parseParameterString( cursor.getString( 8 )));
			location.setTime( cursor.getLong( 0 ));
			location.setLatitude( cursor.getDouble( 1 ));
			location.setLongitude( cursor.getDouble( 2 ));
			location.setAltitude( cursor.getDouble( 3 ));
			location.setSpeed( cursor.getFloat( 4 ));
			location.setBearing( cursor.getFloat( 5 ));
			location.setAccuracy( cursor.getFloat( 6 ));
			return location;
		}
		finally
		{
			// Closing in finally releases the cursor on the null return and on any exception.
			cursor.close();
		}
	}

	public void markLocationAsSent( long time )
	{
		ContentValues values = new ContentValues();
		values.put( "sent", 1 );
		// Matches on time alone, so every row with that timestamp is marked, including rows not
		// yet read.
		getWritableDatabase().update( TABLE_LOCATIONS, values, "time = ?", new String[] { String.valueOf( time ) } );
	}

	/**
	 * @return how many rows were deleted.
	 */
	public int deleteAllSentLocations()
	{
		// Example: after three inserts with distinct times and two marks, this returns 2 and
		// leaves the unsent row.
		return getWritableDatabase().delete( TABLE_LOCATIONS, "sent = ?", new String[] { "1" } );
	}
}
