/*
 * The client hello body. The sending constructor fills the 32-byte random from the given source
 * and keeps the session id to resume when one is given, else an empty default. output() always
 * writes version 3.0 and offers the single null compression method. input() reads the same layout
 * but discards the version and the compression list.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	Version 3.0, random 32, session id<1>, suites<2>, compression<1>.
*/

class ClientHello extends HandshakeMessage
{
	byte[] random=new byte[32];

	SessionID sessionID=new SessionID();

	short[] cipherSuites;

	ClientHello()
	{
	}

	ClientHello(short[] suites, RandomBitsSource rng, SessionID id)
	{
		cipherSuites=suites;
		rng.nextBytes(random);
		if (id!=null) sessionID=id;
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		Utils.readInt(is, 2);
		random=Utils.readBytes(is, 32);
		sessionID.input(is);
		// The count is the byte length halved, e.g. a length of 6 gives 3 suites.
		cipherSuites=new short[Utils.readInt(is, 2)/2];
		for (int i=0; i<cipherSuites.length; i++) cipherSuites[i]=(short)Utils.readInt(is, 2);
		Utils.readVector(is, 1);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(3);
		os.write(0);
		os.write(random);
		sessionID.output(os);
		Utils.writeInt(os, 2*cipherSuites.length, 2);
		for (short s : cipherSuites) Utils.writeInt(os, s, 2);
		// A compression list of length 1 holding method 0.
		os.write(1);
		os.write(0);
	}
}
