package talletix.SSL;

import java.io.IOException;
import java.io.OutputStream;

/**
	Write into an SSLSocket.
*/

public class SSLSocketOutputStream extends OutputStream
{
/** SSLSocket of attachment */

	protected SSLSocket socket;

/**
	SSLSocketOutputStream is usually created by the SSLSocket class.
	The application should specify the SSLSocket when creating
	this object.
*/

	public SSLSocketOutputStream(SSLSocket s)
	{
		socket=s;
	}

/**
	Write one byte to the socket.
	@param	i	Byte to be written.
*/

	@Override
	public synchronized void write(int i) throws IOException
	{
		// Each single byte is sent as its own chunk through write(byte[],int,int).
		byte buf[]=new byte[1];
		buf[0]=(byte)i;
		write(buf, 0, 1);
	}

	/**
	 * This is 2^14 bytes, the SSL 3.0 limit on plaintext per record. For example, 40000 bytes go
	 * out as 16384, 16384 and 7232.
	 */
	protected final int maxChunk=16384;

/**
	Write data to the socket.
	@param	b	Buffer containing data.
	@param	offset	Offset in the buffer where the data starts.
	@param	length	Length of the data in the buffer.
*/

	@Override
	public synchronized void write(byte[] b, int offset, int length) throws IOException
	{
		if (socket.state==null || socket.state.closed || socket.state.aborted)
			throw new IOException("Trying to write into a closed socket");

		try {
			while (length>0) {
				socket.sendApplicationData(b, offset, length>=maxChunk ? 
					maxChunk : length);

				// Both counters move by a full chunk even on the last pass, so length goes to zero
				// or below and the loop ends.
				offset+=maxChunk;
				length-=maxChunk;
			}
		}
		catch (Exception e) {
			// Any failure aborts the socket, so the state check above rejects later writes.
			socket.abort();
			throw new IOException(e);
		}
	}
}
