package de.braranex.wiatrack.traccar.protocol;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Connects to the configured server, sends queued protocol messages and reads replies. Loops until
 * the stop flag is seen after a pass or the thread is interrupted.
 */
public class TraccarCommunicationRunnable implements Runnable {
	
	SocketChannel socketChannel = null;	
	public String host = "193.193.165.165";
	public int port = 20163; // default port
	
	private static final String TAG = "TraccarCommRunnable";
	private static final int TIME_TO_ANSWER = 500; //in msec ~ "wait up to..."
	public static final long SLEEPFORMILLIS = 5000; //in msec 
	private volatile boolean stopFlag = false;
	
	//The maximum size in bytes of an incoming message from the server.
	public static final int DEFAULT_BUFFER_SIZE = 65535;
	
	TraccarProtocol protocol = null;
	WiatrackApplication app = null;

	//Connection status
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;
	
	private int sendEvery = 60;  //in seconds
	
	public TraccarCommunicationRunnable(WiatrackApplication application, Protocol p){
		this.app = application;
		this.protocol = (TraccarProtocol)p;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		
		// These preference values always replace the field initializers. Port and SendEvery are
		// stored as text, and non-numeric text falls back to 5005 and 60.
		host = settings.getString("Server", "demo.traccar.org");
		try{
			port = Integer.parseInt(settings.getString("Port", "5005"));
		} catch (NumberFormatException e){
			port = 5005;
		}
		try {
			sendEvery = Integer.parseInt(settings.getString("SendEvery", "60"));
		} catch (NumberFormatException e){
			sendEvery = 60;
		}
	}

	@Override
	public void run() {
		try{
			while(true){
				boolean msgNonEmpty = true;
				// A status other than CONNECTED also forces a reconnect. That way an error set
				// anywhere below leads to a fresh socket on the next pass.
				if((socketChannel == null) || !socketChannel.isConnected() || (app.getConnectionStatus() != WiatrackApplication.STATUS_CONNECTED)){
					//Not yet connected. Let's connect.
					initializeSocket();
										
					if(socketChannel != null && socketChannel.isConnected()){
						//We just connected. Set the connection status.
						app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
						
						//Tell the protocol to make intializations that are specific to it
						protocol.initialize();
					}
				}
				
				//Send stuff to WiaTrack only if it is connected
				if(socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()){
					byte[] msg = protocol.getMessageToSend();
					// A null message means the queue is empty, which selects the long sleep below.
					msgNonEmpty = (msg != null);
					if(msgNonEmpty){
						//Something to send.
						try{
							//Send the message
							sendMessage(msg);	
							
							//If the protocol needs reply, read it if we get any.
							if(protocol.needsReply()){									
								// Messages starting with "$PGID" count as login and are marked
								// sent without waiting for a reply. The text is decoded with the
								// platform default charset.
								boolean isLoginMessage = (new String(msg).startsWith("$PGID"));
								
								if(isLoginMessage){
									//Login messages do not need to be acknowledged.
									protocol.handleMessageSent();
								} else {						
									//Give WiaTrack time to reply
									Thread.sleep(TIME_TO_ANSWER*4);
									//Read the reply
									if(protocol.canReceiveMessagesFromServer()){
										receiveMessage(true);
									}
								}
							} else {
								protocol.handleMessageSent();
							}
						} catch (IOException e) {
							//We failed to send the message. It will be later tried again.
							app.writeToLog("IOException during sending message: " + e);
							// The message is not marked sent, so the protocol can send it again
							// after reconnecting.
							protocol.handleCommunicationError();
							app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
						}
					}
				} else {
					//Should not end up in this block. If this is so, because of some error in connection.
					app.writeToLog("Socket was not initalized. It should be better next time :-)");
					protocol.handleCommunicationError();
					app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				}
				
				// Checked only once per pass, after sending. A stop requested during the long
				// sleep waits until the thread wakes.
				if(stopFlag){
					//Okay. Stop was requested. Shutdown and get out.
					shutdown();
					return;
				}
				
				//Sleep a while before continuing
				if(msgNonEmpty){
					//Send the next message as fast as possible.
					Thread.sleep(TIME_TO_ANSWER);
				} else {		
					//No more messages to send. Sleep a bit more and 
					//let the message have some time to stack and be sent all at once.
					Thread.sleep(sendEvery * 1000);
				}
			}
		} catch (InterruptedException e){
			// An interrupt during any sleep ends run() through this path.
			Log.d(TAG, "InterruptedException: " + e.getMessage());
			app.writeToLog("InterruptedException: " + e.getMessage());
			shutdown();
		}
	}
	
	/**
	 * Reads once into a 65535-byte buffer. With replyNeeded, an empty read counts as a protocol
	 * error.
	 */
	private void receiveMessage(boolean replyNeeded){
		app.writeToLog("Read from input stream...");
		ByteBuffer readBuffer = null;
		readBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
		try {
			((Buffer) readBuffer).clear();
			// The channel is non-blocking, so read returns 0 when no data is available and -1 at
			// end of stream.
			int numRead = socketChannel.read(readBuffer);
			app.writeToLog("Read " + numRead + " bytes");
			if(numRead > 0){
				byte[] bytes = new byte[numRead];
				System.arraycopy(readBuffer.array(), 0, bytes, 0, numRead);
				//Get the response String
				String readString = new String(bytes);
				//Truncate the string if it includes zeros.
				int indexOf0 = readString.indexOf(0);
				String readStringForLog = null;
				if(indexOf0 == -1){
					readStringForLog = readString;
				} else {
					readStringForLog = readString.substring(0, indexOf0);
				}
				app.writeToLog("serverResponse=\"" + readStringForLog + "\"");	
				
				//bytes to hex
				String hexString = StringUtil.getHexString(bytes);
				app.writeToLog("serverResponse(hex)=\"" + hexString + "\"");	
			} else {
				//numRead <= 0
				//This situation is an error state if there should have been a reply, or if the socket is now invalid.
				//numRead < 0 if the channel has reached end-of-stream.
				if(replyNeeded || (numRead < 0)){
					app.writeToLog("PROTOCOL ERROR. No server reply received. socketChannel.socket():" + socketChannel.socket());
					protocol.handleCommunicationError();
					app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
					shutdown();
					return;
				}
			}
			//Get the response bytes
			if(numRead > 0){
				byte[] bytes = new byte[numRead];
				((Buffer) readBuffer).position(0);
				readBuffer.get(bytes, 0, numRead);
				protocol.parseAnswer(bytes);
			}

		} catch (IOException e) {
			app.writeToLog("receiveMessage() IOException: " + e.getMessage());
			protocol.handleCommunicationError();
			app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
	}
	
	private void sendMessage(byte[] msg) throws IOException{
		app.writeToLog("Writing message to the output stream: " + new String(msg));
		ByteBuffer buffer = ByteBuffer.wrap(msg);
		int numOfBytes = 0;
		// A non-blocking write may accept fewer bytes than remain, so this loops until the whole
		// message has been written.
		while(buffer.hasRemaining()){
			numOfBytes += socketChannel.write(buffer);
		}
		app.writeToLog("Written " + numOfBytes + " bytes of " + msg.length);
	}
	
	private void shutdown(){
		//Close the socket.
		try {
			if(socketChannel != null){
				socketChannel.close();
			}
		} catch (IOException e) {
			app.writeToLog("shutdown IOException:" + e.getMessage());
		}
	}
	
	private void initializeSocket(){
		//Open socketChannel 
		//Creates a socket channel connected to the
		//specified host name and port, then switches
		//it to non-blocking mode.
		try {
			// open() blocks until connected, and only then is the channel made non-blocking. The
			// previous channel is closed first. On failure the exception is only logged, and
			// socketChannel keeps the closed previous channel.
			shutdown();
			socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
			// By default, sockets are initialized in blocking mode.
			//For read: If no byte is available because the channel is in non-blocking mode, zero is returned.
			socketChannel.configureBlocking(false);
		} catch (Exception e) {
			app.writeToLog("initializeSocket() Exception:" + e.getMessage());
		}
	}
	
	/**
	 * Intended to be called from another thread. The loop stops after finishing its current pass.
	 */
	public void setStopFlag(boolean stopFlag){
		this.stopFlag = stopFlag;
	}
}
