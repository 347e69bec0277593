/*
 * Holds one service consumer's personal, address, access and lock data, and can be serialized and
 * shown as a list Item. Identity comes from getKey, which prefers ssn, then alarmCode, then the
 * full name. equals uses that key, while compareTo sorts by the lower-cased full name, so sorting
 * and equality can disagree. The lock and relative lists start null and are created on the first
 * add.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.ui.Item;

public class ServiceConsumer implements Serializable,Item, Comparable<ServiceConsumer>
{
    private static final long serialVersionUID = -6811767810985251533L;

    public int id;
    public String serverId;
    public String ssn;
    public String firstName;
    public String lastName;
    public String address;
    public String zipCode;
    public String city;
    public String alarmCode;
    public String keyInfo;
    public String importantNotes;
    public String routeDescription;
    public String doorCode;
    public String rfid;
    public String rfidSecond;
    public String batteryStatus;
    public String phoneNo;
    public boolean deleteProtected;
    public boolean delete;
    public boolean hasPhoniroLock;
    public boolean mainLock;
    public int mainLockValue;
    public boolean hasNotes;
    public boolean hasRelay;
    public boolean isInactive;
    public Date deleteDate;
    public String lockOperation;
    public String operationTime;
    public Vector<LockInfo> locks;
    public Vector<RelativeInfo> relatives;
    public Vector<String> grantedServicesId;
    public int lockType;
    public int showAllServices;

    /**
     * Joins first and last name with one space only when both are non-null; if either is null the
     * result is "", e.g. firstName "Anna" with lastName null gives "".
     */
    public String getName()
    {
        if (firstName != null && lastName != null)
            return new StringBuilder(firstName).append(' ').append(lastName).toString();
        return "";
    }

    /**
     * An empty string counts as absent, so a consumer with ssn "" and alarmCode "" falls through
     * to getName.
     */
    public String getKey()
    {
        if (ssn != null && ssn.length() > 0)
            return ssn;
        if (alarmCode != null && alarmCode.length() > 0)
            return alarmCode;
        return getName();
    }
    
    public int getId()
    {
        return id;
    }
    
    public String serverId()
    {
        return serverId;
    }
    
    /**
     * Two consumers with no ssn, no alarm code and a null name part both have key "" and are
     * therefore equal.
     */
    public boolean equals(Object o)
    {
        return o instanceof ServiceConsumer && ((ServiceConsumer)o).getKey().equals(getKey());
    }

    public void addLock(LockInfo lock)
    {
        if (locks == null)
            locks = new Vector<LockInfo>();
        locks.add(lock);
    }
    
    public void addRelative(RelativeInfo relativeInfo)
    {
        if (relatives == null)
        	relatives = new Vector<RelativeInfo>();
        relatives.add(relativeInfo);
    }
    
    public ServiceConsumer()
    {
        deleteProtected = false;
        delete = false;
        hasPhoniroLock = false;
        deleteDate = null;
        mainLock = false;
        // Starts at -1, and showAllServices at -2, rather than the Java default of 0.
        mainLockValue = -1;
        hasNotes = false;
        hasRelay = false;
        lockOperation = "";
        operationTime = "";
        lockType = 0;
        showAllServices = -2;
    }
    
    public boolean isSectionItem() {
		return false;
	}
    
    private boolean isLastItemInSection;
	public boolean isLastItemInSection() {		
		return this.isLastItemInSection;
	}
	
	public void setLastItemInSection(boolean value) {
		this.isLastItemInSection = value;
	}

	@Override
	public int compareTo(ServiceConsumer another) {
		return getName().toLowerCase().compareTo(another.getName().toLowerCase());
	}
}
