/*
 * Marks the end of the server's hellos; the empty body reads and writes nothing.
 */
package talletix.SSL;

import java.io.InputStream;
import java.io.OutputStream;

/**
	An empty handshake message.
*/

class ServerHelloDone extends HandshakeMessage
{
	@Override
	public void input(InputStream is)
	{
	}

	@Override
	public void output(OutputStream os)
	{
	}
}
