package de.braranex.wiatrack.traccar.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.GPRMCUtil;
import de.braranex.wiatrack.wialon.WiatrackApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Traccar default and extended protocol.
 * 
 */
public class TraccarProtocol implements Protocol {
	private static final String TAG = "Wiatrack";
	
   public static final String HELPER_FILE_NAME = "trace.txt";
  
   /**
    * Name of battery level parameter
    */
   public static final String PARAMNAME_BATTERY = "BATTERY";

   private List<ProtocolEventListener> protocolEventListeners = new ArrayList<>();

   private boolean mInitialized = false;

   private static final String REPLY_OK = "OK1\r\n";

   WiatrackApplication mApp = null;

   /**
    * Whether the DB should be used to store locations.
    */
   private boolean useDBForLocations = true;

   private static final long ID_LOGIN = -1;

   private static final long ID_NOTHING = -2;

   /**
    * Id of the location that is sending or ID_LOGIN or ID_NOTHING.
    */
   private long mSendingLocationId = ID_NOTHING;

   /**
    * Whether the server sends an ack, currently always true (
    * {@link TraccarProtocol#REPLY_OK})
    */
   private boolean mUseACKs = true;

   /**
    * Device identifier.
    */
   String mUnitID = null;

   /**
    * Runnable handling communication.
    */
   private TraccarCommunicationRunnable communicationRunnable = null;

   /**
    * Whether login message should be sent.
    */
   private boolean mLoggedIn = false;

   /**
    * Battery level between 0 and 100 or -1 if no battery level information is
    * supported.
    */
   private int mBatteryLevel = -1;

   /**
    * Whether or not the extended Traccar protocol should be used.
    */
   private boolean mUseExtendedFormat = true;

   /**
    * Whether a keep alive message should be sent in case no location has been
    * send for a while.
    */
   private boolean mSendKeepAliveMessage = false;

   /**
    * Keep alive period in milliseconds.
    */
   private long mKeepAlivePeriod = 120 * 1000;

   /**
    * Time in milliseconds when last message has been send to enable keep alive
    * logic.
    */
   private long mLastMessageSentAt = -1;

   /**
    * Creates the Traccar protocol handler.
    * 
    * @param app
    *           WiaTrack application instance
    */
   public TraccarProtocol(WiatrackApplication app) {
      mApp = app;
      init();
   }

   public void init() {

      // get preferences
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

      // get device identifier
      mUnitID = settings.getString("Id", "");

      // use general settings
      mUseExtendedFormat = true;
      mUseACKs = true;
      mSendKeepAliveMessage = true;
      // Preference value is in minutes, and the default "2" gives 2 * 60 * 1000 = 120000 ms. A
      // non-numeric value throws NumberFormatException from the constructor.
      mKeepAlivePeriod = Integer.parseInt(settings.getString("KeepAlivePeriod", "2")) * 60 * 1000L;

      // open files for writing
      openFiles();

      // cleanup DB
      deleteOldSentLocations();

      // register battery receiver
      mApp.registerReceiver(mBatInfoReceiver, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));

      // start communication thread
      communicationRunnable = new TraccarCommunicationRunnable(mApp, this);
      Thread communicationThread = new Thread(communicationRunnable);
      communicationThread.start();
   }

   @Override
   public boolean isInitialized() {
      return mInitialized;
   }

   /**
    * Resets the login state so that a login message is sent first and marks
    * the protocol as initialized.
    */
   public void initialize() {
      // Forces the login message to be sent first on the next getMessageToSend.
      mLoggedIn = false;
      mInitialized = true;
   
   }
   
   public void openFiles(){
	// open helper file streams if not open yet
	      if (fos == null)
			try {
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	      if (in == null)
			try {
				in = openHelperInput(HELPER_FILE_NAME);
				br = new BufferedReader(new InputStreamReader(in));
				fc = in.getChannel();
			} catch (FileNotFoundException e) {				
				e.printStackTrace();
			}
	   
   }

   @Override
   public byte[] getMessageToSend() {

      byte[] result = null;
      long now = System.currentTimeMillis();
      // mLoggedIn is set as soon as the login goes out, so later calls send locations.
      // handleCommunicationError clears it again, so the next message after any failed reply is a
      // fresh login.
      if (!mLoggedIn) {
         mLoggedIn = true;
         mSendingLocationId = ID_LOGIN;
         result = getLoginMessage().getBytes(Charset.forName("US-ASCII"));
      } else {
         String msg = getLocationMessage();
         if (msg != null) {
            result = msg.getBytes(Charset.forName("US-ASCII"));
         } else {
            // The keep-alive reuses the login message and leaves mSendingLocationId unchanged. Its
            // ack therefore only refreshes the timestamps. With mLastMessageSentAt at -1 the first
            // idle check always passes.
            if (mSendKeepAliveMessage && now - mLastMessageSentAt > mKeepAlivePeriod) {
               mApp.writeToLog("Sending keep alive message.");
               result = getLoginMessage().getBytes(Charset.forName("US-ASCII"));
            }
         }
      }
      return result;
   }

   /**
    * Returns login message to be used.
    * 
    * @return login message
    */
   private String getLoginMessage() {
      StringBuffer msg = new StringBuffer();
      msg.append("PGID");
      msg.append(",");
      msg.append(mUnitID);
      // The checksum covers only "PGID,<id>", so '$' is prepended after it is computed. A unit id
      // "123" gives "$PGID,123*<checksum>\r\n".
      String checksum = GPRMCUtil.calculateNMEAChecksum(msg.toString());
      msg.append("*");
      msg.append(checksum);
      msg.append("\r\n");
      msg.insert(0, '$');
      return msg.toString();
   }

   /**
    * Returns the location message if necessary or null if no location should be
    * sent.
    */
   public String getLocationMessage() {
      TraccarMessage message = new TraccarMessage();
      message.setIdentifier(mUnitID);
      WiaTrackerLocation sendingLocation = mApp.getDbHelper().getFirstUnsentLocation();
      if (sendingLocation != null) {
         // The location time serves as its id; handleMessageSent passes it to markLocationAsSent.
         // Until that ack arrives, the same first unsent location is returned on every call.
         mSendingLocationId = sendingLocation.getTime();
         message.setLocation(sendingLocation);
         notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, message));
         return mUseExtendedFormat ? message.getTRCCRString() : message.getGPRMCString();
      } else
         return null;
   }
   
   public String getLastLocationMessage(){
	   
	      TraccarMessage message = new TraccarMessage();
	      message.setIdentifier(mUnitID);
	      WiaTrackerLocation sendingLocation = null ;
	      try {
	    	  sendingLocation = getLastLocationFromFile();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	      if (sendingLocation != null) {
	         // This also sets mSendingLocationId, so an ack that follows marks this time as sent
	         // in the DB. Unlike getLocationMessage, listeners are not notified.
	         mSendingLocationId = sendingLocation.getTime();
	         message.setLocation(sendingLocation);
	         return mUseExtendedFormat ? message.getTRCCRString() : message.getGPRMCString();
	      } else
	         return null;
   }

   @Override
   public void parseAnswer(byte[] readBytes) {
      if (mUseACKs) {
         String answer = new String(readBytes, Charset.forName("US-ASCII"));
         // Match answer with REPLY_OK
         if (answer.startsWith(REPLY_OK)) {
            handleMessageSent();
         } else {
            handleCommunicationError();
            mApp.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
         }
      }
   }

   /**
    * Stream to the helper file containing the last saved location.
    */
   FileOutputStream fos;

   private FileInputStream openHelperInput(String filename)
	         throws FileNotFoundException {
	      String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	      String wiatrackDirPath = sdcardDir + "/" + mApp.getServiceFilesDirectory();
	      File wiatrackDir = new File(wiatrackDirPath);
	      if (!wiatrackDir.exists() || !wiatrackDir.isDirectory()) {
	         wiatrackDir.mkdirs();
	      }
	      return new FileInputStream(new File(wiatrackDirPath + "/"+filename));
	   }
   
   /**
    * Opens the helper file for writing, creating the directory if needed. The
    * file is opened with the 'append' flag 'false', so previous content is
    * overwritten.
    * 
    * @throws FileNotFoundException
    *             if file could not be opened
    */
   private FileOutputStream openHelperFile() throws FileNotFoundException {
      String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
      String wiatrackDirPath = sdcardDir + "/" + mApp.getServiceFilesDirectory();
      File wiatrackDir = new File(wiatrackDirPath);
      if (!wiatrackDir.exists() || !wiatrackDir.isDirectory()) {
         wiatrackDir.mkdirs();
      }
      // Append is false, so the file is emptied at each open. Writes through the same open stream
      // still accumulate.
      return new FileOutputStream(new File(wiatrackDirPath + "/"+HELPER_FILE_NAME), false);
   }

   public void saveLocation(WiaTrackerLocation recentLocation) {
      try {
         // add battery level
      	 String batteryValue = "";
         // A level of 0 or -1 (unknown) gives an empty BATTERY value; only 1..100 is written.
         if (mBatteryLevel > 0)
        	 batteryValue = ""+mBatteryLevel;
         LocationParameter batParam = new LocationParameter(PARAMNAME_BATTERY,
        		    LocationParameter.TYPE_DOUBLE, batteryValue);
         recentLocation.addParameter(batParam);
         mApp.writeToLog("saveLocation ="+recentLocation.toLogString());
         // save the recent location in the db first, so a failing helper file does not lose it
         if (useDBForLocations)
            mApp.getDbHelper().insertLocation(recentLocation);
         // save location in helper file
         writeToHelperFile(recentLocation);
         
         mApp.writeToLog("saved location = "+recentLocation.toLogString());


      } catch (FileNotFoundException e) {
         e.printStackTrace();

      } catch (IOException e) {
         String msg = "IOException during writing to helper file :" + e.getMessage();
         Log.e(TAG, msg, e);
         mApp.writeToLog(msg);

         e.printStackTrace();
      }

   }
   
void writeToHelperFile(WiaTrackerLocation recentLocation) throws IOException {
   	if (fos == null) {
				fos = openHelperFile();
		}
		// Uses the platform default charset, while getLastLocationFromFile reads with UTF-8.
		fos.write(recentLocation.toString().getBytes());
		fos.flush();
   }

   private WiaTrackerLocation getLastLocationFromFile() throws IOException {
	      String line = "";
	      WiaTrackerLocation location = null;

	      // read file
	      String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	      String wiatrackDirPath = sdcardDir + "/" + mApp.getServiceFilesDirectory();
	      // The constructor throws FileNotFoundException rather than returning null, so the null
	      // check never fails.
	      InputStream inputStream = new FileInputStream(wiatrackDirPath + "/"+HELPER_FILE_NAME);

		if (inputStream != null) try {
			String receiveString = "";
			
		    String encoding = "utf8";
		    int BUFFER_SIZE = 8192;
		    
		    BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream, encoding), BUFFER_SIZE);
		    
			// The file holds one line per location saved since it was opened; the last one is
			// parsed. An empty file yields null.
			while ((receiveString = inReader.readLine()) != null) {
				line = receiveString;

			}
			
			if (!line.equals(""))
				location = WiaTrackerLocation.parse(line );
		} finally {
		      inputStream.close();
		}
	      

	      return location;
   }
   
   @Override
   public void shutdown() {
      mBatteryLevel = -1;
      // The receiver was registered in init(); calling shutdown twice makes unregisterReceiver
      // throw IllegalArgumentException.
      mApp.unregisterReceiver(mBatInfoReceiver);
      communicationRunnable.setStopFlag(true);
      // close the helper file streams that openFiles() opened; a new start opens them again
      try {
         if (fos != null)
            fos.close();
         if (br != null)
            br.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      fos = null;
      in = null;
      br = null;
      fc = null;
   }

   @Override
   public void handleMessageSent() {
      long now = System.currentTimeMillis();
      // location has been sent update the sent items in the db
      if (mSendingLocationId == ID_LOGIN) {
         // in case of login message just update variable
         mLoggedIn = true;
         mSendingLocationId = ID_NOTHING;
      } else if (mSendingLocationId != ID_NOTHING) {
         mApp.getDbHelper().markLocationAsSent(mSendingLocationId);
         mSendingLocationId = ID_NOTHING;
      }
      // update variables for keep alive logic
      mLastMessageSentAt = now;
      mApp.setPositionSentAt(now);
   }

   @Override
   public void handleCommunicationError() {
      // Dropping the pending id means an unacked location stays unsent in the DB and is retried
      // after the next login.
      mLoggedIn = false;
      mSendingLocationId = ID_NOTHING;
   }

   @Override
   public void addProtocolEventListener(ProtocolEventListener listener) {
      protocolEventListeners.add(listener);
   }

   @Override
   public void removeProtocolEventListener(ProtocolEventListener listener) {
      protocolEventListeners.remove(listener);
   }

   public void notifyListener(ProtocolEvent event) {
      // Null listeners are skipped rather than causing a NullPointerException.
      for (ProtocolEventListener listener : protocolEventListeners) {
         if (listener != null) {
            listener.update(event);
         }
      }
   }

   /**
    * Receives battery information from system.
    */
   private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Stored as delivered in the "level" extra, without scaling, and -1 when the extra is
         // missing.
         int level = intent.getIntExtra("level", -1);
         mBatteryLevel = level;
      }
   };

   @Override
   public void setHaveNewTextMessageToSend(boolean newTextMessage) {
      // is not supported
   }

   @Override
   public boolean isHaveNewTextMessageToSend() {
      return false;
   }

   @Override
   public boolean canSendMultipleLocations() {
      return false;
   }

   @Override
   public boolean needsReply() {
      // reply is read when acks are used
      return mUseACKs;
   }

   @Override
   public boolean canReceiveMessagesFromServer() {
      // reply is read when acks are used
      return mUseACKs;
   }

   @Override
   public boolean supportsTextMessages() {
      // just supports location messages
      return false;
   }

   @Override
   public boolean isReadyForMessaging() {
      return true;
   }

   @Override
   public byte[] getDummyCelloMessage() {
      // isReadyForMessaging is always true so no dummy message necessary
      return null;
   }

   @Override
   public boolean isSocketTimeout() {
      return false;
   }

   private void deleteOldSentLocations() {
      if (useDBForLocations) {
         // Runs at startup so locations acknowledged in an earlier run do not pile up in the DB.
         int count = mApp.getDbHelper().deleteAllSentLocations();
         mApp.writeToLog("Deleted " + count + " sent locations from DB.");
      }
   }

   public FileChannel fc;
   public FileInputStream in;
   public BufferedReader br;
}
