package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;

/**
	The content of the records of one type, as a stream.
*/

class RecordInputStream extends InputStream
{
	protected SSLSocket socket;

	protected int type;

	protected byte[] buffer=new byte[0];

	protected int pos;

	RecordInputStream(SSLSocket s, int type)
	{
		socket=s;
		this.type=type;
	}

/**
	Append the content of a record.
*/

	void ED(byte[] b, int off, int len)
	{
		// Keeps only the unread bytes, then appends: 3 unread + 10 new gives 13 bytes at pos 0.
		byte[] n=new byte[buffer.length-pos+len];
		System.arraycopy(buffer, pos, n, 0, buffer.length-pos);
		System.arraycopy(b, off, n, buffer.length-pos, len);
		buffer=n;
		pos=0;
	}

	@Override
	public int available()
	{
		return buffer.length-pos;
	}

	@Override
	public int read() throws IOException
	{
		byte[] b=new byte[1];
		return read(b, 0, 1)<0 ? -1 : b[0]&255;
	}

/**
	Return what is buffered, reading records until there is a byte.
*/

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Zero length returns 0 at once without reading a record.
		if (len==0) return 0;
		while (available()==0) {
			// Buffered bytes are still delivered; end of stream only once they are used up.
			if (socket.state.closed || socket.state.aborted) return -1;
			// A dispatched record may go to the stream of another type, hence the loop.
			socket.dispatchRecord();
		}
		int n=Math.min(len, available());
		System.arraycopy(buffer, pos, b, off, n);
		pos+=n;
		return n;
	}
}
