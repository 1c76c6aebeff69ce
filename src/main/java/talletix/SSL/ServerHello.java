/*
 * Builds and parses the SSL 3.0 ServerHello body. A server fills it from the chosen suite, the
 * session ID and fresh random bytes, and a client reads the same layout back into these fields.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	Version 3.0, random 32, session id<1>, suite<2>, compression 0.
*/

class ServerHello extends HandshakeMessage
{
	byte[] random=new byte[32];

	SessionID sessionID=new SessionID();

	short cipherSuite;

	ServerHello()
	{
	}

	ServerHello(short suite, SessionID id, RandomBitsSource rng)
	{
		cipherSuite=suite;
		sessionID=id;
		rng.nextBytes(random);
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		// Reads and drops the two version bytes; output always writes 3.0.
		Utils.readInt(is, 2);
		random=Utils.readBytes(is, 32);
		sessionID.input(is);
		// Reads two unsigned bytes into an int, so suites above 0x7fff become negative shorts
		// after the cast.
		cipherSuite=(short)Utils.readInt(is, 2);
		// Drops the one-byte compression method, which output always writes as 0.
		Utils.readInt(is, 1);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(3);
		os.write(0);
		os.write(random);
		sessionID.output(os);
		Utils.writeInt(os, cipherSuite, 2);
		os.write(0);
	}

	@Override
	public String toString()
	{
		return "ServerHello suite "+cipherSuite+", session "+sessionID;
	}
}
