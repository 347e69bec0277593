package se.evvitor.sttmobile.dm80;

/**
 * Xml message for notification to server that client is still alive.
 */
public class KeepAliveRequest extends Request {

	private static final String TEMPLATE = "<KeepAlive></KeepAlive>";
	
	public KeepAliveRequest() {}
	
	@Override
	public String getData() {
		return TEMPLATE;
	}
}
