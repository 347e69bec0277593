package se.evvitor.sttmobile.dm80;

/**
 * Logout message server - mobile device
 *          Logout message, choose logout from main menu
 */
public class LogoutPost extends Post {

	private static final String TEMPLATE = "<MELogoutMessage></MELogoutMessage>";

	/**
	 * Creates a basic Post object, which in reality is the xml with an empty LogoutMessage tag.
	 */
	public LogoutPost() {
		// 5000 and no retries, so a logout that gets no answer fails quickly instead of holding up
		// exit.
		setTimeout(5000);
		setMaxRetryCount(0);
	}

	/**
	 * If the abort is triggered we want to consider it a failure.
	 */
	@Override
	public void onAbort() {
		onFailureOrTimeout();
	}

	@Override
	public String getData() {
		return TEMPLATE;
	}

	@Override
	public String getDataToCompare() {
		// Same as sent data
		return getData();
	}
}
