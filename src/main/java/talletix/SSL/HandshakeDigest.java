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

	protected int padLength;

	HandshakeDigest(String algorithm)
	{
		digest=getDigest(algorithm);
		padLength=algorithm.equals("MD5") ? 48 : 40;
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
		current=copy(digest);
	}

/**
	hash(master + pad2 + hash(handshake messages + sender + master + pad1)), over the
	messages hashed until computeCurrent().
*/

	byte[] value(byte[] sender, byte[] master)
	{
		MessageDigest inner=copy(current);
		inner.update(sender);
		inner.update(master);
		inner.update(pad(0x36, padLength));
		byte[] innerHash=inner.digest();
		MessageDigest outer=getDigest(current.getAlgorithm());
		outer.update(master);
		outer.update(pad(0x5c, padLength));
		outer.update(innerHash);
		return outer.digest();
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
			return (MessageDigest)md.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
