package talletix.SSL;

import talletix.RSAPrivateKey;
import talletix.RandomBitsSource;
import talletix.X500Name;

import java.math.BigInteger;
import java.util.Hashtable;

/**
	This class is used to control the behavior of an SSLSocket. The settings
	in this class are inspected when a handshake protocol is executed.
	All members have default values, so there is no need to instantiate 
	an SSLParams object if the default behavior is good enough.
*/

public class SSLParams
{
	/**
		ID for the SSL_NULL_WITH_NULL_NULL CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_NULL_WITH_NULL_NULL=0;

	// RSA crypto

	/**
		ID for the SSL_RSA_WITH_NULL_MD5 CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_RSA_WITH_NULL_MD5=1;

	/**
		ID for the SSL_RSA_WITH_NULL_SHA CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_RSA_WITH_NULL_SHA=2;

	/**
		ID for the SSL_RSA_EXPORT_WITH_RC4_40_MD5 CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_RSA_EXPORT_WITH_RC4_40_MD5=3;

	/**
		ID for the SSL_RSA_WITH_RC4_128_MD5 CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_RSA_WITH_RC4_128_MD5=4;

	/**
		ID for the SSL_RSA_WITH_RC4_128_SHA CipherSuite (cf. SSL3.0 spec).
	*/

	static public final short SSL_RSA_WITH_RC4_128_SHA=5;
	static public final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA=8;

	static public final short SSL_RSA_WITH_DES_CBC_SHA=9;
	static public final short SSL_RSA_WITH_3DES_EDE_CBC_SHA=10;

	// Diffie-Hellman crypto

	static public final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA=17;
	static public final short SSL_DHE_DSS_WITH_DES_CBC_SHA=18;
	static public final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA=19;
	static public final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA=20;
	static public final short SSL_DHE_RSA_WITH_DES_CBC_SHA=21;
	static public final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA=22;

	// DH anonymous crypto

	static public final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5=23;
	static public final short SSL_DH_anon_WITH_RC4_128_MD5=24;
	static public final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA=25;
	static public final short SSL_DH_anon_WITH_DES_CBC_SHA=26;
	static public final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA=27;

	/* ClientCertificateTypes */

	static public final int  rsa_sign=1;
	static public final int  dss_sign=2;
	static public final int  rsa_fixed_dh=3;
	static public final int  dss_fixed_dh=4;
	static public final int  rsa_ephemeral_dh=5;
	static public final int  dss_ephemeral_dh=6;
	static public final int	 fortezza_dms=20;

	/** enable debug messages */
	protected boolean debug;

	/**
		Determines whether an incoming connection will use SSLv3 or the
		combined SSLv2/v3 approach. Default: use SSLv2/v3 combined.
	*/

	protected boolean useV2Hello;

	/** Request a client certificate.
		Default: No.
	*/

	protected boolean requestClientCert;

	protected boolean requireClientCert;

	/**
		Verify some aspects of the certificates.
	*/

	protected SSLCertificateVerifier certVerifier;

	/**
		When using the Diffie-Hellman cipher suite, this structure contains the
		Diffie-Hellman parameters.
	*/

	protected BigInteger dhModulus;

	protected BigInteger dhGenerator;

	/**
		This field contains a list of possible cipher suites.
		The default is an array containing SSL_RSA_WITH_RC4_128_SHA,
		SSL_RSA_WITH_RC4_128_MD5 and SSL_RSA_EXPORT_WITH_RC4_40_MD5.
	*/

	protected short[] clientCipherSuites={SSL_RSA_WITH_RC4_128_SHA, SSL_RSA_WITH_RC4_128_MD5,
		SSL_RSA_EXPORT_WITH_RC4_40_MD5};

	/**
		This field contains a list of possible cipher suites.
		The default is an array containing all supported RSA and DHE
		cipher suites that encrypt; the null-encryption and anonymous DH
		ones are offered only where setServerCipherSuites() lists them.
	*/

	protected short[] serverCipherSuites={SSL_RSA_WITH_DES_CBC_SHA, 
		SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA, SSL_RSA_WITH_3DES_EDE_CBC_SHA,
		SSL_RSA_WITH_RC4_128_SHA, SSL_RSA_WITH_RC4_128_MD5,
		SSL_RSA_EXPORT_WITH_RC4_40_MD5,
		SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
		SSL_DHE_RSA_WITH_DES_CBC_SHA,		
		SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
		SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
		SSL_DHE_DSS_WITH_DES_CBC_SHA,
		SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
	 	};

	/**
		Possible client certificate types.
		The default is an array containing rsa_sign = 1 and dss_sign = 2.
	*/

	protected byte[] clientCertTypes={rsa_sign, dss_sign};

	/**
	 * serverCertDSA is set only through setServerCerts.
	 */
	protected SSLCertificate serverCert, serverCertDSA, clientCert;

	/**
	 * Each entry is 16 bytes. The second and third entries also appear in
	 * clientRootCAfingerprints.
	 */
	protected byte[][] rootCAfingerprints={
		{17,86,50,-80,-60,39,57,69,-115,92,-12,65,-119,95,28,114}, 
		{40,-15,84,54,-46,11,2,-48,-52,-104,-112,-79,-65,44,40,57}, 
		{16,-85,-124,-1,-64,54,63,-10,78,3,29,53,22,122,121,117},
	};

	/**
	 * Null by default, since the constructor never assigns it.
	 */
	protected X500Name[] clientRootCAs;
	/**
	 * Only the first entry differs from rootCAfingerprints.
	 */
	protected byte[][] clientRootCAfingerprints={
			{0,-20,53,-47,100,-96,-71,36,22,121,-64,100,-63,6,72,-124},
			{40,-15,84,54,-46,11,2,-48,-52,-104,-112,-79,-65,44,40,57}, 
			{16,-85,-124,-1,-64,54,63,-10,78,3,29,53,22,122,121,117},
	};

	/**
	 * Null unless it is set here or created by SSLServerSocket.
	 */
	protected Hashtable sessionCache;

	protected boolean resumableSessions;

	protected SessionParams sessionParams;

	/**
	 * Null by default. SSLServerSocket constructors seed an MD5RandomBitsSource when this is still
	 * null.
	 */
	protected RandomBitsSource rng;

	protected RSAPrivateKey tempKey;

	public SSLParams()
	{
		debug=false;
		useV2Hello=true;
		requestClientCert=false;
		requireClientCert=false;
		certVerifier=new SSLCertificateVerifier(false);
		// Every instance starts with this same modulus and generator 4 until setDHModulus or
		// setDHGenerator replaces them.
		dhModulus=new BigInteger("120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059");
		dhGenerator=BigInteger.valueOf(4);
		// SSLServerSocket creates a session cache only if this is true when the server socket is
		// constructed.
		resumableSessions=false;
	}

	public void setDebug(boolean dbg)
	{
		debug=dbg;
	}

	public boolean getDebug()
	{
		return debug;
	}

	/**
	 * Filters the current serverCipherSuites down to those whose CipherSpec matches c. Call
	 * setServerCipherSuites first, because a later call replaces the filtered list. If nothing
	 * matches, the list becomes empty.
	 */
	public void setServerCert(SSLCertificate c)
	{
		serverCert=c;

		// Determine what kind of cipher suites can be used
		// with the key that we have
		short[] suites=serverCipherSuites;
		// There are two passes: the first counts the matches so the new array has exactly that
		// length, and the second copies them over in their original order.
		int count=0;

		for (int i=0; i<suites.length; i++) {
			if (new CipherSpec(suites[i]).matches(c)) count++;
		}

		// This builds a new array instead of editing the old one, so an array returned earlier by
		// getServerCipherSuites keeps all its entries.
		serverCipherSuites=new short[count];
		count=0;
		for (int i=0; i<suites.length; i++) {
			if (new CipherSpec(suites[i]).matches(c)) serverCipherSuites[count++]=suites[i];
		}
	}

	/**
	 * Unlike setServerCert, this leaves serverCipherSuites unfiltered. Null arguments throw
	 * NullPointerException on getPublicKey.
	 */
	public void setServerCerts(SSLCertificate rsaCert, SSLCertificate dsaCert)
	{
		if (!rsaCert.getPublicKey().getAlgorithm().equals("RSA"))
			throw new IllegalArgumentException(
				"The first argument has to be an RSA certificate");
		if (!dsaCert.getPublicKey().getAlgorithm().equals("DSA"))
			throw new IllegalArgumentException(
				"The second argument has to be a DSA certificate");

		serverCert=rsaCert;
		serverCertDSA=dsaCert;
	}

	public SSLCertificate getServerCert()
	{
		return serverCert;
	}

	public SSLCertificate getServerCertDSA()
	{
		return serverCertDSA;
	}

	public void setClientCert(SSLCertificate c)
	{
		clientCert=c;
	}

	public SSLCertificate getClientCert()
	{
		return clientCert;
	}

	public void setClientCipherSuites(short[] list)
	{
		// The array reference is stored without a copy, so later changes the caller makes to it
		// are seen during handshakes.
		clientCipherSuites=list;
	}

	public short[] getClientCipherSuites()
	{
		return clientCipherSuites;
	}

	public void setServerCipherSuites(short[] list)
	{
		serverCipherSuites=list;
	}

	public short[] getServerCipherSuites()
	{
		return serverCipherSuites;
	}

	public void setUseV2Hello(boolean v2)
	{
		useV2Hello=v2;
	}

	public boolean getUseV2Hello()
	{
		return useV2Hello;
	}

	public void setRequestClientCert(boolean b)
	{
		requestClientCert=b;
	}

	public boolean getRequestClientCert()
	{
		return requestClientCert;
	}

	public void setRequireClientCert(boolean b)
	{
		requireClientCert=b;
		// Requiring a client certificate implies requesting one. Passing false leaves
		// requestClientCert as it was.
		if (requireClientCert) requestClientCert=true;
	}

	public boolean getRequireClientCert()
	{
		return requireClientCert;
	}

	public void setRootCAFingerprints(byte[][] fps)
	{
		rootCAfingerprints=fps;
	}

	public byte[][] getRootCAFingerprints()
	{
		return rootCAfingerprints;
	}

	public void setClientRootCAs(X500Name[] rCAs)
	{
		clientRootCAs=rCAs;
	}

	public X500Name[] getClientRootCAs()
	{
		return clientRootCAs;
	}

	public void setClientRootCAFingerprints(byte[][] fps)
	{
		clientRootCAfingerprints=fps;
	}

	public byte[][] getClientRootCAFingerprints()
	{
		return clientRootCAfingerprints;
	}

	public void setCertVerifier(SSLCertificateVerifier v)
	{
		certVerifier=v;
	}

	public SSLCertificateVerifier getCertVerifier(SSLCertificateVerifier v)
	{
		return certVerifier;
	}

	public void setClientCertTypes(byte[] types)
	{
		clientCertTypes=types;
	}

	public byte[] getClientCertTypes()
	{
		return clientCertTypes;
	}

	public void setDHModulus(BigInteger p)
	{
		dhModulus=p;
	}

	public BigInteger getDHModulus()
	{
		return dhModulus;
	}

	public void setDHGenerator(BigInteger g)
	{
		dhGenerator=g;
	}

	public BigInteger getDHGenerator()
	{
		return dhGenerator;
	}

	public void setSessionCache(Hashtable table)
	{
		sessionCache=table;
	}

	public Hashtable getSessionCache()
	{
		return sessionCache;
	}

	public void setResumableSessions(boolean b)
	{
		resumableSessions=b;
	}

	public boolean getResumableSessions()
	{
		return resumableSessions;
	}

	public void setSessionParams(SessionParams sp)
	{
		sessionParams=sp;

		// Restrict the client to the cipher suite of the session
		
		clientCipherSuites=new short[1];
		// A client resuming a session offers only that session's suite, which drops any earlier
		// list. A later setClientCipherSuites undoes this. A null sp is stored and then throws
		// NullPointerException here.
		clientCipherSuites[0]=sp.cipherSuite;
	}

	public SessionParams getSessionParams()
	{
		return sessionParams;
	}

	public void setRNG(RandomBitsSource r)
	{
		rng=r;
	}

	public RandomBitsSource getRNG()
	{
		return rng;
	}

	public void setTempKey(RSAPrivateKey key)
	{
		tempKey=key;
	}
	
	public RSAPrivateKey getTempKey()
	{
		return tempKey;
	}
}
