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
		byte[] none=new byte[0];
		signature=s.clientCert.sign(s.md5Handshake.value(none, s.masterSecret),
			s.shaHandshake.value(none, s.masterSecret));
	}

/**
	Check a received signature against the client certificate, over the hashes of the
	messages before it.
*/

	boolean verify(SSLState s) throws IOException
	{
		byte[] none=new byte[0];
		return s.clientCert!=null && s.clientCert.verify(s.md5Handshake.value(none, s.masterSecret),
			s.shaHandshake.value(none, s.masterSecret), signature);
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
