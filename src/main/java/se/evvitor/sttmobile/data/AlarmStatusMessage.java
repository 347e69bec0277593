/*
 * Serializable record that pairs an alarm number and code with one status string, such as those in
 * AlarmStatus.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class AlarmStatusMessage implements Serializable
{
  private static final long serialVersionUID = 8965085786090838171L;
  
  public String alarmNo;
  public String alarmCode;
  public String status;
}
