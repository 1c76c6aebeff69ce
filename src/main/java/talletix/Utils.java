package talletix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class Utils
{
/**
	The wire format of a structure as a byte array.
*/

	public static byte[] toBytes(Streamable s) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		s.output(bos);
		return bos.toByteArray();
	}

	public static String toHexString(byte[] b, int off, int len)
	{
		StringBuilder sb=new StringBuilder();
		// Two lowercase hex digits per byte, e.g. 0x3A gives "3a".
		for (int i=off; i<off+len; i++)
			sb.append(Character.forDigit((b[i]>>4)&15, 16)).append(Character.forDigit(b[i]&15, 16));
		return sb.toString();
	}

/**
	Read a big-endian unsigned number of the given number of bytes.
*/

	public static int readInt(InputStream is, int bytes) throws IOException
	{
		int v=0;
		for (int i=0; i<bytes; i++) {
			int b=is.read();
			// A short stream throws instead of returning a partial number.
			if (b<0) throw new EOFException();
			// For example, the bytes 01 02 read with bytes=2 give 258.
			v=(v<<8)|b;
		}
		return v;
	}

	public static void writeInt(OutputStream os, int v, int bytes) throws IOException
	{
		// Big-endian. write keeps only the low 8 bits of each shift, so 258 written in 1 byte
		// gives 02.
		for (int i=bytes-1; i>=0; i--) os.write(v>>(8*i));
	}

	public static byte[] readBytes(InputStream is, int n) throws IOException
	{
		byte[] b=new byte[n];
		// readFully blocks until all n bytes arrive, or throws EOFException.
		new DataInputStream(is).readFully(b);
		return b;
	}

/**
	Read a vector with a length prefix of the given number of bytes.
*/

	public static byte[] readVector(InputStream is, int lengthBytes) throws IOException
	{
		return readBytes(is, readInt(is, lengthBytes));
	}

	public static void writeVector(OutputStream os, byte[] b, int lengthBytes) throws IOException
	{
		writeInt(os, b.length, lengthBytes);
		os.write(b);
	}

/**
	A big integer as unsigned bytes, leading zero bytes dropped.
*/

	public static byte[] toUnsignedBytes(BigInteger n)
	{
		byte[] b=n.toByteArray();
		int i=0;
		while (i<b.length-1 && b[i]==0) i++;
		return Arrays.copyOfRange(b, i, b.length);
	}
}
