/*
 * Holds everything one SSL connection shares between the handshake messages and the record layer:
 * role, parameters, random source, session cache, running handshake hashes, randoms, secrets,
 * negotiated CipherSpec, certificates and sequence numbers. Key material flows from the pre-master
 * secret through computeMasterSecret() and computeSecrets() to enableWriteCipher() and
 * enableReadCipher(), each step reading fields the previous one set. finishHandshake() also needs
 * the master secret. Session resumption copies the suite, master secret and certificates in and
 * out through SessionParams and the optional cache. A new state starts with the null suite, so
 * records are unprotected until a cipher is enabled.
 */
package talletix.SSL;

import talletix.MD5RandomBitsSource;
import talletix.RSAPrivateKey;
import talletix.RandomBitsSource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
	The state of an SSL connection: handshake, session and record protection.
*/

public class SSLState
{
	/** print debug messages */
	public static boolean debug;

	public static void println(String s)
	{
		System.err.println("SSL: "+s);
	}

	SSLSocket socket;

	boolean client;

	SSLParams params;

	RandomBitsSource rng;

	/**
	 * Keyed by SessionID with SessionParams values, as cacheSession() stores them; null disables
	 * caching.
	 */
	Hashtable sessionCache;

	/**
	 * When set, a received RSA ClientKeyExchange decrypts with this key instead of the
	 * certificate's key.
	 */
	RSAPrivateKey tempKey;

	boolean handshakeInProgress, finishedReceived, closed, aborted, closeSent, renegotiated;

	HandshakeDigest md5Handshake=new HandshakeDigest("MD5"), shaHandshake=new HandshakeDigest("SHA");

	byte[] clientRandom, serverRandom, preMasterSecret, masterSecret;

	SessionID sessionID;

	CipherSpec currentCS;

	SSLCertificate serverCert, clientCert;

	ServerKeyExchange skx;

	/**
	 * SSLCiphertext reads these for record MACs.
	 */
	long inSeqNum, outSeqNum;

	/**
	 * readRecord serves incoming records and writeFragment outgoing ones; each keeps its own
	 * cipher and MAC.
	 */
	SSLCiphertext readRecord=new SSLCiphertext(this), writeFragment=new SSLCiphertext(this);

	/** Finished values of both sides */
	byte[] clientFinished, serverFinished;

	/** pending secrets */
	byte[] clientMacSecret, serverMacSecret, clientKey, serverKey, clientIV, serverIV;

	public SSLState(SSLSocket s, boolean client, SSLParams p)
	{
		socket=s;
		this.client=client;
		currentCS=new CipherSpec(SSLParams.SSL_NULL_WITH_NULL_NULL);
		setParams(p);
		// A client given saved session params starts from their suite and master secret so the
		// session can be resumed.
		if (client && p.sessionParams!=null) setSessionParams(p.sessionParams);
	}

	public void setParams(SSLParams p)
	{
		params=p;
		// debug is static, so setting params on any connection changes it for every connection.
		debug=p.debug;
		// A missing RNG is replaced by a seeded MD5RandomBitsSource, which is stored back into the
		// params, so later connections using the same params share it.
		if (p.rng==null) {
			MD5RandomBitsSource md5rbs=new MD5RandomBitsSource();
			md5rbs.seed();
			p.setRNG(md5rbs);
		}
		rng=p.rng;
		sessionCache=p.sessionCache;
		tempKey=p.tempKey;
		// Only a client takes its own certificate from the params.
		if (client) clientCert=p.clientCert;
	}

/**
	master = MD5(pms + SHA("A" + pms + CR + SR)) + MD5(pms + SHA("BB" + ...)) + ...,
	48 bytes.
*/

	void computeMasterSecret()
	{
		// 48 bytes take three rounds, labelled "A", "BB" and "CCC". The pre-master secret is
		// zeroed afterwards, so it must be set and can be used only once.
		masterSecret=expand(preMasterSecret, clientRandom, serverRandom, 48);
		Arrays.fill(preMasterSecret, (byte)0);
	}

/**
	Cut the key block into MAC secrets, keys and IVs of both sides.
*/

	void computeSecrets()
	{
		CipherSpec cs=currentCS;
		// Export suites derive their IVs outside the key block, so they count none in it.
		// RC4_128_MD5 needs 2*16+2*16 = 64 bytes; 3DES with SHA needs 2*20+2*24+2*8 = 104.
		int h=cs.hashSize, k=cs.keySize, iv=cs.export ? 0 : cs.ivSize;
		// The randoms come server first here, the reverse of the order used for the master secret.
		byte[] block=expand(masterSecret, serverRandom, clientRandom, 2*h+2*k+2*iv);
		clientMacSecret=Arrays.copyOfRange(block, 0, h);
		serverMacSecret=Arrays.copyOfRange(block, h, 2*h);
		clientKey=Arrays.copyOfRange(block, 2*h, 2*h+k);
		serverKey=Arrays.copyOfRange(block, 2*h+k, 2*h+2*k);
		if (cs.export) {
			// An export key is MD5 over the material and both randoms, truncated to the final
			// size, e.g. 5 material bytes become a 16-byte RC4 key. The server side uses the
			// randoms in the opposite order.
			clientKey=md5(cs.finalKeySize, clientKey, clientRandom, serverRandom);
			serverKey=md5(cs.finalKeySize, serverKey, serverRandom, clientRandom);
			// For RC4, ivSize is 0, so these come out empty.
			clientIV=md5(cs.ivSize, clientRandom, serverRandom);
			serverIV=md5(cs.ivSize, serverRandom, clientRandom);
		}
		else {
			clientIV=Arrays.copyOfRange(block, 2*h+2*k, 2*h+2*k+iv);
			serverIV=Arrays.copyOfRange(block, 2*h+2*k+iv, 2*h+2*k+2*iv);
		}
		Arrays.fill(block, (byte)0);
	}

	/** MD5(secret + SHA("A" + secret + r1 + r2)) + MD5(secret + SHA("BB" + ...)) + ... */
	static byte[] expand(byte[] secret, byte[] r1, byte[] r2, int length)
	{
		// The buffer is rounded up to whole MD5 blocks and trimmed at the end, e.g. 104 bytes are
		// built as 112.
		byte[] out=new byte[(length+15)/16*16];
		MessageDigest sha=HandshakeDigest.getDigest("SHA");
		// Round i prefixes i+1 copies of the letter 'A'+i, so 104 bytes take rounds A through
		// GGGGGGG. sha.digest() resets sha for the next round.
		for (int i=0; i*16<length; i++) {
			sha.update(HandshakeDigest.pad('A'+i, i+1));
			sha.update(secret);
			sha.update(r1);
			sha.update(r2);
			System.arraycopy(md5(16, secret, sha.digest()), 0, out, i*16, 16);
		}
		return Arrays.copyOf(out, length);
	}

	static byte[] md5(int length, byte[]... parts)
	{
		MessageDigest md5=HandshakeDigest.getDigest("MD5");
		for (byte[] b : parts) md5.update(b);
		// Truncates the digest to length, or pads it with zeros past 16 bytes.
		return Arrays.copyOf(md5.digest(), length);
	}

	void enableWriteCipher() throws IOException
	{
		// Each side writes with its own key, IV and MAC secret and reads with the peer's.
		writeFragment.setCipher(client ? cipher(clientKey, clientIV, Cipher.ENCRYPT_MODE)
			: cipher(serverKey, serverIV, Cipher.ENCRYPT_MODE),
			currentCS.macAlgorithm, client ? clientMacSecret : serverMacSecret);
	}

	void enableReadCipher() throws IOException
	{
		readRecord.setCipher(client ? cipher(serverKey, serverIV, Cipher.DECRYPT_MODE)
			: cipher(clientKey, clientIV, Cipher.DECRYPT_MODE),
			currentCS.macAlgorithm, client ? serverMacSecret : clientMacSecret);
	}

	protected Cipher cipher(byte[] key, byte[] iv, int mode) throws IOException
	{
		String algorithm=currentCS.cipherAlgorithm;
		// With a null cipher, records carry only a MAC.
		if (algorithm==null) return null;
		try {
			Cipher c;
			// Without an IV, the stream cipher runs in the provider's default mode. Block ciphers
			// use CBC without padding, because SSLCiphertext adds its own padding.
			if (currentCS.ivSize==0) {
				c=Cipher.getInstance(algorithm);
				c.init(mode, new SecretKeySpec(key, algorithm));
			}
			else {
				c=Cipher.getInstance(algorithm+"/CBC/NoPadding");
				c.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			}
			return c;
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

/**
	Compute the Finished values of both sides from the handshake hashes so far.
*/

	void finishHandshake()
	{
		// Both values come from the hashes as they are now, with the sender labels CLNT and SRVR.
		clientFinished=finished("CLNT");
		serverFinished=finished("SRVR");
	}

	protected byte[] finished(String sender)
	{
		byte[] md5=md5Handshake.value(sender.getBytes(), masterSecret);
		byte[] sha=shaHandshake.value(sender.getBytes(), masterSecret);
		// The 16-byte MD5 value followed by the 20-byte SHA value gives the 36 bytes that Finished
		// reads.
		byte[] value=Arrays.copyOf(md5, md5.length+sha.length);
		System.arraycopy(sha, 0, value, md5.length, sha.length);
		return value;
	}

	void selectServerCert()
	{
		// DSS suites use the DSA certificate when one is configured, and fall back to the default
		// certificate otherwise.
		serverCert=currentCS.serverCertType==3 && params.serverCertDSA!=null ?
			params.serverCertDSA : params.serverCert;
	}

	SessionParams getSessionParams()
	{
		return new SessionParams(sessionID, currentCS.cipherSuite, masterSecret, serverCert, clientCert);
	}

	void setSessionParams(SessionParams sp)
	{
		sessionID=sp.sessionID;
		currentCS=new CipherSpec(sp.cipherSuite);
		// The copy keeps eraseSecrets() from zeroing the saved session's master secret.
		masterSecret=sp.masterSecret.clone();
		serverCert=sp.serverCert;
		clientCert=sp.clientCert;
	}

	void cacheSession()
	{
		if (sessionCache!=null) sessionCache.put(sessionID, getSessionParams());
	}

	void removeSession()
	{
		if (sessionCache!=null && sessionID!=null) sessionCache.remove(sessionID);
	}

	void eraseSecrets()
	{
		// Zeroes each listed secret that has been set; null entries are skipped.
		for (byte[] b : new byte[][] {preMasterSecret, masterSecret, clientMacSecret, serverMacSecret,
			clientKey, serverKey}) {
			if (b!=null) Arrays.fill(b, (byte)0);
		}
	}
}
