/*
 * Carries the server's key-exchange parameters: either Diffie-Hellman p, g and Ys, or a temporary
 * RSA modulus and exponent. The server's constructors encode them into params and then sign. On
 * the client, input rebuilds params from the received bytes and checks the signature against the
 * server certificate. The signed hash covers clientRandom, serverRandom and params, so state's
 * randoms must be set before sign or input runs.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
	DH: p<2> g<2> Ys<2>; temporary RSA key: modulus<2> exponent<2>; then, unless the
	suite is anonymous, signature<2> by the server certificate's key.
*/

class ServerKeyExchange extends HandshakeMessage
{
	/**
	 * Set only for Diffie-Hellman; the RSA constructor and the RSA branch of input leave them
	 * null.
	 */
	BigInteger p, g, Ys;

	/** the server's DH exponent */
	BigInteger x;

	PublicKey rsaKey;

	protected byte[] params, signature;

	protected SSLState state;

	ServerKeyExchange(SSLState s)
	{
		state=s;
	}

	ServerKeyExchange(RandomBitsSource rng, BigInteger p, BigInteger g, SSLState s) throws IOException
	{
		state=s;
		this.p=p;
		this.g=g;
		x=randomExponent(rng, p);
		Ys=g.modPow(x, p);
		// params keeps the exact encoded bytes, because sign hashes them and output writes them
		// unchanged.
		params=encode(Utils.toUnsignedBytes(p), Utils.toUnsignedBytes(g), Utils.toUnsignedBytes(Ys));
		sign();
	}

	ServerKeyExchange(RSAPublicKey key, SSLState s) throws IOException
	{
		state=s;
		rsaKey=key;
		params=encode(Utils.toUnsignedBytes(key.getModulus()), Utils.toUnsignedBytes(key.getPublicExponent()));
		sign();
	}

	/**
	 * Rounds p's bit length up to whole bytes: a 1023-bit p gives (1023+7)/8 = 128 random bytes.
	 * These are read as a non-negative number because signum is 1.
	 */
	static BigInteger randomExponent(RandomBitsSource rng, BigInteger p)
	{
		byte[] b=new byte[(p.bitLength()+7)/8];
		rng.nextBytes(b);
		return new BigInteger(1, b);
	}

	protected static byte[] encode(byte[]... numbers) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// Each number gets a two-byte big-endian length, so a 128-byte p is written as 00 80
		// followed by its bytes.
		for (byte[] n : numbers) Utils.writeVector(bos, n, 2);
		return bos.toByteArray();
	}

	protected void sign() throws IOException
	{
		// serverCertType 0 means no signature is made, so signature stays null and output leaves
		// it out.
		if (state.currentCS.serverCertType!=0)
			signature=state.serverCert.sign(hash("MD5"), hash("SHA"));
	}

	/** hash(CR + SR + params) */
	protected byte[] hash(String algorithm)
	{
		MessageDigest md=HandshakeDigest.getDigest(algorithm);
		// Client random, then server random, then params; sign and verify must use this same
		// order.
		md.update(state.clientRandom);
		md.update(state.serverRandom);
		return md.digest(params);
	}

/**
	Read the parameters and check the signature against the server certificate.
*/

	@Override
	public void input(InputStream is) throws IOException
	{
		byte[] a=Utils.readVector(is, 2), b=Utils.readVector(is, 2);
		// keyExchange 2 selects the three-number DH layout; any other value reads an RSA modulus
		// and exponent.
		if (state.currentCS.keyExchange==2) {
			byte[] c=Utils.readVector(is, 2);
			p=new BigInteger(1, a);
			g=new BigInteger(1, b);
			Ys=new BigInteger(1, c);
			// Re-encodes the raw vectors, not the BigIntegers, because toUnsignedBytes would drop
			// any leading zero bytes the server sent and the hash would then differ.
			params=encode(a, b, c);
		}
		else {
			try {
				rsaKey=KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, a), new BigInteger(1, b)));
			}
			catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			params=encode(a, b);
		}
		if (state.currentCS.serverCertType!=0) {
			signature=Utils.readVector(is, 2);
			// Checked only when a server certificate is known; a mismatch ends input with an
			// IOException.
			if (state.serverCert!=null && !state.serverCert.verify(hash("MD5"), hash("SHA"), signature))
				throw new IOException("Bad ServerKeyExchange signature");
		}
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		os.write(params);
		// Without a signature, the message is params alone.
		if (signature!=null) Utils.writeVector(os, signature, 2);
	}

	@Override
	public String toString()
	{
		return "ServerKeyExchange "+(rsaKey!=null ? "RSA" : "DH")+(signature!=null ? ", signed" : "");
	}
}
