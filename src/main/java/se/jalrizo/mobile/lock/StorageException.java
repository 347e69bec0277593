/*
 * An IOException that wraps another exception and reports that exception's message as its own.
 * innerException must not be null, or getMessage throws.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

public class StorageException extends IOException {

	private static final long serialVersionUID = 1L;
	Exception innerException;

	public StorageException(Exception innerException)
	{
		this.innerException = innerException;
	}

	@Override
	public String getMessage() {
		return innerException.getMessage();
	}
}
