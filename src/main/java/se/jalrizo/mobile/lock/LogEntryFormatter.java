/*
 * Turns a lock log entry into one line of text: the formatted date and time, a space, then a
 * description of the event type.
 */
package se.jalrizo.mobile.lock;

import se.evvitor.sttmobile.util.CalendarUtil;
import se.jalrizo.mobile.commonlock.LogEntry;

public class LogEntryFormatter {

  public String format(LogEntry entry) {
    return CalendarUtil.getFormattedDateTime(entry.date()) + " " + eventTypeText(entry);
  }

  private Object eventTypeText(LogEntry entry) {
    String s;

    // Types 7 and 8 are refined by other(). For example, type 8 with other 2 gives "Unlock
    // FAILED", and type 8 with other 5 gives "Operation failed". Unlisted types give "Unknown log
    // event".
    switch(entry.eventType()) {
    case 1:
      s = "Lock OK";
      break;

    case 2:
      s = "Unlock OK";
      break;

    case 3:
      s = "Battery status changed";
      break;

    case 4:
      s = "Failed login";
      break;

    case 5:
      s = "RTC not initialized";
      break;

    case 6:
      s = "Set Date/Time";
      break;

    case 7:
      if(entry.other() == 1)
        s = "RTC failed";
      else if(entry.other() == 2)
        s = "CAP failed";
      else
        s = "HW failed";
      break;

    case 8:
      if(entry.other() == 1)
        s = "Lock FAILED";
      else if(entry.other() == 2)
        s = "Unlock FAILED";
      else
        s = "Operation failed";
      break;

    default:
      s = "Unknown log event";
      break;
    }
    return s;
  }
}
