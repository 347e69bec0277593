/*
 * Adapts Bouncy Castle's MD2 digest to the ExtendedDigest interface by forwarding each call to one
 * private instance, so all update calls add to the same running state until doFinal or reset.
 */
package se.jalrizo.mobile.lock.util;

/**
 * MD2 message digest (RFC 1319), computed by Bouncy Castle's implementation.
 */
public class MD2Digest implements ExtendedDigest
{
	/**
	 * MD2 gives a 16-byte result and works on 16-byte blocks, which getDigestSize and
	 * getByteLength report.
	 */
	private final org.bouncycastle.crypto.digests.MD2Digest digest = new org.bouncycastle.crypto.digests.MD2Digest();

	public String getAlgorithmName()
	{
		return digest.getAlgorithmName();
	}

	public int getDigestSize()
	{
		return digest.getDigestSize();
	}

	public int getByteLength()
	{
		return digest.getByteLength();
	}

	public void update(byte in)
	{
		digest.update(in);
	}

	/**
	 * Update the message digest with the low 8 bits of an int.
	 */
	public void update(int in)
	{
		// The cast keeps the low 8 bits, so 300 is hashed as the byte 44.
		digest.update((byte) in);
	}

	public void update(byte[] in, int inOff, int len)
	{
		digest.update(in, inOff, len);
	}

	public int doFinal(byte[] out, int outOff)
	{
		return digest.doFinal(out, outOff);
	}

	public void reset()
	{
		digest.reset();
	}
}
