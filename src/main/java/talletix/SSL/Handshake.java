/*
 * Frames one handshake message as a type byte plus a body with a 3-byte length, and picks the body
 * class by type when reading. input() reads the whole body, parses it from that buffer, and then
 * runs the checks that need the parsed message. Certificate chains go to the params' verifier,
 * against the server roots on a client and the client roots on a server. CertificateVerify
 * signatures are checked against the state. output() resends received bytes unchanged where there
 * are any, else encodes the body.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	A handshake message: type<1> body<3>.
*/

class Handshake implements Streamable
{
	static class Header
	{
		int type;
	}

	Header EB=new Header();

	HandshakeMessage body;

	/** the body as received, written back as it came */
	protected byte[] bodyBytes;

	protected SSLState state;

	Handshake(SSLState s)
	{
		state=s;
	}

	Handshake(int type, HandshakeMessage hm, SSLState s)
	{
		EB.type=type;
		body=hm;
		state=s;
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		EB.type=Utils.readInt(is, 1);
		// Reading the body up front limits each parser to this message's length, and keeps the
		// exact bytes for output().
		bodyBytes=Utils.readVector(is, 3);
		switch (EB.type) {
			case 0:
				body=new HelloRequest();
				break;
			case 1:
				body=new ClientHello();
				break;
			case 2:
				body=new ServerHello();
				break;
			case 11:
				body=new SSLCertificate();
				break;
			case 12:
				body=new ServerKeyExchange(state);
				break;
			case 13:
				body=new CertificateRequest();
				break;
			case 14:
				body=new ServerHelloDone();
				break;
			case 15:
				body=new CertificateVerify();
				break;
			case 16:
				body=new ClientKeyExchange(state);
				break;
			case 20:
				// A received Finished comes from the peer, so the role is inverted. Finished takes
				// its expected value when it is built, so the state's Finished values must be
				// computed before this message is read.
				body=new Finished(state, !state.client);
				break;
			default:
				// Unknown types fail the read rather than being skipped.
				throw new IOException("Unknown handshake message type "+EB.type);
		}
		body.input(new ByteArrayInputStream(bodyBytes));
		if (EB.type==11 && !state.params.certVerifier.verify((SSLCertificate)body, state.client ?
			state.params.rootCAfingerprints : state.params.clientRootCAfingerprints))
			throw new IOException("Certificate not accepted: "+body);
		if (EB.type==15 && !((CertificateVerify)body).verify(state))
			throw new IOException("Bad CertificateVerify signature");
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(EB.type);
		Utils.writeVector(os, bodyBytes!=null ? bodyBytes : Utils.toBytes(body), 3);
	}

	@Override
	public String toString()
	{
		return "handshake "+EB.type+": "+body;
	}
}
