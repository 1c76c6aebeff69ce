/*
 * A PushbackInputStream over the given stream, with the default one-byte pushback buffer.
 */
package talletix;

import java.io.InputStream;
import java.io.PushbackInputStream;

public class MyPushbackInputStream extends PushbackInputStream
{
	public MyPushbackInputStream(InputStream in)
	{
		super(in);
	}
}
