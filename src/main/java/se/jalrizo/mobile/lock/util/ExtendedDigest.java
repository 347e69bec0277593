package se.jalrizo.mobile.lock.util;

/**
 * interface for digests where buffering occurs
 */
public interface ExtendedDigest extends Digest
{

	/**
	 * Return the size in bytes of the internal buffer the digest applies it's compression function to.
	 * 
	 * @return byte length of the digests internal buffer.
	 */
	public int getByteLength();
}
