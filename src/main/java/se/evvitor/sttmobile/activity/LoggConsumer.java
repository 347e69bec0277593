package se.evvitor.sttmobile.activity;

import java.io.Serializable;

import se.evvitor.sttmobile.data.ServiceConsumer;

/**
 * One lock operation on a consumer, as listed among the last used locks and kept by
 * LastusedLockUsers.
 */
public class LoggConsumer implements Serializable {
	private static final long serialVersionUID = 4410377236218844963L;
	public ServiceConsumer consumer;
	public String operation;
	public String operationTime;
	public String batteryStatus;

	/**
	 * Two records are equal when they are for the same consumer.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof LoggConsumer && consumer != null && consumer.equals(((LoggConsumer) o).consumer);
	}

	@Override
	public int hashCode() {
		return consumer == null ? 0 : consumer.hashCode();
	}
}
