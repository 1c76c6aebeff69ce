/*
 * Protects or unprotects the records of one direction, using the cipher, MAC algorithm and MAC
 * secret that setCipher() installs. Before setCipher() runs, both are null, so records pass
 * unchanged with an empty MAC. output() appends the MAC, pads to the block size, encrypts, and
 * writes the result with a 2-byte length. input() reads type, version and body, then decrypts,
 * strips the padding and MAC, checks the MAC, and leaves the plain content in the fragment.
 * Sequence numbers are read from the shared SSLState and never advanced here.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
	A record, protected by the cipher and MAC of its direction.
*/

class SSLCiphertext implements Streamable
{
	/**
	 * A view into a caller's array rather than a copy: output() copies from it, and input() points
	 * it at the decrypted data.
	 */
	static class Fragment
	{
		byte[] content;
		int off, len;
	}

	int type;

	Fragment fragment=new Fragment();

	protected SSLState state;

	protected Cipher cipher;

	protected int blockSize;

	protected MessageDigest mac;

	protected byte[] macSecret;

	SSLCiphertext(SSLState s)
	{
		state=s;
	}

	void setCipher(Cipher c, String macAlgorithm, byte[] secret)
	{
		cipher=c;
		// Stream ciphers such as RC4 report a block size of 0, so only CBC ciphers get padding.
		blockSize=c==null ? 0 : c.getBlockSize();
		mac=macAlgorithm==null ? null : HandshakeDigest.getDigest(macAlgorithm);
		macSecret=secret;
	}

	void init(int type, byte[] bytes, int off, int len)
	{
		this.type=type;
		fragment.content=bytes;
		fragment.off=off;
		fragment.len=len;
	}

/**
	Write length and the protected fragment; type and version are already written.
*/

	@Override
	public void output(OutputStream os) throws IOException
	{
		byte[] macBytes=computeMac(state.outSeqNum, type, fragment.content, fragment.off, fragment.len);
		int length=fragment.len+macBytes.length;
		// Block ciphers always get at least one pad byte: with an 8-byte block, length 30 gets 2
		// and length 32 gets a full 8. The last byte holds padding-1 and the other pad bytes stay
		// zero.
		int padding=blockSize==0 ? 0 : blockSize-length%blockSize;
		byte[] data=new byte[length+padding];
		System.arraycopy(fragment.content, fragment.off, data, 0, fragment.len);
		System.arraycopy(macBytes, 0, data, fragment.len, macBytes.length);
		if (padding>0) data[data.length-1]=(byte)(padding-1);
		// update() instead of doFinal() carries the RC4 keystream or the CBC chaining from one
		// record to the next. Padding makes the length a whole number of blocks, so all bytes come
		// out.
		if (cipher!=null && data.length>0) data=cipher.update(data);
		Utils.writeVector(os, data, 2);
	}

/**
	Read a whole record and leave its plain content in the fragment.
*/

	@Override
	public void input(InputStream is) throws IOException
	{
		int t=Utils.readInt(is, 1);
		// The version is read and ignored.
		Utils.readInt(is, 2);
		byte[] data=Utils.readVector(is, 2);
		if (blockSize>0 && data.length%blockSize!=0)
			throw new IOException("Record is not a whole number of blocks");
		if (cipher!=null && data.length>0) data=cipher.update(data);
		int len=data.length-(mac==null ? 0 : mac.getDigestLength());
		// For example, a 48-byte DES/SHA record ending in byte 3 leaves 48 - 20 - 4 = 24 content
		// bytes.
		if (blockSize>0 && data.length>0) len-=(data[data.length-1]&255)+1;
		if (len<0) throw new IOException("Record too short");
		byte[] macBytes=computeMac(state.inSeqNum, t, data, 0, len);
		// With no MAC, both arrays are empty and the check passes.
		if (!MessageDigest.isEqual(macBytes, Arrays.copyOfRange(data, len, len+macBytes.length)))
			throw new IOException("Bad record MAC");
		init(t, data, 0, len);
	}

/**
	hash(secret + pad2 + hash(secret + pad1 + seq + type + length + content))
*/

	protected byte[] computeMac(long seq, int t, byte[] b, int off, int len)
	{
		// digest() resets the shared MessageDigest, both here and inside outer(), so each call
		// starts fresh.
		if (mac==null) return new byte[0];
		mac.update(macSecret);
		mac.update(HandshakeDigest.pad(0x36, HandshakeDigest.padLength(mac)));
		// The sequence number is written as 8 bytes, high byte first, e.g. 1 becomes seven zero
		// bytes then 01.
		for (int i=7; i>=0; i--) mac.update((byte)(seq>>(8*i)));
		mac.update((byte)t);
		mac.update((byte)(len>>8));
		mac.update((byte)len);
		mac.update(b, off, len);
		return HandshakeDigest.outer(mac, macSecret, mac.digest());
	}

	@Override
	public String toString()
	{
		return "record type "+type+", "+fragment.len+" bytes";
	}
}
