/*
 * Keeps one socket connection to a host:port address, opened when a message is queued and closed
 * after inactivity, after a completed request with nothing left to send, or after repeated
 * timeouts. send queues messages and checkOutQueue hands the head to the Sender thread, which adds
 * an XML declaration, encrypts, Base64-encodes and frames it between STX and ETX. The run thread
 * connects, then decodes each framed reply through Base64 and the cipher into SttXmlParser, and
 * parseXmlMessage matches its MessageID against msgBeingSent. Only one Request awaits a reply at a
 * time, and its 30 second timer resends it.
 */
package se.evvitor.sttmobile.dm80;

import android.os.Handler;
import android.os.Message;

import org.xmlpull.v1.XmlPullParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.evvitor.sttmobile.data.SessionSettings;
import se.evvitor.sttmobile.data.SttXmlParser;
import se.evvitor.sttmobile.log.EventLog;
import net.iharder.Base64;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.StringUtil;
import se.evvitor.sttmobile.util.SttCipher;

public class StatusMessageClient implements Runnable {
    /**
     * What-code of the delayed Handler message that closes an idle connection; removing and
     * reposting it restarts the inactivity countdown.
     */
    private static final int MSG_DISCONNECT = 900;

    public static int CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY = 0;
    private IStatusMessageListener listener;
    private String address = "";
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    /**
     * Messages waiting to be sent, oldest first; a message leaves the queue as soon as the sender
     * is handed it, before any reply arrives.
     */
    private Vector<OutgoingMessage> outQueue = new Vector<OutgoingMessage>();
    /**
     * The Request awaiting a reply; while it is set, checkOutQueue sends nothing else.
     * MultiStatusMessageRequest and messages that are not Requests are never stored here.
     */
    private OutgoingMessage msgBeingSent;
    private Sender sender;
    /**
     * True while no connection is active or wanted; connect starts a thread only when it is true,
     * and both loops in run exit once it is set again.
     */
    private boolean stop = true;
    private Timer timer;
    private TimerTask responseTimerTask;
    /**
     * Connection attempts since the last success, reset to zero when a connection is made.
     */
    private int connectionCounter = 0;
    private String lastReceivedMessageID;
    /**
     * Number of resends of msgBeingSent so far; resend gives up once it has reached 3.
     */
    private int msgResendCount;
    byte[] decryptedBuffer = new byte[204800];

    public StatusMessageClient(IStatusMessageListener listener) {
        this.listener = listener;
        this.listener.setClient(this);
        timer = new Timer();
    }

    /**
     * Hands the head of the queue to the sender only when a sender exists and no Request is
     * awaiting a reply. A Request then becomes msgBeingSent with a zero resend count and a fresh
     * response timer; other messages get no reply tracking. Sender.send returns false while it is
     * still writing a previous message, and in that case the head is removed without being sent.
     */
    private synchronized void checkOutQueue() {
        listener.dm80ClientDebug("Checking outgoing msg queue.");
        // The sender is null before a connection is made and after stop, so queued messages wait
        // until notifyConnectedEvent calls this again.
        if (sender == null) {
            listener.dm80ClientDebug("No sender active, doing nothing with the out queue.");
            return;
        }
        boolean ok = true;
        if (msgBeingSent == null) {
            if (outQueue.size() > 0) {
                listener.dm80ClientDebug("Found queued msg.");
                OutgoingMessage msg = outQueue.firstElement();
                ok = sender.send(msg);
                if (ok) {
                    // just make sure to monitor what we are waiting to be sent
                    if (msg instanceof MultiStatusMessageRequest) {
                        // do nothing
                        EventLog.add("MultiStatusMessageRequest do nothing");
                    } else if (msg instanceof Request) {
                        msgResendCount = 0;
                        msgBeingSent = msg;
                        scheduleResponseTimer();
                    }
                    outQueue.removeElement(msg);
                }
                else {
                    // unable to send the msg, just remove this one
                    outQueue.removeElement(msg);
                }
            }
        } else {
            listener.dm80ClientDebug("Found msg still being sent: "+msgBeingSent.toString());
        }
    }

    /**
     * Clears stop before starting the thread, so a second call while the first connection attempt
     * is running starts nothing.
     */
    public synchronized void connect() {
        if (stop) {
            notifyConnectingEvent();
            stop = false;
            Thread t = new Thread(this);
            // set lower priority for the UI thread to be more responsive
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public synchronized void disconnect() {
        listener.dm80ClientDebug("Disconnecting...");
        stop();
    }

    public OutgoingMessage getFirstMsgInQueue() {
        return outQueue.size() > 0 ? outQueue.firstElement() : null;
    }

    /**
     * The socket is assigned at the start of each attempt in run, so this already returns true
     * while the connection is still being made.
     */
    public boolean isConnected() {
        return socket != null;
    }

    private void notifyClientError(String msg, Throwable t) {
        listener.dm80ClientError(msg, t);
    }

    /**
     * send only queues while connecting, so the queue is checked once the connection is up.
     */
    private void notifyConnectedEvent() {
        listener.dm80ClientConnected();
        checkOutQueue();
    }

    private void notifyConnectingEvent() {
        listener.dm80ClientConnecting();
    }

    public void run() {
        listener.dm80ClientDebug("Starting socket read thread.");
        connectionCounter = 0;
        while (this.stop == false) {
            try {
                connectionCounter++;
                socket = new Socket();

                // The address must be host:port; a non-numeric port makes parseInt throw inside
                // the try, which is handled like a failed connection.
                String[] parts = StringUtil.split(address, ':');
                String hostname = parts[0];
                int port = Integer.parseInt(parts[1]);

                listener.dm80ClientDebug("Connecting to " + hostname + " at port " + String.valueOf(port));

                // The connection attempt times out after 15000 ms.
                socket.connect(new InetSocketAddress(hostname, port), 15000);
                is = socket.getInputStream();
                os = socket.getOutputStream();
                // A new Sender thread is created for each connection; its constructor starts it.
                sender = new Sender(os);

                notifyConnectedEvent();

                connectionCounter = 0;
                break;  //--> Successfully connected
            } catch (Exception e) {
                // stop closes the socket and aborts every queued message, so their owners are told
                // the connection failed.
                if (this.stop == false) stop();
                if (this.stop == false && this.stop == false) {
                    // while we were doing our busy shutdown we may have
                    // already tried a new connection, which we now stop
                    // here as we sleep...
                    try {
                        Thread.sleep(connectionCounter <= 6 ? 10000 : 60000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
        //--------------------- read thread
        if (this.stop == false) {
            DataInputStream rawInputStream;
            Dm80Client.SttStartStopStream sttMessageStream;
            try {
                rawInputStream = new DataInputStream(is);
                sttMessageStream = new Dm80Client.SttStartStopStream(rawInputStream);
                EventLog.add("Input stream is : "+is.toString());
                while (this.stop == false) {
                    listener.dm80ClientDebug("Waiting for message.");
                    sttMessageStream.waitForMessageStart();
                    listener.dm80ClientDebug("Received message, decoding...");
                    int endMarkerNotDetectedDontTellOutside	= 0;
                    // Incoming bytes are Base64-decoded and then decrypted, the reverse of
                    // wrapDataInPkg on the sending side.
                    InputStream decryptedStream	= new SttCipher.InputStream(new Base64.InputStream(sttMessageStream, endMarkerNotDetectedDontTellOutside));

                    SttXmlParser parser;
                    try {
                        parser = new SttXmlParser(decryptedStream);
                    }
                    catch (IOException ioException) {
                        // A reply that cannot be parsed reports failure to the pending message but
                        // keeps the connection and its reading loop running.
                        notifyClientError("Failed parsing XML.", ioException);
                        if (msgBeingSent != null)
                            msgBeingSent.onFailureOrTimeout();
                        // and prepare to read next msg
                        System.gc();
                        // Every received message restarts the inactivity countdown, so the
                        // connection closes DEFAULT_DISCONNECT_TIMEOUT seconds after the last one.
                        scheduleKeepAliveTimer();
                        continue;
                    }

                    try {
                        // process the msg
                        parseXmlMessage(parser);
                    }
                    catch (Exception ex) {
                        // a message that could not be processed is logged and the pending request is resent
                        EventLog.addError("parseXmlMessage: "+ex, ex);
                        resend();
                        continue;
                    }

                    listener.dm80ClientDebug("Parsed message.");
                    
                    System.gc();
                    scheduleKeepAliveTimer();
                }
            } catch (EOFException e) {
                // The stream ended without a stop request, so the pending request is failed before
                // the connection is torn down.
                if (this.stop == false) {
                    // the stream ended while we were not stopping
                    listener.dm80ClientDebug("The socket stream ended.");
                    if (msgBeingSent != null) {
                        msgBeingSent.onFailureOrTimeout();
                    }
                    stop();
                }
            } catch (IOException e) {
                if (this.stop == false) {
                    notifyClientError("Failed receiving data.", e);
                    stop();
                }
            }
            catch (Exception e) {
                if (this.stop == false) {
                    notifyClientError("General read failure.", e);
                    stop();
                } else {
                    notifyClientError("Unknown error", e);
                    stop();
                }
            }
        }
    }

    /**
     * Always queues first; when stopped it starts connecting and the queue is drained once
     * connected, otherwise it tries to send right away.
     */
    public void send(OutgoingMessage msg) {
        outQueue.addElement(msg);
        listener.dm80ClientDebug("Queued msg: "+msg.toString());
        if (stop) {
            connect();
        } else {
            checkOutQueue();
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Drops queued messages without calling onAbort on them, unlike stop.
     */
    public void purgeOutQueue() {
        outQueue.removeAllElements();
    }

    /**
     * Sets stop first so the reading thread and error handlers see it, then aborts the pending
     * request and every queued message, empties the queue, ends the Sender thread and closes the
     * streams and socket; closing the socket also ends a read blocked on it. Returns false when
     * already stopped.
     */
    private boolean stop() {
        boolean wasStopped = true;
        if (stop == true) return false;

        listener.dm80ClientDebug("Stopping socket read thread.");

        try {
            stop = true;

            if (msgBeingSent != null) {
                try {
                    msgBeingSent.onAbort();
                }
                catch (Exception ex) {
                    // do not propagate the exception
                    listener.dm80ClientError("Exception in onFailureOrTimeout.", ex);
                }
                msgBeingSent = null;
            }
            for (int i = 0; i < outQueue.size(); i++) {
                OutgoingMessage msg = outQueue.elementAt(i);
                try {
                    msg.onAbort();
                }
                catch( Exception ex ) {
                    listener.dm80ClientError("Exception in onAbort.", ex);
                }
            }
            outQueue.removeAllElements();

            if (sender != null) {
                // stopSender clears the sender's slot and wakes it, which makes its loop exit.
                sender.stopSender();
                sender = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ioe) {
            notifyClientError("Error while disconnecting.", ioe);
        }
        return wasStopped;
    }

    private synchronized void cancelResponseTimer() {
        if (responseTimerTask != null) {
            try {
                responseTimerTask.cancel();
            }
            catch (Exception ex) {
                listener.dm80ClientError("Failed to cancel response timer.", ex);
            }
            responseTimerTask = null;
        }
    }

    /**
     * Replaces any pending timer with one that calls resend after 30000 ms; the task is only
     * scheduled while a request is outstanding.
     */
    private synchronized void scheduleResponseTimer() {
        cancelResponseTimer();
        responseTimerTask = new TimerTask() {
            public final void run() {
                resend();
            }
        };
        if (msgBeingSent!=null)
            timer.schedule(responseTimerTask, 30000L);
    }

    /**
     * Runs on the timer thread after a timeout or on the read thread after an unprocessable reply.
     * With msgResendCount at 0, 1 and 2 the same request is written again and the timer restarted;
     * the next timeout, at count 3, calls onFailureOrTimeout and disconnects, so a request gets
     * one send plus three resends.
     */
    private void resend() {
        if (msgBeingSent==null) {
            msgResendCount = 0;
            return;
        }
        if (msgResendCount <= 2) {
            listener.dm80ClientDebug("Response timed out.");
            msgResendCount++;
            sender.send(msgBeingSent);
            scheduleResponseTimer();
        }
        else {
            listener.dm80ClientDebug("Response timed out "+(msgResendCount+1)+" times. Skipping msg.");
            msgResendCount = 0;
            msgBeingSent.onFailureOrTimeout();
            listener.dm80ClientDebug("Disconnecting due to request failure.");
            disconnect();
        }
    }

    /**
     * Restarts the inactivity countdown on mHandler: any pending MSG_DISCONNECT is removed and a
     * new one posted DEFAULT_DISCONNECT_TIMEOUT seconds ahead, so a setting of 60 gives 60000 ms.
     * mHandler is created without a Looper argument, so it uses the Looper of the thread that
     * constructs the client, which must have one.
     */
    private void scheduleKeepAliveTimer() {
        Message msg = mHandler.obtainMessage(MSG_DISCONNECT);
        EventLog.add("value of time out is: "+SessionSettings.DEFAULT_DISCONNECT_TIMEOUT);
        mHandler.removeMessages(MSG_DISCONNECT);
        mHandler.sendMessageDelayed(msg, SessionSettings.DEFAULT_DISCONNECT_TIMEOUT*1000);
    }

    // Disconnects after a period of inactivity
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCONNECT:
                    if (!StatusMessageClient.this.stop) {
                        // if we have disconnected, then no need to send the
                        // disconnect again!
                        listener.dm80ClientDebug("Disconnecting due to inactivity.");
                        disconnect();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Reads one reply. An Error root is only reported to the listener. Otherwise a MessageID that
     * differs from the pending request restarts the response timer and the rest is skipped; a
     * matching ID lets each Data child complete the pending Request when the root element is
     * Response.
     */
    private synchronized void parseXmlMessage(SttXmlParser parser) throws Exception {
        parser.nextTag();
        String name = parser.getName();
        if ("Error".equals(name)) {
            String errorMsg = parser.parseError();
            notifyClientError("Received error msg: " + errorMsg, null);
        }
        else {
            lastReceivedMessageID = parser.nextTextTag("MessageID");
            // When no request is pending, any MessageID is accepted and parsed, but nothing is
            // delivered because the Data loop only acts on a Request.
            if (msgBeingSent != null && !msgBeingSent.msgId.equals(lastReceivedMessageID)) {
                // possibly for a message that has already timed out
                scheduleResponseTimer();
                listener.dm80ClientDebug("expected msgId=" + msgBeingSent.msgId);
                listener.dm80ClientDebug("lastReceivedMessageID msgId=" + lastReceivedMessageID);
            }
            else {
                CalendarUtil.parseDate(parser.nextTextTag("DateTime"));
                parser.nextTag();
                if (parser.getName().equals("Data")) {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (msgBeingSent instanceof Request) {
                            if ("Response".equals(name) && lastReceivedMessageID.equals(msgBeingSent.msgId)) {
                                OutgoingMessage msg = msgBeingSent;
                                // The timer is cancelled before parseData so a slow parse cannot
                                // trigger a resend of a request that has already been answered.
                                cancelResponseMonitor();
                                Object data = parser.parseData();
                                if (data != null) {
                                    // if data was parsed and concluded not to be an Ack
                                    removeMsgBeingSent();
                                    ((Request) msg).onResponse(data);
                                } else {
                                    // if no data was parsed, it can only be an Ack?
                                    removeMsgBeingSent();
                                    ((Request) msg).onResponse();
                                }
                                // The connection is closed after each completed request,
                                // unless more wait to be sent: the next one goes now.
                                if (msgBeingSent == null && outQueue.isEmpty()) {
                                    disconnect();
                                } else {
                                    checkOutQueue();
                                }
                            }
                        }
                    }
                    // require throws when the reply does not close as expected, which reaches the
                    // catch in run and resends the pending request.
                    parser.require(XmlPullParser.END_TAG, "Data");
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, name);
            }
        }
    }

    private void cancelResponseMonitor() {
        cancelResponseTimer();
        msgResendCount = 0;
    }

    private synchronized void removeMsgBeingSent() {
        if (msgBeingSent != null) {
            outQueue.removeElement(msgBeingSent);
            listener.dm80ClientDebug("Removed "+msgBeingSent.toString()+" from the out queue.");
            msgBeingSent = null;
        }
    }

    /**
     * One-slot writer thread per connection: send fills the slot only when it is empty and wakes
     * the thread, which writes the framed message, calls onSuccessfulSend and clears the slot.
     * stopSender clears the slot and wakes it, and waking with an empty slot ends the thread.
     */
    private class Sender extends Thread {
        OutgoingMessage msg;
        private OutputStream os;

        public Sender(OutputStream os) {
            this.os = os;
            start();
            setPriority(Thread.NORM_PRIORITY);
        }

        public synchronized void run() {
            listener.dm80ClientDebug("Starting sender socket thread.");
            while (true) {
                if (msg==null) {
                    try {
                        // wait releases this Sender's lock, so send and stopSender can enter while
                        // the thread is idle.
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                if (msg==null) {
                    listener.dm80ClientDebug("Stopped sender socket thread.");
                    break;
                }
                try {
                    String packagedData = wrapDataInPkg(msg.getMsg());
                    os.write(packagedData.getBytes("UTF-8"));
                    os.flush();
                    msg.onSuccessfulSend();
                }
                catch (Exception ex) {
                    // Disconnecting on a separate thread keeps this thread, which holds the Sender
                    // lock, from waiting for the client lock that checkOutQueue holds while it
                    // calls send.
                    msg.onAbort();
                    notifyClientError("Failed sending.", ex);
                    new Thread(new Runnable() {
                        public void run() {
                            StatusMessageClient.this.disconnect();
                        }
                    }).start();
                }
                msg = null;
            }
        }

        public synchronized boolean send(OutgoingMessage msg) {
            boolean ok = false;
            if (this.msg==null) {
                this.msg = msg;
                notify();
                ok = true;
            }
            return ok;
        }

        public synchronized void start() {
            super.start();
        }

        public synchronized void stopSender() {
            msg = null;
            notify();
        }

        /**
         * Returns null when encryption fails, so the write in run throws and the message is
         * handled as a failed send.
         */
        private String wrapDataInPkg(String msgWithoutDocHeader) {
            String msgWithDocHeader = "<?xml version=\"1.0\"?>"+ msgWithoutDocHeader;
            listener.dm80ClientDebug("Sending: "+msgWithDocHeader);
            String encryptedMsg;
            try {
                byte[] bytes = msgWithDocHeader.getBytes("UTF-8");
                encryptedMsg = Base64.encodeBytes(SttCipher.EncryptMessage(bytes));
            }
            catch (Exception ex) {
                notifyClientError("Failed to encrypt or encode msg.", ex);
                return null;
            }

            char STX	= 2;	// Start of Text
            char ETX	= 3;	// End of Text

            // The frame is byte 0x02, the Base64 text, then byte 0x03; Base64 output contains no
            // control characters, so the markers cannot appear inside the payload.
            return STX+encryptedMsg+ETX;
        }
    }

    /**
     * Callbacks the client raises toward its owner; setClient is called once from the client's
     * constructor.
     */
    public interface IStatusMessageListener {
        void dm80ClientConnected();
        void dm80ClientConnecting();
        void dm80ClientDebug(String msg);
        void dm80ClientDisconnected();
        void dm80ClientError(String msg, Throwable t);
        void dm80ClientReceivedData(Object message);
        void dm80ConnectionAttemptFailed(int connectionAttempts);
        void setClient(StatusMessageClient client);
		void dm80ClientScheduleKeepAlive();
		
    }
}
