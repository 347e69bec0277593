package se.evvitor.sttmobile.dm80;

/**
 *
 * send a rsa generated key to server for check the validation of application
 */
public class AuthRequiredRequest extends Request {

	String rsaCipher = "";

	public AuthRequiredRequest(String encryptRSAcipher) {

		rsaCipher = encryptRSAcipher;

	}

	@Override
	public String getData() {
		// The cipher goes into the tag without escaping, so it must not contain XML markup
		// characters.
		return "<AuthRequiredRequest><AuthType>"+rsaCipher+"</AuthType></AuthRequiredRequest>";
	}

	public String getName() {
		return "AuthRequiredRequest";
	}

}
