/*
 * The one-byte change_cipher_spec body. output() writes 1, and input() fails on any other byte,
 * including end of stream (-1).
 */
package talletix.SSL;

import talletix.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ChangeCipherSpec implements Streamable
{
	@Override
	public void input(InputStream is) throws IOException
	{
		if (is.read()!=1) throw new IOException("Bad change_cipher_spec");
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(1);
	}
}
