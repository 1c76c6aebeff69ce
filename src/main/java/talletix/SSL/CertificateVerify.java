package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	signature<2> by the client certificate's key over the handshake hashes.
*/

class CertificateVerify extends HandshakeMessage
{
	protected byte[] signature;

	CertificateVerify()
	{
	}

	CertificateVerify(SSLState s) throws IOException
	{
		// Needs a client certificate with its private key; signs the hashes of the messages hashed
		// until the last computeCurrent().
		signature=s.clientCert.sign(hash(s.md5Handshake, s), hash(s.shaHandshake, s));
	}

/**
	Check a received signature against the client certificate, over the hashes of the
	messages before it.
*/

	boolean verify(SSLState s) throws IOException
	{
		// With no client certificate the signature is rejected rather than throwing.
		return s.clientCert!=null && s.clientCert.verify(hash(s.md5Handshake, s), hash(s.shaHandshake, s),
			signature);
	}

	/** The handshake hash that is signed: empty sender */
	protected static byte[] hash(HandshakeDigest d, SSLState s)
	{
		// With an empty sender the inner hash covers only messages, master secret and pad1.
		return d.value(new byte[0], s.masterSecret);
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		signature=Utils.readVector(is, 2);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		Utils.writeVector(os, signature, 2);
	}
}
