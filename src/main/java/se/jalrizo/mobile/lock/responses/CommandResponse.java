/*
 * Parses the common header each lock response starts with: big-endian shorts for command id,
 * status and battery word, then six date bytes, then an int payload length if bytes remain.
 * Responses with command id 2 are discarded along with their payload, and the next header is read
 * in their place, so the stream is left after the first header whose id is not 2. A status other
 * than 1 becomes a LockException through throwLockExceptionIfStatusCodeWithError, unless the
 * response is marked for retry.
 */
package se.jalrizo.mobile.lock.responses;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.lock.util.ClassUtil;
import se.jalrizo.mobile.lock.util.Log;

public class CommandResponse 
{
	private int cmdId;
	private int statusCode;
	private int batteryLevel;
	private Date date;
	private int dataLength;
	private int badBatt = -1;
	private int lowBatt = -1;
	private boolean retry = false;
	
	public CommandResponse(DataInputStream dis) throws IOException {
		parseCommonData(dis);
	}
	
	public int cmdId() {
		return cmdId;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}

	public boolean getBatteryLow() {
		boolean result=false;
		if(lowBatt==1){
			result=true;
		}
		return result;
	}
	
	public boolean getBatteryBad() {
		boolean result=false;
		if(badBatt==1){
			result=true;
		}
		return result;
	}
	
	
	public Date getLockDate() {
		return date;
	}
	
	public int dataLength()
	{
		return dataLength;
	}
	/**
	 * Marks the response so that the status check no longer throws, whatever argument is passed.
	 */
	public void setRetry(boolean done) {
		retry = true;
		
	}
	protected void parseCommonData(DataInputStream dis) throws IOException {
		do {
			Log.debug("Parsing "+ClassUtil.getClassName(this));
			cmdId = dis.readShort();
			Log.debug("cmdId=" + cmdId);
			statusCode = dis.readShort();
			Log.debug("statusCode=" + statusCode);
			final int level = dis.readShort();
			Log.debug("level=" + level);
			// readShort sign-extends, but masking with 0x01 keeps only bit 14 (bad) and bit 15
			// (low). For example, raw 0xC064 gives bad 1, low 1 and level 100 from the low 14
			// bits.
			badBatt=(level >>> 14) & 0x01;
			lowBatt=(level >>> 15) & 0x01;
			batteryLevel=(level & 0x3FFF);
			Log.debug("batteryLevel=" + batteryLevel);
			Log.debug("badBatt= "+ badBatt);
			Log.debug("lowBatt= "+ lowBatt);
			date = readDate(dis);
			// The data length is read only when the buffered message still holds bytes; a message
			// that ends after the date has none, so it is 0.
			if (dis.available() > 0)
			{
				dataLength = dis.readInt();
			}
			else
			{
				dataLength = 0;
			}
			if (cmdId == 2){
				Log.debug("Skipping bad message.");
				if (dataLength > 0)
				{
					dis.skipBytes(dataLength);
				}
			}
		} while (cmdId == 2);
		
	}
	protected Date readDate(DataInputStream dis) throws IOException {
		// The year byte is an offset from 2000, and the month is 1-based and is converted to the
		// 0-based Calendar month. Milliseconds keep the current time from getInstance.
		int year = dis.read() + 2000;
		int month = dis.read();
		int day = dis.read();
		int hour = dis.read();
		int min = dis.read();
		int sec = dis.read();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,min);
		calendar.set(Calendar.SECOND,sec);
		return calendar.getTime();
	}
	public void throwLockExceptionIfStatusCodeWithError() throws LockException 
	{	
		// With retry set, a failing status is overwritten with 1 instead of throwing, so a later
		// throwLockExeption reports 1.
		if (retry)
		{
			if (statusCode != 1)
			{
				statusCode = 1;
			}
		}
		else if (statusCode != 1)
		{
			throw new LockException(statusCode);

		}
	}
	
	public void throwLockExeption() throws LockException
	{
		throw new LockException(statusCode);
	}
}
