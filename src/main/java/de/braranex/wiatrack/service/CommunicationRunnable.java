/*
 * Runs the client side of the server connection on a timer thread. On each tick it reconnects when
 * needed, asks the protocol for an outgoing message, writes it followed by an optional second
 * message, and reads any reply into the protocol. Host and port come from preferences, with
 * application defaults, and are read once in the constructor. The protocol supplies the messages,
 * decides whether a reply is required and receives callbacks on send, error and parsed answer.
 * Connection status is reported to the application. Setting the stop flag ends the loop after the
 * current tick.
 */
package de.braranex.wiatrack.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationRunnable implements  Runnable
{
    private final static String TAG = "CommunicationThread";
    /**
     * Milliseconds to sleep after a send that needs a reply, before reading.
     */
    private final static int TIME_TO_ANSWER = 2000;

    /**
     * At most this many bytes are read per receive. Any further bytes stay in the channel for a
     * later tick.
     */
    public final static int DEFAULT_BUFFER_SIZE = 65535;

    public final static int STATUS_UNKNOWN = 0;
    public final static int STATUS_CONNECTED = 1;
    public final static int STATUS_DISCONNECTED = 2;
    public final static int STATUS_ERROR = 3;

    SocketChannel socketChannel = null;

    public String host = "203.0.113.10";
    public int port = 20385;
    /**
     * Volatile because another thread sets it while the timer thread reads it.
     */
    private volatile boolean stopFlag = false;
    private Timer loopTimer;
    private TimerTask looperTask;
    Protocol protocol = null;
    WiatrackApplication app = null;


    public CommunicationRunnable(WiatrackApplication application, Protocol p)
    {
        app = application;
        protocol = p;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        host = settings.getString("Server", application.getDefaultServer());

        int defaultPort = application.getDefaultPort();
        // The port preference is stored as text.
        String portString = settings.getString("Port", "" + defaultPort);
        try
        {
            // For example, "8080" gives 8080, while "abc" is logged and replaced by the
            // application's default port.
            port = Integer.parseInt(portString);
        }
        catch (NumberFormatException e)
        {
            application.writeToLog("Can't parse port: \"" + portString + "\". Setting port to default value:" + defaultPort);
            port = defaultPort;
        }
    }

    public void run()
    {
        // run only schedules the work and returns at once. Ticks run on the Timer's own thread:
        // the first immediately, then getMillisToSleep milliseconds after the previous one.
        loopTimer = new Timer();
        looperTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Set on each tick because the work runs on the Timer thread, not the thread that
                // called run.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                communicationLoop();
            }
        };
        // This is fixed-delay scheduling, so a ten-second connect or the two-second reply wait
        // pushes later ticks back.
        loopTimer.schedule(looperTask, 0, app.getMillisToSleep());
    }

    private void communicationLoop()
    {
        try
        {
            boolean socketTimeout = protocol.isSocketTimeout();
            // Reconnects when there is no channel, the channel is unconnected, the application
            // status is not connected, or the protocol reports a timeout.
            if (socketChannel == null || !socketChannel.isConnected() || app.getConnectionStatus() != STATUS_CONNECTED || socketTimeout)
            {
                if (socketTimeout)
                    shutdown();

                initializeSocket();
                // The protocol is reinitialized after every reconnect attempt, even a failed one.
                protocol.initialize();
            }

            // Catches a connect attempt that failed inside initializeSocket, which leaves the
            // channel null or unconnected.
            if (socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen())
            {
                app.writeToLog("Socket was not initalized. It should be better next time :-)");
                protocol.handleCommunicationError();
                app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
            }
            else
            {
                byte[] msg = protocol.getMessageToSend();
                // A null or empty message means there is nothing to send this tick.
                final boolean msgIsNotEmpty = (msg != null && msg.length > 0);
                if (msgIsNotEmpty)
                {
                    sendMessage(msg);
                    // The second message is sent only right after a real message.
                    msg = protocol.getDummyCelloMessage();
                    if (msg != null)
                    {
                        sendMessage(msg);
                    }
                    if (protocol.needsReply())
                    {
                        Thread.sleep(TIME_TO_ANSWER); // give server time to answer
                    }
                }

                if (protocol.canReceiveMessagesFromServer()) {
                    // A reply is demanded only when something was sent this tick and the protocol
                    // needs one. An empty read on an idle tick is then no error.
                    receiveMessage(msgIsNotEmpty && protocol.needsReply());
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "InterruptedException: " + e.getMessage());
            app.writeToLog("InterruptedException: " + e.getMessage());
        }
        // The flag is checked only at the end of a tick, so a running tick always finishes first.
        if (stopFlag)
        {
            shutdown();
            if (loopTimer != null)
                loopTimer.cancel();
        }
    }
    
    private void receiveMessage(final boolean replyNeeded)
    {
        app.writeToLog("Read from input stream...");
        byte[] serverAnswer = null;
        
        ByteBuffer readBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
        readBuffer.clear();

        int numRead;
        try
        {
            numRead = socketChannel.read(readBuffer);
            app.writeToLog("Read " + numRead + " bytes");
            // On this non-blocking channel, read returns 0 when no data is waiting and -1 at end
            // of stream.
            final boolean replyReceived = numRead > 0;
            if (replyReceived)
            {
                byte[] buffer = new byte[numRead];
                System.arraycopy(readBuffer.array(), 0, buffer, 0, numRead);

                final String serverResponse = new String(buffer);
                // The text is cut at the first NUL for the log only; parseAnswer receives every
                // byte read.
                final int nulPosition = serverResponse.indexOf('\0');
                final String serverResponseTrimmed = (nulPosition == -1 ? serverResponse : serverResponse.substring(0, nulPosition));
                app.writeToLog("serverResponse=\"" + serverResponseTrimmed + "\"");

                final String serverResponseHex = StringUtil.getHexString(buffer);
                app.writeToLog("serverResponse(hex)=\"" + serverResponseHex + "\"");
            }
            else if (replyNeeded || numRead < 0)
            {
                app.writeToLog("PROTOCOL ERROR. No server reply received. socketChannel.socket():" + socketChannel.socket());
                protocol.handleCommunicationError();
                app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
                shutdown();
                return;
            }

            if (numRead > 0)
            {
                serverAnswer = new byte[numRead];
                // The received bytes are copied from the start of the buffer, since the data
                // begins there after the clear.
                readBuffer.position(0);
                readBuffer.get(serverAnswer, 0, numRead);

                protocol.parseAnswer(serverAnswer);
            }
        }
        catch (IOException e)
        {
            app.writeToLog("receiveMessage() IOException: " + e.getMessage());
            protocol.handleCommunicationError();
            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
        }
    }

    private void sendMessage(final byte[] msg)
    {
        app.writeToLog("Writing message to the output stream...");
        ByteBuffer buffer = ByteBuffer.wrap(msg);
        int numberOfBytes = 0;
        try
        {
            // A non-blocking write may send only part of the buffer, so writing repeats until
            // every byte is written.
            while (buffer.hasRemaining())
            {
                numberOfBytes += socketChannel.write(buffer);
            }

            app.writeToLog("Written " + numberOfBytes + " bytes of " + msg.length);

            // Called only after the whole message has been written.
            protocol.handleMessageSent();
        }
        catch (IOException e)
        {
            app.writeToLog("sendMessage() IOException:" + e.getMessage());
            protocol.handleCommunicationError();
            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
        }

    }


    private void shutdown()
    {
        try
        {
            if (socketChannel != null)
            {
                socketChannel.close();
                socketChannel = null;
            }
        }
        catch (IOException e)
        {
            app.writeToLog("shutdown IOException:" + e.getMessage());
        }
    }


    private void initializeSocket()
    {
        try
        {
            // Closing first stops a stale channel from being replaced without being closed.
            shutdown(); // close a channel that is still open after an error
            app.writeToLog("CommunicationRunnable.initializeSocket() 1");
            InetSocketAddress socketAddress = new InetSocketAddress(host,port);
            app.writeToLog("CommunicationRunnable.initializeSocket() 2");
            socketChannel = SocketChannel.open();

            app.writeToLog("CommunicationRunnable.initializeSocket() 3");
            // The connect runs while the channel is still blocking, with a ten-second timeout.
            // Only afterwards is the channel switched to non-blocking, so later reads return at
            // once.
            socketChannel.socket().connect(socketAddress, 10000);

            app.writeToLog("CommunicationRunnable.initializeSocket() 4");
            socketChannel.configureBlocking(false);

            app.writeToLog("CommunicationRunnable.initializeSocket() 5");
            // Reached only when opening, connecting and configuring all succeeded.
            app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);

            app.writeToLog("CommunicationRunnable.initializeSocket() 6");
        }
        catch (IOException e)
        {
            // If connect fails after open, the channel stays non-null but unconnected, and the
            // second check in communicationLoop reports the error.
            app.writeToLog("initializeSocket() IOException:" + e.getMessage());
        }
    }

    public boolean isStopFlag()
    {
        return stopFlag;
    }

    public void setStopFlag(final boolean stopFlag)
    {
        this.stopFlag = stopFlag;
    }

}
