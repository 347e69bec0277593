/*
 * Plain record of an alarm: its type, time, reason, the personnel involved and a list of action
 * strings.
 */
package se.evvitor.sttmobile.data;

import java.util.Date;
import java.util.Vector;

public class LatestAlarm
{
  public String alarmType;
  public Date dateTime;
  public String alarmReason;
  public Personnel personnel;
  public Vector<String> actions;
}
