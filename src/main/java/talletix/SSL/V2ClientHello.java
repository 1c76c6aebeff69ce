/*
 * Writes and parses a client hello in the SSL 2.0 layout that asks for version 3.0. Both
 * directions feed the exact body bytes into state's MD5 and SHA handshake digests. Output writes
 * each suite as a three-byte spec; input keeps only the specs that fit 16 bits. getRandom pads the
 * challenge into the 32-byte client random.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
	A client hello in the SSL 2.0 format that offers SSL 3.0.
*/

class V2ClientHello implements Streamable
{
	static class ProtocolVersion
	{
		int major, minor;
	}

	ProtocolVersion version=new ProtocolVersion();

	protected short[] cipherSuites;

	protected SessionID sessionID=new SessionID();

	protected byte[] challenge;

	protected SSLState state;

	V2ClientHello(short[] suites, RandomBitsSource rng, SessionID id, SSLState s)
	{
		// minor stays 0, so the offered version is 3.0.
		version.major=3;
		cipherSuites=suites;
		// A null id keeps the empty default, so no session is offered for resumption.
		if (id!=null) sessionID=id;
		challenge=new byte[32];
		rng.nextBytes(challenge);
		state=s;
	}

	V2ClientHello(SSLState s)
	{
		state=s;
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		bos.write(1);
		bos.write(version.major);
		bos.write(version.minor);
		// The lengths count bytes, so each suite adds three.
		Utils.writeInt(bos, 3*cipherSuites.length, 2);
		Utils.writeInt(bos, sessionID.id.length, 2);
		Utils.writeInt(bos, challenge.length, 2);
		// The mask keeps suites above 0x7fff positive, and the top byte is always 0: suite 5
		// becomes 00 00 05.
		for (short s : cipherSuites) Utils.writeInt(bos, s&0xffff, 3);
		bos.write(sessionID.id);
		bos.write(challenge);
		byte[] bytes=bos.toByteArray();
		// Only the body is hashed; the two-byte header written next is not.
		hash(bytes);
		// The high bit marks the two-byte header. One suite, no session ID and a 32-byte challenge
		// give 9+3+32 = 44 bytes, so the header is 0x802c.
		Utils.writeInt(os, 0x8000|bytes.length, 2);
		os.write(bytes);
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		// Clears the high bit to get the body length: a header of 0x802c reads 44 bytes.
		byte[] bytes=Utils.readBytes(is, Utils.readInt(is, 2)&0x7fff);
		hash(bytes);
		InputStream in=new ByteArrayInputStream(bytes);
		if (in.read()!=1) throw new IOException("Not a client hello");
		version.major=in.read();
		version.minor=in.read();
		int specs=Utils.readInt(in, 2)/3, idLength=Utils.readInt(in, 2), challengeLength=Utils.readInt(in, 2);
		cipherSuites=new short[specs];
		int n=0;
		for (int i=0; i<specs; i++) {
			int spec=Utils.readInt(in, 3);
			// SSL 2.0 specs are left out
			if (spec<0x10000) cipherSuites[n++]=(short)spec;
		}
		// Shrinks the array to the n suites that were kept.
		cipherSuites=Arrays.copyOf(cipherSuites, n);
		sessionID.id=Utils.readBytes(in, idLength);
		challenge=Utils.readBytes(in, challengeLength);
	}

	protected void hash(byte[] bytes)
	{
		state.md5Handshake.update(bytes);
		state.shaHandshake.update(bytes);
	}

/**
	The challenge right-aligned in 32 bytes.
*/

	byte[] getRandom()
	{
		byte[] random=new byte[32];
		// A 16-byte challenge fills bytes 16 to 31, with zeros before it. A challenge longer than
		// 32 bytes gives a negative offset, and arraycopy throws.
		System.arraycopy(challenge, 0, random, 32-challenge.length, challenge.length);
		return random;
	}

	short[] getCipherSuites()
	{
		return cipherSuites;
	}

	SessionID getSessionID()
	{
		return sessionID;
	}

	@Override
	public String toString()
	{
		return "V2ClientHello version "+version.major+"."+version.minor+", "+cipherSuites.length+" suites";
	}
}
