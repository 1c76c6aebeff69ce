package talletix;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
	Random bytes from MD5 run over a seeded state and a counter.
*/

public class MD5RandomBitsSource implements RandomBitsSource
{
	/**
	 * Call seed() before nextBytes(); unseeded, the output follows from the counter alone.
	 */
	protected byte[] state=new byte[16];

	protected long counter;

	public MD5RandomBitsSource()
	{
	}

/**
	Mix seed bytes of SecureRandom and the time into the state.
*/

	public synchronized void seed()
	{
		MessageDigest md5=md5();
		md5.update(state);
		md5.update(new SecureRandom().generateSeed(32));
		md5.update(ByteBuffer.allocate(16).putLong(System.currentTimeMillis())
			.putLong(System.nanoTime()).array());
		state=md5.digest();
	}

	@Override
	public synchronized void nextBytes(byte[] bytes)
	{
		// Each 16-byte block is MD5(state + counter), and each block takes a new counter value; 20
		// bytes use two values and keep 16 + 4 bytes.
		for (int i=0; i<bytes.length; i+=16) {
			MessageDigest md5=md5();
			md5.update(state);
			md5.update(ByteBuffer.allocate(8).putLong(counter++).array());
			System.arraycopy(md5.digest(), 0, bytes, i, Math.min(16, bytes.length-i));
		}
	}

	protected static MessageDigest md5()
	{
		try {
			// MD5 is a digest every Java platform must provide, so the catch is not expected to
			// run.
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
