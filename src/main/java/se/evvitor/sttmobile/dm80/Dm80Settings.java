/*
 * Supplies request timeout, retry count and keep-alive timeout; defaultSettings returns 10, 3 and
 * SessionSettings.DEFAULT_DISCONNECT_TIMEOUT, and LoginRequest.setDm80Settings installs an
 * instance with other values.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.data.SessionSettings;

/**
 * Settings for the {@link Dm80Client}.
 */
public interface Dm80Settings {

	public long requestTimeout();
	public long maxRetryCount();
	public long keepAliveTimeout();
	
	public static final Dm80Settings defaultSettings = new Dm80Settings() {
		@Override
		public long requestTimeout() {
			return 10;
		}

		@Override
		public long maxRetryCount() {
			return 3;
		}

		@Override
		public long keepAliveTimeout() {
			return SessionSettings.DEFAULT_DISCONNECT_TIMEOUT;
		}
	};
}
