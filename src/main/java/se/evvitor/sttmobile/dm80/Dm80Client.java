package se.evvitor.sttmobile.dm80;

import android.os.Handler;
import android.os.Message;

import org.xmlpull.v1.XmlPullParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.evvitor.sttmobile.data.SessionSettings;
import se.evvitor.sttmobile.data.SttXmlParser;
import se.evvitor.sttmobile.log.EventLog;
import net.iharder.Base64;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.RsaCipher;
import se.evvitor.sttmobile.util.StringUtil;
import se.evvitor.sttmobile.util.SttCipher;
import se.jalrizo.mobile.lock.SttLoginHelper;

public class Dm80Client implements Runnable {

	public static int CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY = 0;
	public static int CONNECTION_MODE_KEEP_ALIVE = 1;
	private                        InputStream is;
	private                       OutputStream os;
	private                               Ack ack;
	private                  Socket socket = null;
	private                             Sender sender;
	private                            String address;
	private                               int senderConnectionCount = 0;
	private                               int connectionMode;
	private                    Vector<RequestWithTime> outQueue;
	private                      OutgoingMessage msgBeingSent;
	private                           Dm80Settings settings = Dm80Settings.defaultSettings;
	private                                 boolean stop;
	private                                   Timer timer;
	private                                 TimerTask sendTimerTask;
	private                                 TimerTask responseTimerTask;
	private                                 TimerTask keepAliveTimerTask;
	private                             IDm80ClientListener listener;
	private                                     Dm80RequestQueue queue;
	Dm80RequestQueue.PriorityRequest mPriorityRequest;
	int       i                  =  0;
	/**request with time managed in the queue*/
	private    RequestWithTime mRequestWithTime;
	private                                 boolean isConnected = false;
	private                             boolean connectCalled = false;
	private  RsaCipher rsaChipher;
	private String lastReceivedMessageID;
	/**thread used to access data received from server*/
	Thread executerThread = null;
	/**connection counter used if the connection is not able to established*/
	private int connectionCounter;
	/**whether the RSA/AES cipher is used instead of the old cipher*/
	private boolean useRsa;
	/**TimeOut used for the socket*/
	private int SOCKET_TIME_OUT;
	byte[] decryptedBuffer;
	private int mMSGdelay;
	
	
	public Dm80Client(IDm80ClientListener listener, Dm80RequestQueue queue,RsaCipher rsaChipher) {
		this.SOCKET_TIME_OUT =15000;
		this.stop = true;
		this.mMSGdelay =-1;
		this.connectionCounter = 0;
		this.decryptedBuffer = new byte[200 * 1024];
		this.useRsa = false;
		this.ack = new Ack();
		this.address = "";
		this.connectionMode = Dm80Client.CONNECTION_MODE_KEEP_ALIVE;
		this.outQueue = new Vector<RequestWithTime>();
		this.listener = listener;
		this.listener.setClient(this);
		this.timer = new Timer();
		this.queue=queue;
		useRsa=false;
		this.rsaChipher=rsaChipher;
	}

	private static void syncTimeWithExternalSource(Date externalTime) {
	}
	
	public void setmMSGdelay(int mMSGdelay){
		this.mMSGdelay=mMSGdelay;
	}

	public void setSettings(Dm80Settings settings) {
		this.settings = settings;
	}
	
	public void cancelUseRsa(){
		this.useRsa=false;
	}

	private void cancelResponseMonitor() {
		cancelResponseTimer();
		msgResendCount = 0;
	}

	private synchronized void checkOutQueue() {

		try {
			listener.dm80ClientDebug("Checking outgoing msg queue.");

			if (sender == null) {
				listener.dm80ClientDebug("No sender active, doing nothing with the out queue.");
				if(connectionMode == CONNECTION_MODE_KEEP_ALIVE) { 
					if(senderConnectionCount < 4 && !isConnected){
						senderConnectionCount++;
						connect();	
						EventLog.add("senderConnectionCount :"+senderConnectionCount);
					}
				}else if(outQueue.size() > 0 || queue.getsize() > 0){
					EventLog.add("connect inside checkOutQueue");
					if(!isConnected) 
						connect();
				}
			} else {
				EventLog.add("outQueue size is: "+outQueue.size());
				if(msgBeingSent==null && outQueue.isEmpty())
					addToInternalQueue();


				if(msgBeingSent!=null && !outQueue.isEmpty())
				{
					OutgoingMessage msg=outQueue.firstElement().msg;

					if(msg instanceof LogoutPost){
						msgBeingSent=null;
					}

				}


				if (msgBeingSent == null && !outQueue.isEmpty()) {
					listener.dm80ClientDebug("Found queued msg.");
					mRequestWithTime = outQueue.firstElement();
					OutgoingMessage msg = mRequestWithTime.msg;
					addToInternalQueue(); 

					if (msg != null) {
						if (sender.send(msg)) {
							if (msg instanceof Post || msg instanceof Request) {
								msgResendCount = 0;
								msgBeingSent = msg;
								scheduleResponseTimer(true);
							} else if (msg instanceof Ack) {
								outQueue.removeElement(mRequestWithTime);
								mRequestWithTime = null;
								listener.dm80ClientDebug("Removed msg from out queue: " + msg.toString());
							}
						} else {
							listener.dm80ClientDebug("Delayed sending, sender busy.");
							scheduleSendTimer(5000);
						}
					} else {
						if (msgBeingSent != null)
							listener.dm80ClientDebug("Found msg still being sent: " + msgBeingSent.toString());
					}
				} else {
					if (msgBeingSent != null) listener.dm80ClientDebug("The msg still being sent:::: " + msgBeingSent.toString());
				}
			}

		} catch (Exception ex) {
		}
	}

	public synchronized void connect() {
		if ((stop || sender == null) && !isConnected && !connectCalled) {
			connectCalled = true;
			notifyConnectingEvent();
			stop = false;
			executerThread = new Thread(this);
			executerThread.setPriority(Thread.MIN_PRIORITY);
			executerThread.start();
		}
	}

	public synchronized void disconnect() {
		EventLog.add("disconnect called");
		listener.dm80ClientDebug("Disconnecting...");
		stop();
	}

	public int getConnectionCounter() {
		return connectionCounter;
	}

	public String getAddress() {
		return address;
	}

	public int getConnectionMode() {
		return connectionMode;
	}

	public OutgoingMessage getFirstMsgInQueue() {
		return !outQueue.isEmpty() ? outQueue.firstElement().msg : null;
	}

	public boolean isConnected() {
		return socket != null;
	}

	public boolean getConnectionStatus() {
		return isConnected;

	}

	private void notifyClientError(String msg, Throwable t) {
		if (listener != null) listener.dm80ClientError(msg, t);
	}

	private void notifyConnectedEvent() {
		isConnected = true;
		stop = false;
		listener.dm80ClientConnected();
		checkOutQueue();
	}

	private void notifyConnectingEvent() {
		listener.dm80ClientConnecting();
	}

	private void notifyConnectionAttemptFailed(int counter) {
		isConnected = false;
		listener.dm80ConnectionAttemptFailed(counter);
	}

	private void notifyDisconnectedEvent() {
		isConnected = false;
		listener.dm80ClientDisconnected();
	}

	private void notifyReceivedPostData(Object data) {
		listener.dm80ClientReceivedData(data);
	}

	/**
    Handle error, ack, nack and response.
    @Exceptions Throws all exceptions to class run() method. Keeps the program flow.
	 */
	private synchronized void parseXmlMessage(SttXmlParser parser) throws Exception {

		parser.nextTag();

		String name = parser.getName();
		if ("Error".equals(name)) {
			if (msgBeingSent  instanceof AuthRequiredRequest) 
			{
				System.out.println("GOT ERRORRRR");
				msgBeingSent.onFailureOrTimeout();
				removeMsgBeingSent();
				cancelResponseMonitor();
			}
			else
			{
				String errorMsg = parser.parseError();
				notifyClientError("Received error msg: " + errorMsg, null);
			}
		}
		else
		{
			lastReceivedMessageID = parser.nextTextTag("MessageID");
			if(msgBeingSent != null)
			{
				if(!msgBeingSent.msgId.equals(lastReceivedMessageID))
				{
					this.mMSGdelay = 60 ;
					scheduleResponseTimer(false);
					listener.dm80ClientDebug("expected msgId=" + msgBeingSent.msgId);
					listener.dm80ClientDebug("lastReceivedMessageID msgId=" + lastReceivedMessageID);
				}
			}
			
			syncTimeWithExternalSource(CalendarUtil.parseDate(parser.nextTextTag("DateTime")));
			if ("Ack".equals(name))
			{
				listener.dm80ClientDebug("Received Ack with msgId=" + lastReceivedMessageID);
				if(msgBeingSent instanceof Post && lastReceivedMessageID.equals(msgBeingSent.msgId))
				{
					listener.dm80ClientDebug("Handling Ack with msgId=" + lastReceivedMessageID);
					Post lastPost = (Post)msgBeingSent;
					removeMsgBeingSent();
					cancelResponseMonitor();
					lastPost.onAck();
				}
				else if(msgBeingSent instanceof AuthRequiredRequest && lastReceivedMessageID.equals(msgBeingSent.msgId))
				{
					Request lastRequest = (Request)msgBeingSent;
					this.useRsa= true;
					listener.dm80ClientDebug("Received Ack useRSA= "+useRsa );
					removeMsgBeingSent();
					cancelResponseMonitor();
					lastRequest.onAck();
				}
				else if(msgBeingSent instanceof LoginRequest && lastReceivedMessageID.equals(msgBeingSent.msgId))
				{
					removeMsgBeingSent();
					cancelResponseMonitor();
				}
				else if (msgBeingSent != null) listener.dm80ClientDebug("Skipped Ack, expected msgId=" + msgBeingSent.msgId);
			}
			else
			{
				if ("Nack".equals(name)) 
				{
					listener.dm80ClientDebug("Received Nack with msgId=" + lastReceivedMessageID);

					if(msgBeingSent instanceof Post && lastReceivedMessageID.equals(msgBeingSent.msgId))
					{
						Post lastPost = (Post)msgBeingSent;
						removeMsgBeingSent();
						cancelResponseMonitor();
						lastPost.onNack();
					}
					else if (msgBeingSent != null) listener.dm80ClientDebug("Skipped Nack, expected msgId=" + msgBeingSent.msgId);
				}
			}



			//nextTag forwards to the parsing of the Data tag
			parser.nextTag();
			//Receiving one or multiple Data elements
			if (parser.getName().equals("Data"))
			{
				while (parser.nextTag() == XmlPullParser.START_TAG)
				{
					if(msgBeingSent instanceof Request && "Response".equals(name) && lastReceivedMessageID.equals(msgBeingSent.msgId))
					{
						
						OutgoingMessage msg = msgBeingSent;
						cancelResponseMonitor();
						Object data = parser.parseData();
						if (data != null)
						{
							removeMsgBeingSent();
							((Request)msg).onResponse(data);
						}
						else
						{
							removeMsgBeingSent();
							((Request)msg).onResponse();
						}
						checkOutQueue();
					}
					else if ("Post".equals(name))
					{
						Object data = parser.parseData();
						if (data != null) notifyReceivedPostData(data);
					}
				}

				parser.require(XmlPullParser.END_TAG, "Data");
				parser.nextTag();
			}

			parser.require(XmlPullParser.END_TAG, name);


			//Sending an Ack for all Post messages
			if ("Post".equals(name) && !stop) sendAck(lastReceivedMessageID);
		}
	}

	private synchronized void removeMsgBeingSent() {
		if (msgBeingSent != null) {
			if (mRequestWithTime != null && mRequestWithTime.msg.equals(msgBeingSent))	outQueue.removeElement(mRequestWithTime);
			listener.dm80ClientDebug("Removed " + msgBeingSent.toString() + " from the out queue.");
			msgBeingSent = null;
			mRequestWithTime = null;
		}
		scheduleSendTimer(1000);
	}

	private void scheduleKeepAliveTimer(){
		if (keepAliveTimerTask != null) {
			keepAliveTimerTask.cancel();
			keepAliveTimerTask = null;
		}

		if(connectionMode == CONNECTION_MODE_KEEP_ALIVE)
			return;

		Message msg=mHandler.obtainMessage(Dm80Client.MSG_DISCONNECT) ;
		EventLog.add("value of time out is: "+SessionSettings.DEFAULT_DISCONNECT_TIMEOUT );
		mHandler.sendMessageDelayed(msg, SessionSettings.DEFAULT_DISCONNECT_TIMEOUT * 1000);
	}

	private synchronized void cancelResponseTimer() {
		if (responseTimerTask != null) {
			try {
				responseTimerTask.cancel();
			} catch (Exception ex) {
				listener.dm80ClientError("Failed to cancel response timer.", ex);
			}
			responseTimerTask = null;
		}
	}

	private synchronized void cancelSendTimer() {
		if (sendTimerTask != null) {
			try {
				sendTimerTask.cancel();
			} catch (Exception ex) {
				listener.dm80ClientError("Failed to cancel response timer.", ex);
			}
			sendTimerTask = null;
		}
	}

	private int msgResendCount;

	private void resend() {
		try {
			if (msgBeingSent == null) {
				msgResendCount = 0;
			} else if (msgResendCount <= getMsgMaxRetryCount(msgBeingSent)) {
				listener.dm80ClientDebug("Response timed out.");
				msgResendCount++;

				// If keep alive type msg is found in queue while msg is being sent, abort current msg by sending keep alive.
				if (outQueue != null && outQueue.size() > 0) {
					for (int i = 0; i < outQueue.size(); i++) {
						if (outQueue.elementAt(i).msg instanceof LogoutPost || outQueue.elementAt(i).msg instanceof KeepAliveRequest) {
							msgBeingSent.onAbort();
							msgBeingSent = outQueue.elementAt(i).msg;
							msgResendCount = 0;
							break;
						}
					}
				}

				sender.send(msgBeingSent);
				scheduleResponseTimer(false);
			} else {
				listener.dm80ClientDebug("Response timed out " + (msgResendCount + 1) + " times. Skipping msg.");
				msgResendCount = 0;
				msgBeingSent.onFailureOrTimeout();
				listener.dm80ClientDebug("Disconnecting due to request failure.");			
				disconnect();		
			}
		} catch (Exception ex) {}
	}

	/**
    Start a timer to handle time outs on the flow.
    @param isRequest   True for a newly sent message (fixed 120 s timeout), false for a retry.
	 */
	private synchronized void scheduleResponseTimer(boolean isRequest) {
		cancelResponseTimer();
		responseTimerTask = new TimerTask() {
			public final void run() {
				resend();
			}
		};

		if(isRequest) {
			timer.schedule(responseTimerTask, 120 * 1000);
		} else {
			if (msgBeingSent != null) {
				if(mMSGdelay > -1){
					timer.schedule(responseTimerTask,  mMSGdelay *1000);
					
				}else{
					timer.schedule(responseTimerTask, getMsgTimeout(msgBeingSent) * 1000);
				}
			}
		}
	}

	private synchronized void scheduleSendTimer(int afterDelay) {
		cancelSendTimer();
		sendTimerTask = new TimerTask() {
			public final void run() {
				checkOutQueue();
			}
		};
		timer.schedule(sendTimerTask, afterDelay);
	}

	private long getMsgMaxRetryCount(OutgoingMessage msg) {
		return msg.getMaxRetryCount() == -1 ? settings.maxRetryCount() : msg.getMaxRetryCount();
	}

	private long getMsgTimeout(OutgoingMessage msg) {
		return msg.getTimeout() == -1 ? settings.requestTimeout() : msg.getTimeout();
	}

	/**
    Checks the out queue when any message is waiting in one of the queues.
	 */
	public void CheckAvailableDataOnQueue(){
		if(outQueue.size() > 0 || queue.getsize()>0)
			checkOutQueue();
	}
	private static final int MSG_DISCONNECT = 400;
	private void sendack( OutgoingMessage msg){
		boolean bAdd = true;
		boolean bKeepAlive = false;
		if(msg instanceof KeepAliveRequest){
			bKeepAlive = true;
			if(outQueue!=null&&outQueue.size()>0){
				for(int i =0 ; i<outQueue.size() ; i++){

					if(outQueue.elementAt(i).msg instanceof KeepAliveRequest){

						listener.dm80ClientDebug( "FOUND keepAlive in queue DONT ADD IT")	;
						bAdd = false;
						break;
					}
				}
			}
		}
		if(bAdd){
			msg.setSender(this);
			RequestWithTime rt = new RequestWithTime(msg,Calendar.getInstance().getTimeInMillis());

			//keep alive goes to the front, after any LoginRequest; others at the end
			if(bKeepAlive)
			{
				boolean bin = true;// insert in front
				int inIdx = -1;
				for(int i =0 ; i<outQueue.size() ; i++)
				{
					if(outQueue.elementAt(i).msg instanceof LoginRequest)
					{
						bin = false;
						inIdx = i;
						break;
					}
				}
				if(bin)	
					outQueue.insertElementAt(rt, 0);
				else
				{
					outQueue.insertElementAt(rt, inIdx+1);
				}
			}

			else
				outQueue.addElement(rt);
		}
		if(stop){
			connect();
		}

		else {			
			checkOutQueue();
		}
	}

	/**
    Queues a message. A keep alive is only queued once and goes to the front, after any LoginRequest.
    Connects when stopped and bIsInternetConnected is set, otherwise checks the out queue.
	 */
	public void send(OutgoingMessage msg,boolean bIsInternetConnected) 
	{
		boolean bAdd = true;
		boolean bKeepAlive = false;
		
		if(msg instanceof KeepAliveRequest)
		{
			bKeepAlive = true;
			try{
				if(outQueue!=null&&outQueue.size()>0)
					for(int i =0 ; i<outQueue.size() ; i++)
					{
						if(outQueue.elementAt(i).msg instanceof KeepAliveRequest)
						{
							listener.dm80ClientDebug( "FOUND keepAlive in queue DONT ADD IT");
							bAdd = false;
							break;
						}
					}
			}catch(Exception ex){
				
			}
		}

		if(bAdd)
		{
			msg.setSender(this);//sets the current dm80 client
			RequestWithTime rt = new RequestWithTime(msg,Calendar.getInstance().getTimeInMillis());
			

			//keep alive goes to the front, after any LoginRequest; others at the end
			if(bKeepAlive)
			{
				boolean bin = true;// insert in front
				int inIdx = -1;
				for(int i =0 ; i<outQueue.size() ; i++)
				{
					if(outQueue.elementAt(i).msg instanceof LoginRequest)
					{
						
						bin = false;
						inIdx = i;
						break;
					}
				}
				if(bin)	
					outQueue.insertElementAt(rt, 0);
				else
				{
					
					outQueue.insertElementAt(rt, inIdx+1);
				}
			}

			else
				outQueue.addElement(rt);
		}
		if(stop){
			if(bIsInternetConnected)
				connect();
		}

		else {			
			checkOutQueue();
		}
	}

	public void send(boolean bInsInternetConnection) 
	{

		mPriorityRequest = queue.getRequest();
		if(mPriorityRequest != null )
		{
			OutgoingMessage msg=mPriorityRequest.getMessage();
			msg.setSender(this);			

			RequestWithTime requestWithTime=new RequestWithTime(msg, mPriorityRequest.getTime());
			if(requestWithTime != null )
			{

				boolean bInsert = checkIfMessageInQueue(msg);
				if(!bInsert)
				{
					if(msg instanceof SttLoginHelper.TemporaryKeyRequest)
					{
						if(outQueue.size() == 0)
							outQueue.addElement(requestWithTime);
						else
							outQueue.insertElementAt(requestWithTime, 1);

					}
					else
						outQueue.addElement(requestWithTime);

				}

				if(stop){
					if(bInsInternetConnection)
						connect();
				}

				else {			
					checkOutQueue();
				}
			}
		}

	}

	private boolean checkIfMessageInQueue(OutgoingMessage msg){
		boolean bExist = false;

		if(msg instanceof TaskMessagePost){

			for(int i =0 ; i<outQueue.size() ; i++){
				OutgoingMessage mesg = outQueue.elementAt(i).msg;
				if(mesg instanceof TaskMessagePost){
					if(((TaskMessagePost) mesg).getMsgData().equals(((TaskMessagePost) msg).getMsgData())){
						EventLog.add( "!!!!!taskmessage found dont add, msgId: "+msg.msgId);
						bExist = true;
						break;
					}
				}
			}

		}
		if(msg instanceof RegistrationPost){

			for(int i =0 ; i<outQueue.size() ; i++){
				OutgoingMessage mesg = outQueue.elementAt(i).msg;
				if(mesg instanceof RegistrationPost){
					if(((RegistrationPost) mesg).getMsgData().equals(((RegistrationPost) msg).getMsgData())){

						EventLog.add( "!!!!!RegistrationPost found dont add in priorityQueue, msgId: "+msg.msgId);
						bExist = true;
						break;
					}
				}
			}

		}
		if(msg instanceof AuthRequiredRequest){
			for(int i =0 ; i<outQueue.size() ; i++){
				OutgoingMessage mesg = outQueue.elementAt(i).msg;
				if(mesg instanceof AuthRequiredRequest){

					EventLog.add( "!!!!!AuthRequiredRequest found dont add, msgId: "+msg.msgId);
					bExist = true;
					break;
				}
			}
		}
		return bExist;
	}

	private void addToInternalQueue()
	{
		mPriorityRequest = queue.getRequest();
		if(mPriorityRequest != null )
		{
			OutgoingMessage msg=mPriorityRequest.getMessage();
			msg.setSender(this);			

			RequestWithTime requestWithTime=new RequestWithTime(msg, mPriorityRequest.getTime());
			if(requestWithTime != null )
			{
				boolean bInsert = checkIfMessageInQueue(msg);
				if(!bInsert)
					outQueue.addElement(requestWithTime);
			}
		}
	}

	/**
    Acknowledges a received post.
	 */
	private void sendAck(String msgId) {
		Ack ack = new Ack();
		try {
			ack.msgId = msgId;
		} catch (NumberFormatException n) {}
		sendack(ack);
	}


	public void sendFirst(OutgoingMessage msg,boolean bIsInternetConnection)
	{
		msg.setSender(this);

		if(!outQueue.isEmpty())
		{ 
			RequestWithTime req;
			boolean bAdd = true;
			if(msg instanceof LoginRequest){
				if(outQueue!=null&&outQueue.size()>0){
					for(int i =0 ; i<outQueue.size() ; i++){

						if(outQueue.elementAt(i).msg instanceof LoginRequest){

							listener.dm80ClientDebug( "FOUND LoginRequest in queue DONT ADD IT")	;
							bAdd = false;
							break;
						}
					}
				}
			}
			if(msg instanceof AuthRequiredRequest)
			{
				if(outQueue!=null&&outQueue.size()>0)
				{
					for(int i =0 ; i<outQueue.size() ; i++)
					{
						OutgoingMessage mesg = outQueue.elementAt(i).msg;
						if(mesg instanceof AuthRequiredRequest){
							EventLog.add( "!!!!!AuthRequiredRequest found dont add, msgId: "+msg.msgId);
							bAdd = false;
							break;
						}
					}
				}
			}
			if(bAdd)
			{
				req=new RequestWithTime(msg,1);
				outQueue.insertElementAt(req,0); //inserting on front of the queue

				EventLog.add( "********sendFirst****: "+msg.toString());     
			}
		}
		else
		{
			RequestWithTime req=new RequestWithTime(msg,2);
			outQueue.insertElementAt(req,0); //inserting on front of the queue
			EventLog.add( "********sendFirst new****: "+msg.toString());
		}


		listener.dm80ClientDebug("Queued first msg: " + msg.toString());

		if(stop)
		{
			if(bIsInternetConnection)
				connect();
		}
		else {
			checkOutQueue();
		}
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setConnectionMode(int mode) {
		connectionMode = mode;
	}

	/**
    Clear queued messages.
	 */
	public void purgeOutQueue() {
		outQueue.removeAllElements();
	}
	public void purgeOutAllQueues() {
		outQueue.removeAllElements();
		queue.removeAllElements();
	}
	/**
    Clear queued messages, cancel current message with an onAbort call.
    Stop running threads and listening to socket.
	 */
	private boolean stop() 
	{
	this.useRsa= false;
		if (!stop) {
			listener.dm80ClientDebug("Stopping socket read thread.");

			try {
				stop = true;
				if (msgBeingSent != null) 
				{
					try 
					{
						msgBeingSent.onAbort();
					} catch (Exception ex) {
						listener.dm80ClientError("Exception in onFailureOrTimeout.", ex);
					}
					msgBeingSent = null;
				}
				msgResendCount = 0;
				OutgoingMessage msg;
				for(int i = 0 ; i < outQueue.size() ; i++)
				{
					msg=outQueue.elementAt(i).msg;
					if(msg instanceof TaskMessagePost || msg instanceof LockMessagePost)
					{
						//try to save message to the internal queue
						queue.addRequest(msg,outQueue.elementAt(i).time);
						outQueue.removeElementAt(i);
						i--;
					}
					try {
						msg.onAbort();
					} catch (Exception ex) {
						listener.dm80ClientError("Exception in onAbort.", ex);
					}
				}
				outQueue.removeAllElements();
				cancelResponseMonitor();
				if(mHandler != null)
					mHandler.removeMessages(MSG_DISCONNECT);
				if (keepAliveTimerTask != null) 
				{
					keepAliveTimerTask.cancel();
					keepAliveTimerTask = null;
				}
				if (sender != null) 
				{
					sender.stopSender();
					sender = null;
				}
				if (is != null) 
				{
					is.close();
					is = null;
				}
				if(os != null)
				{
					os.close();
					os = null;
				}
				if (socket != null) 
				{
					socket.close();
					socket = null;
				}
			} catch (IOException ioe) {
				notifyClientError("Error while disconnecting.", ioe);
				isConnected = false;
				connectCalled = false;
			}
			if(executerThread != null)
			{
				listener.dm80ClientDebug("executerThread.interrupt()");
				executerThread.interrupt();
				executerThread = null;
			}
			isConnected = false;
			connectCalled = false;

			return true;
		}

		return false;
	}

	public static class SttStartStopStream extends FilterInputStream {
		boolean isEofReached = false;

		public SttStartStopStream(InputStream s) throws IOException{
			super(s);
		}

		public int read(byte[] ret, int off, int len) throws IOException {
			if (len <= 0) return len;

			int i = off;
			int endOff = off + len;

			for(; i<endOff; i++) {
				int b = read();
				if (b != -1) ret[i] = (byte)(b & 0xff);
				else break;
			}

			return i == off ? -1 : i - off;
		}

		public int read() throws IOException {
			if (isEofReached) return -1;

			int b = in.read();
			if (b == -1) return -1;

			if (b == 0x03) {
				EventLog.add( "Read EOF");
				isEofReached = true;
				return -1;
			}

			return b & 0xff;
		}

		public void waitForMessageStart() throws IOException  {
			isEofReached = false;

			// Discard garbage before start of frame
			int b = -1;
			do {
				b = in.read();
				if (b == -1) throw new EOFException();
			} while (b != 0x02);
			EventLog.add( "Read SOF");
		}
	}

	public void run()
	{
		long ithreadId= Thread.currentThread().getId();
		EventLog.add( "THREADID*********************"+ithreadId);
		listener.dm80ClientDebug("Starting socket read thread.");
		connectionCounter = 0;

		while (!stop)
		{
			try {
				connectionCounter++;
				socket = new Socket();
				String[] ap = StringUtil.split(address, ':');
				String host = ap[0];
				int port = Integer.parseInt(ap[1]);
				listener.dm80ClientDebug("connected test: "+isConnected);
				if(!isConnected)
				{
					listener.dm80ClientDebug("Connecting to " + host + " at port " + String.valueOf(port));
					socket.connect(new InetSocketAddress(host, port), SOCKET_TIME_OUT);
					is = socket.getInputStream();
					os = socket.getOutputStream();
					sender = new Sender(os);
					notifyConnectedEvent();
					//reset senderConnectionCount on new connection
					senderConnectionCount =0;
					connectionCounter = 0;
					break;
				}
				else
				{
					listener.dm80ClientDebug("**********************break************************");
					break;
				}

			} 
			catch (Exception ex) 
			{
				if (!stop) 
				{
					notifyConnectionAttemptFailed(connectionCounter);

					if(outQueue!=null&&outQueue.size()>0)
					{
						for(int i=0 ; i<outQueue.size(); i++)
						{
							OutgoingMessage msg = outQueue.elementAt(i).msg;
							if(msg instanceof TaskMessagePost || msg instanceof LockMessagePost)
							{
								try {
									queue.addRequest(msg,outQueue.elementAt(i).time);
									//remove element
									outQueue.removeElementAt(i);
								        
								} catch (Exception e) {
									
								}
							}

							try {
								msg.onFailureOrTimeout();
							} catch (Exception out) {
								listener.dm80ClientError("Exception in onFailureOrTimeout.", ex);
							}
						}
						
					}
				} 

				if (!stop && !stop) 
				{
					if(connectionCounter ==1)
					{ 
						SOCKET_TIME_OUT = 10000;
					}	
					if(connectionCounter >1)
					{
						if(msgBeingSent!=null)
							msgBeingSent.onFailureOrTimeout();
						if(msgBeingSent==null && connectionCounter >10) //sleep 5 sec when there is no message in the msgBeingSent and if connectionCounter > 10
						{
							try 
							{
								Thread.sleep(5000); //5sec
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		if (!stop) {
			try {
				//for SttStartStopStream class
				Dm80Client.SttStartStopStream sttMessageStream = new Dm80Client.SttStartStopStream(new DataInputStream(is));
				InputStream messageDataStream;
				while (!stop) {
					long threadId= Thread.currentThread().getId();
					EventLog.add( "***********THREA*********************"+threadId);
					listener.dm80ClientDebug("Waiting for message.");
					sttMessageStream.waitForMessageStart();
					listener.dm80ClientDebug("Received message, decoding...");

					if(useRsa)
					{
						listener.dm80ClientDebug("Received useRsa: "+useRsa );
						messageDataStream = this.rsaChipher.decodeStream(new Base64.InputStream(sttMessageStream, 0));					
					}
					else
					{
						listener.dm80ClientDebug("Received utan useRsa: "+useRsa );
						messageDataStream = new SttCipher.InputStream(new Base64.InputStream(sttMessageStream, 0));					
					}

					SttXmlParser parser;


					try 
					{
						parser = new SttXmlParser(messageDataStream);
						try 
						{
							parseXmlMessage(parser);
						} catch (Exception ex) 
						{
							EventLog.add( "Exception++++++++++++++++++++++++++++++++++++++");
							EventLog.addError("parseXmlMessage: " + ex, ex);
							resend();
							continue; // to next message
						}
						listener.dm80ClientDebug("Parsed message.");
					}
					catch (IOException ex) {
						notifyClientError("Failed parsing XML.", ex);
						if (msgBeingSent != null) 
						{
							msgBeingSent.onFailureOrTimeout();
						}
					}

					System.gc();
					scheduleKeepAliveTimer();
				}
			} catch (EOFException ex) {
				if (!stop) {
					listener.dm80ClientDebug("The socket stream ended.");
					if (msgBeingSent != null) 
					{
						msgBeingSent.onFailureOrTimeout();
						if(mRequestWithTime != null)
						{
							if((!(mRequestWithTime.msg instanceof LogoutPost) && !(mRequestWithTime.msg instanceof LoginRequest) && !(mRequestWithTime.msg instanceof AuthRequiredRequest)) )
								queue.addRequest(mRequestWithTime.msg, mRequestWithTime.time);
							else
								removeMsgBeingSent();
						}
					}
					stop();
				}
			} catch (IOException ex) {
				if (!stop) {
					notifyClientError("Failed receiving data.", ex);
					stop();
				}
			} catch (Exception ex) {
				if (!stop) {
					notifyClientError("General read failure.", ex);
					stop();
				} else {
					notifyClientError("Unknown error", ex);
					stop();
				}
			}

			listener.dm80ClientDebug("Stopped socket read thread.");
			notifyDisconnectedEvent();
		}
	}

	private class RequestWithTime
	{
		public RequestWithTime(OutgoingMessage msg,long time)
		{
			this.msg=msg;
			this.time=time;
		}
		public OutgoingMessage msg;
		public long time;

		public String toString()
		{
			return msg.getMsg();
		}
	}

	/**
    Writes messages to the server on its own thread and reports failures to @see Dm80Client.
	 */
	private class Sender extends Thread {
		private OutputStream os;
		OutgoingMessage msg;

		public Sender(OutputStream os) {
			this.os = os;
			start();
			setPriority(Thread.NORM_PRIORITY);
		}

		public synchronized void run() {
			listener.dm80ClientDebug("Starting sender socket thread.");

			while (true) {
				if (msg == null) {
					try {
						wait();
					} catch (InterruptedException ex) {
						//continue
					}
				}

				if (msg != null) {
					try {					
						String packagedData = wrapDataInPkg(msg.getMsg());
						if(packagedData != null){
							os.write(packagedData.getBytes("UTF-8"));
							os.flush();
							msg.onSuccessfulSend();
						}
						else
						{
							EventLog.add( "enter null");
						}						
					} catch (Exception ex) {
						if(ex!=null)
						{
							msg.onFailureOrTimeout();
							EventLog.add( "Exception :"+ex.getMessage());
							notifyClientError("Failed sending.", ex);
							try {
								String strMsg=ex.getMessage();
								if(strMsg.contains("EPIPE")){
									EventLog.add( "PIPE exception");
									mHandler.post(new Runnable() {
										public void run() {
											disconnect();
										}
									});
								}
							} catch (Exception f) {
								
							}
						}
					}
				} else break;

				msg = null;
			}

			listener.dm80ClientDebug("Stopped sender socket thread.");
		}

		public synchronized boolean send(OutgoingMessage msg) {
			if (this.msg == null) {
				this.msg = msg;
				notify();
				return true;
			} else return false;
		}

		public synchronized void start() {
			super.start();
		}

		public synchronized void stopSender() {
			msg = null;
			notify();
		}

		private String wrapDataInPkg(String m) {
			  
			String msg="<?xml version=\"1.0\"?>"+m;
			String strHeader = "\u0002"; 
			String strEnd = "\u0003"; 
			listener.dm80ClientDebug("Sending message of " + msg.length() + " characters.");
			String strMsg;

			mHandler.removeMessages(MSG_DISCONNECT); //reset timer when data is send

			try 
			{
				//until authentication is done, the old cipher is used
				byte[] bC = msg.getBytes("UTF8");

				if(useRsa)
				{
					listener.dm80ClientDebug("useRsa: "+useRsa );
					msg = Base64.encodeBytes(rsaChipher.encryptAESMessage(bC));					
				}
				else
				{
					listener.dm80ClientDebug("useRsa222: "+useRsa );
					msg = Base64.encodeBytes(SttCipher.EncryptMessage(bC));					
				}
			} 
			catch (Exception ex) 
			{
				notifyClientError("Failed to encrypt or encode msg.", ex);
				return null;
			}

			strMsg = strHeader + msg+strEnd;


			return strMsg;
		}
	}

	private final Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISCONNECT: 
				if(!stop) {
					listener.dm80ClientDebug("Disconnecting due to inactivity.");
					disconnect();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	public interface IDm80ClientListener {
		public abstract void dm80ConnectionAttemptFailed(int counter);
		public abstract void dm80ClientError(String msg, Throwable t);
		public abstract void dm80ClientDebug(String msg);
		public abstract void dm80ClientConnected();
		public abstract void dm80ClientDisconnected();
		public abstract void dm80ClientReceivedData(Object data);
		public abstract void dm80ClientConnecting();
		public abstract void setClient(Dm80Client client);
		public abstract void dm80ClientScheduleKeepAlive();
	}
}
