package se.evvitor.sttmobile.activity;

import java.io.Serializable;

import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;

/**
 * Class used for storing the lock and consumer info for a given
 * serviceConsumer/lockinfo
 */
public class LockUserInfo implements Serializable {

	private static final long serialVersionUID = 2312523308225380061L;
	ServiceConsumer consumer;
	LockInfo lockInfo;
	boolean hasStartedVisit;

	public LockUserInfo(ServiceConsumer consumer, LockInfo lockInfo) {
		this(consumer, lockInfo, false);
	}

	public LockUserInfo(ServiceConsumer consumer, LockInfo lockInfo,
			boolean hasStartedVisit) {
		this.consumer = consumer;
		this.lockInfo = lockInfo;
		this.hasStartedVisit = hasStartedVisit;
	}
}
