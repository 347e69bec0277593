/*
 * Value holder with no setters for one log record: a date, an address string, an event type and an
 * extra integer, each exposed through a plain getter.
 */
package se.jalrizo.mobile.commonlock;

import java.util.Date;

public class LogEntry {
	private Date date;

	private String address;
	private int eventType;
	private int other;

	public LogEntry(Date date, String address, int eventType, int other) {
		this.date = date;
		this.address = address;
		this.eventType = eventType;
		this.other = other;
	}

	public Date date() {
		return date;
	}

	public String address() {
		return address;
	}

	public int eventType() {
		return eventType;
	}

	public int other() {
		return other;
	}
}
