/*
 * Holds a certificate chain, with a private key when built locally, and moves it in and out of the
 * Certificate message. input() parses the outer list as a stream and feeds each inner DER entry to
 * an X.509 factory. output() buffers the encoded entries so that the outer length can be written
 * first. sign() and verify() build the same bytes from the two handshake hashes and use a raw
 * NONEwith signature named after the leaf key's algorithm, so the caller does the hashing.
 */
package talletix.SSL;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
	A certificate chain, first the owner's own certificate, and the owner's private
	key where it is ours. Sent as the Certificate message: certificates<3> of DER<3>.
*/

public class SSLCertificate extends HandshakeMessage
{
	protected Certificate[] chain;

	protected PrivateKey privateKey;

	SSLCertificate()
	{
	}

	public SSLCertificate(Certificate[] chain, PrivateKey key)
	{
		this.chain=chain;
		privateKey=key;
	}

	public PublicKey getPublicKey()
	{
		// The leaf at index 0 supplies the key, so the chain must not be empty; a received empty
		// list leaves it empty.
		return chain[0].getPublicKey();
	}

	@Override
	public void input(InputStream is) throws IOException
	{
		InputStream in=new ByteArrayInputStream(Utils.readVector(is, 3));
		ArrayList<Certificate> list=new ArrayList<>();
		try {
			CertificateFactory cf=CertificateFactory.getInstance("X.509");
			// Reads entries until the inner buffer is used up; zero entries give an empty chain.
			while (in.available()>0)
				list.add(cf.generateCertificate(new ByteArrayInputStream(Utils.readVector(in, 3))));
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		chain=list.toArray(new Certificate[0]);
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try {
			for (Certificate c : chain) Utils.writeVector(bos, c.getEncoded(), 3);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		Utils.writeVector(os, bos.toByteArray(), 3);
	}

/**
	Sign with the private key: RSA over the MD5 and SHA hashes, DSA over the SHA hash.
*/

	byte[] sign(byte[] md5, byte[] sha) throws IOException
	{
		try {
			Signature s=signature();
			// Only certificates built with a key can sign; those read from the wire carry none.
			s.initSign(privateKey);
			s.update(signedHashes(md5, sha));
			return s.sign();
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	boolean verify(byte[] md5, byte[] sha, byte[] signature) throws IOException
	{
		try {
			Signature s=signature();
			s.initVerify(getPublicKey());
			s.update(signedHashes(md5, sha));
			return s.verify(signature);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	protected Signature signature() throws GeneralSecurityException
	{
		// An RSA key gives "NONEwithRSA", which signs the given bytes without hashing them again.
		// A DSA key gives "NONEwithDSA", which takes the 20-byte SHA hash as it is.
		return Signature.getInstance("NONEwith"+getPublicKey().getAlgorithm());
	}

	protected byte[] signedHashes(byte[] md5, byte[] sha)
	{
		// A non-RSA key signs only the SHA hash. RSA signs MD5 followed by SHA, 16 + 20 = 36
		// bytes.
		if (!getPublicKey().getAlgorithm().equals("RSA")) return sha;
		byte[] b=new byte[md5.length+sha.length];
		System.arraycopy(md5, 0, b, 0, md5.length);
		System.arraycopy(sha, 0, b, md5.length, sha.length);
		return b;
	}

	@Override
	public String toString()
	{
		// The cast holds for received chains, since input() builds them with the X.509 factory.
		return chain.length==0 ? "no certificate" :
			((X509Certificate)chain[0]).getSubjectX500Principal().getName();
	}
}
