/*
 * The handshake body that asks for a client certificate: a vector of type bytes, then a vector of
 * CA names. input() reads the names vector as its own stream and parses names until that stream is
 * exhausted. output() encodes every name into a buffer first, so that the outer length is known
 * before writing.
 */
package talletix.SSL;

import talletix.Utils;
import talletix.X500Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
	types<1>, names<2> of DER<2>.
*/

class CertificateRequest extends HandshakeMessage
{
	protected byte[] types;

	protected X500Name[] CAs;

	CertificateRequest()
	{
	}

	CertificateRequest(byte[] types, X500Name[] CAs)
	{
		this.types=types;
		this.CAs=CAs;
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		types=Utils.readVector(is, 1);
		InputStream in=new ByteArrayInputStream(Utils.readVector(is, 2));
		ArrayList<X500Name> names=new ArrayList<>();
		while (in.available()>0) names.add(new X500Name(Utils.readVector(in, 2)));
		CAs=names.toArray(new X500Name[0]);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		Utils.writeVector(os, types, 1);
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// A null CAs array is sent as an empty names list.
		if (CAs!=null) {
			for (X500Name n : CAs) Utils.writeVector(bos, n.getEncoded(), 2);
		}
		Utils.writeVector(os, bos.toByteArray(), 2);
	}
}
