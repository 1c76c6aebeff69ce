package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	A structure that is read from and written to a stream in its wire format.
*/

public interface Streamable
{
	/**
	 * Reads the structure in the same wire format that output writes.
	 */
	public void input(InputStream is) throws IOException;

	public void output(OutputStream os) throws IOException;
}
