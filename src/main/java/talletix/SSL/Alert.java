/*
 * The alert body: a one-byte level followed by a one-byte description. input() reads them in that
 * order and output() writes them back. toString() prints any level other than 1 as fatal.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Alert implements Streamable
{
	/** 1 warning, 2 fatal */
	int level;

	int description;

	Alert()
	{
	}

	Alert(int level, int description)
	{
		this.level=level;
		this.description=description;
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		level=Utils.readInt(is, 1);
		description=Utils.readInt(is, 1);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(level);
		os.write(description);
	}

	@Override
	public String toString()
	{
		return (level==1 ? "warning " : "fatal ")+description;
	}
}
