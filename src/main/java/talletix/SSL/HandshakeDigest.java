package talletix.SSL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
	The running MD5 or SHA hash of the handshake messages.
*/

class HandshakeDigest
{
	protected MessageDigest digest, current;

	HandshakeDigest(String algorithm)
	{
		digest=getDigest(algorithm);
		init();
	}

	void init()
	{
		digest.reset();
		computeCurrent();
	}

	void update(byte[] b)
	{
		digest.update(b);
	}

/**
	Keep the digest of what was hashed so far.
*/

	void computeCurrent()
	{
		// A clone, so the running digest goes on while value() uses this snapshot; later messages
		// do not enter Finished or CertificateVerify.
		current=copy(digest);
	}

/**
	hash(master + pad2 + hash(handshake messages + sender + master + pad1)), over the
	messages hashed until computeCurrent().
*/

	byte[] value(byte[] sender, byte[] master)
	{
		// Works on a copy, so value() can be called again, e.g. for CLNT then SRVR.
		MessageDigest inner=copy(current);
		inner.update(sender);
		inner.update(master);
		inner.update(pad(0x36, padLength(inner)));
		// A fresh digest of the same algorithm for the outer hash.
		return outer(getDigest(current.getAlgorithm()), master, inner.digest());
	}

/**
	hash(secret + pad2 + inner), as Finished, CertificateVerify and record MACs end.
*/

	static byte[] outer(MessageDigest md, byte[] secret, byte[] inner)
	{
		md.update(secret);
		md.update(pad(0x5c, padLength(md)));
		md.update(inner);
		return md.digest();
	}

	/** pad1 and pad2 are 48 bytes long for MD5, 40 for SHA */
	static int padLength(MessageDigest md)
	{
		return md.getDigestLength()==16 ? 48 : 40;
	}

	static byte[] pad(int b, int length)
	{
		byte[] pad=new byte[length];
		Arrays.fill(pad, (byte)b);
		return pad;
	}

	static MessageDigest getDigest(String algorithm)
	{
		try {
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static MessageDigest copy(MessageDigest md)
	{
		try {
			// Fails with IllegalStateException where the provider's digest cannot be cloned.
			return (MessageDigest)md.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
