package se.evvitor.sttmobile.data;

/**
 * Online status reply; its defaults apply when fields are absent.
 */
public class OnlineResponse
{

	public static final String Accepted = "Accepted";
	public static final String BadCredentials = "BadCredentials";
	public static final String NotAccepted = "NotAccepted";
	public static final String BadProtocolVersion = "BadProtocolVersion";
	/**
	 * Note that the constant name differs from the value "Enable" that is matched in
	 * enableLogMail.
	 */
	public static final String EnableLogMail = "Enable";
	public static final String DisableLogMail = "Disable";
  

	public String status; 
	public String messageToUser;//  null or text message
	public boolean eraseData = false; 
	public String enableLogMail = "";//  empty, "Enable" or "Disable" 
	public int keepAliveTime = 43200; // 12 hours
	//get the application required version
	public String requiredAppVersion = ""; 		//example "1.6"
	public String requiredAppUrl = "";
	//force the app to update if started
	public boolean autoUpdate = false; 	
}
