package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
	The MD5 and SHA Finished values of one side, as SSLState.finishHandshake() computed
	them; a received one that differs fails the read.
*/

class Finished extends HandshakeMessage
{
	protected byte[] value;

	Finished(SSLState s, boolean client)
	{
		// Both values must already be computed by SSLState.finishHandshake(); when reading,
		// Handshake passes the peer's side.
		value=client ? s.clientFinished : s.serverFinished;
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		// 36 bytes: 16 of MD5 then 20 of SHA, compared in constant time.
		if (!MessageDigest.isEqual(Utils.readBytes(is, 36), value))
			throw new IOException("Finished message does not match");
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(value);
	}
}
