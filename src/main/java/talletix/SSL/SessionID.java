/*
 * Holds a session identifier as raw bytes, written with a one-byte length prefix.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SessionID implements Streamable
{
	/**
	 * Empty by default, which is written as a single zero length byte.
	 */
	byte[] id=new byte[0];

	public SessionID()
	{
	}

	public SessionID(RandomBitsSource rng)
	{
		// A server-made ID is 32 random bytes.
		id=new byte[32];
		rng.nextBytes(id);
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		id=Utils.readVector(is, 1);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		Utils.writeVector(os, id, 1);
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares contents, and hashCode agrees with it, so two instances with the same bytes act
		// as the same map key.
		return o instanceof SessionID && Arrays.equals(id, ((SessionID)o).id);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(id);
	}

	@Override
	public String toString()
	{
		return Utils.toHexString(id, 0, id.length);
	}
}
