/*
 * Builds the XML body of a report on one firmware upgrade of a lock, sent through the Post base
 * class. The constructor stores the version, lock, outcome, log entries and personnel ID. getData
 * fills a fixed template by replacing each $ token in turn, and expands the single LogEntry slot
 * into one element per entry, each formatted by LogEntryFormatter. getDataToCompare hands back
 * that same full payload.
 */
package se.jalrizo.mobile.lock;

import se.evvitor.sttmobile.dm80.Post;
import se.evvitor.sttmobile.util.StringUtil;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;

/**
 * Post for reporting firmware upgrade results.
 * 
 */
public class FirmwareUpgradeReport extends Post  {
    /**
     * getData replaces each $ token literally, and it matches the LogEntry element as a whole, so
     * that element's text here must stay identical to the search string in getData.
     */
    private static final String FIRMWARE_UPGRADE_TEMPLATE = 
        "<FirmwareUpgradeReport>" +
            "<PersonnelID>$PersonnelId</PersonnelID>" +
            "<Result>$Result</Result>" +
            "<Version>$Version</Version>" +
            "<DeviceAddress>$DeviceAddress</DeviceAddress>" +
            "<Message>$Message</Message>" +
            "<LogEntries>" +
                "<LogEntry>$LogEntry</LogEntry>" +
            "</LogEntries>" +
        "</FirmwareUpgradeReport>";
    
    private boolean upgradeSucceeded;
    private FirmwareVersion version;
    private Lock lock;
    private LogEntry[] logEntries;
    private String personnelId;
    
    public FirmwareUpgradeReport(FirmwareVersion version, Lock lock, boolean upgradeSucceeded, LogEntry[] logEntries, String personnelId) {
        this.upgradeSucceeded = upgradeSucceeded;
        this.version = version;
        this.lock = lock;
        this.logEntries = logEntries;
        this.personnelId = personnelId;
    }

    private String getResult() {
        return upgradeSucceeded ? "SUCCESS" : "FAILURE";
    }

    @Override
    public String getData() {
        String msg = FIRMWARE_UPGRADE_TEMPLATE;
        msg = StringUtil.replace(msg, "$PersonnelId", personnelId);
        msg = StringUtil.replace(msg, "$Result", getResult());
        msg = StringUtil.replace(msg, "$Version", version.toString());
        // Stays null when the lock has no address; otherwise every colon is removed, so "12:34"
        // becomes "1234".
        String deviceAddress = null;
        if (lock.lockAddress != null) {
            deviceAddress = lock.lockAddress.replaceAll("[:]","");
        }
        msg = StringUtil.replace(msg, "$DeviceAddress", deviceAddress);
        // The Message element is always sent empty.
        msg = StringUtil.replace(msg, "$Message", "");
        
        LogEntryFormatter entryFormatter = new LogEntryFormatter();
        StringBuffer entries = new StringBuffer();
        // Two entries formatted as a and b give "<LogEntry>a</LogEntry><LogEntry>b</LogEntry>"; an
        // empty array leaves LogEntries empty.
        for(int i = 0; i < logEntries.length; i++) {
            entries.append("<LogEntry>").append(entryFormatter.format(logEntries[i])).append("</LogEntry>");
        }
        // The wrapper tags are replaced too, because each appended entry already carries its own.
        msg = StringUtil.replace(msg, "<LogEntry>$LogEntry</LogEntry>", entries.toString());
        return msg;
    }
    
    @Override
    public String getDataToCompare() {
        return getData();
    }
}
