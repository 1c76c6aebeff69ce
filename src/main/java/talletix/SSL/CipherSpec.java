/*
 * Turns a cipher suite number into what key derivation and record protection need. The constructor
 * classifies key exchange and certificate type by comparing the suite with bounds from SSLParams.
 * A switch then sets the cipher, key and IV sizes and the MAC through cipher(), and hashSize
 * follows from the MAC name. matches() checks a certificate's key algorithm against the suite's
 * certificate type.
 */
package talletix.SSL;

/**
	What a cipher suite uses: key exchange, server certificate, cipher and MAC.
*/

public class CipherSpec
{
	short cipherSuite;

	/** 0 none, 1 RSA, 2 Diffie-Hellman */
	int keyExchange;

	/** 0 none, 1 RSA, 3 DSA */
	int serverCertType;

	/** JCE name of the cipher, null for none */
	String cipherAlgorithm;

	/** key material bytes, final key bytes (they differ for export suites), IV bytes */
	int keySize, finalKeySize, ivSize;

	boolean export;

	/** "MD5", "SHA" or null */
	String macAlgorithm;

	int hashSize;

	public CipherSpec(int suite)
	{
		cipherSuite=(short)suite;
		// The range test relies on the order of the SSLParams constants: every suite from the null
		// suite up to SSL_RSA_WITH_3DES_EDE_CBC_SHA counts as RSA, and every later one as
		// Diffie-Hellman.
		keyExchange=suite==SSLParams.SSL_NULL_WITH_NULL_NULL ? 0
			: suite<=SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA ? 1 : 2;
		// The null suite and every suite from the first anonymous DH suite on get 0 (no
		// certificate). Suites from the DHE_DSS export suite through DHE_DSS 3DES get 3, and all
		// others get 1.
		serverCertType=suite==SSLParams.SSL_NULL_WITH_NULL_NULL || suite>=SSLParams.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 ? 0
			: suite>=SSLParams.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA && suite<=SSLParams.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA ? 3 : 1;
		// Suites not listed throw, even when they fall inside the ranges above, so a constructed
		// CipherSpec always has known sizes.
		switch (suite) {
			case SSLParams.SSL_NULL_WITH_NULL_NULL:
				break;
			// Null-cipher suites set only the MAC: cipherAlgorithm stays null and keySize and
			// ivSize stay 0.
			case SSLParams.SSL_RSA_WITH_NULL_MD5:
				macAlgorithm="MD5";
				break;
			case SSLParams.SSL_RSA_WITH_NULL_SHA:
				macAlgorithm="SHA";
				break;
			case SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5:
			case SSLParams.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5:
				// Export RC4 takes 5 bytes of key material expanded to a 16-byte key, with no IV
				// because it is a stream cipher.
				cipher("RC4", 5, 16, 0, "MD5");
				break;
			case SSLParams.SSL_RSA_WITH_RC4_128_MD5:
			case SSLParams.SSL_DH_anon_WITH_RC4_128_MD5:
				cipher("RC4", 16, 16, 0, "MD5");
				break;
			case SSLParams.SSL_RSA_WITH_RC4_128_SHA:
				cipher("RC4", 16, 16, 0, "SHA");
				break;
			case SSLParams.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:
			case SSLParams.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA:
			case SSLParams.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA:
			case SSLParams.SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA:
				// Export DES takes 5 material bytes expanded to an 8-byte key and uses an 8-byte
				// IV.
				cipher("DES", 5, 8, 8, "SHA");
				break;
			case SSLParams.SSL_RSA_WITH_DES_CBC_SHA:
			case SSLParams.SSL_DHE_DSS_WITH_DES_CBC_SHA:
			case SSLParams.SSL_DHE_RSA_WITH_DES_CBC_SHA:
			case SSLParams.SSL_DH_anon_WITH_DES_CBC_SHA:
				cipher("DES", 8, 8, 8, "SHA");
				break;
			case SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA:
			case SSLParams.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA:
			case SSLParams.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA:
			case SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA:
				cipher("DESede", 24, 24, 8, "SHA");
				break;
			default:
				throw new IllegalArgumentException("Unsupported cipher suite "+suite);
		}
		// For example, SHA gives 20, MD5 gives 16, and the null suite, which has no MAC, gives 0.
		hashSize=macAlgorithm==null ? 0 : macAlgorithm.equals("MD5") ? 16 : 20;
	}

	private void cipher(String algorithm, int keyBytes, int finalKeyBytes, int ivBytes, String mac)
	{
		cipherAlgorithm=algorithm;
		keySize=keyBytes;
		finalKeySize=finalKeyBytes;
		ivSize=ivBytes;
		// export is derived rather than passed in: it is true exactly where the material is
		// shorter than the final key, e.g. 5 < 16 for RC4_40.
		export=keyBytes<finalKeyBytes;
		macAlgorithm=mac;
	}

/**
	True where the suite needs no certificate or the key's algorithm is the suite's.
*/

	public boolean matches(SSLCertificate c)
	{
		// With type 0, c is never dereferenced, so any certificate, even null, matches. Otherwise
		// type 1 needs an "RSA" key and type 3 needs a "DSA" key.
		return serverCertType==0 ||
			c.getPublicKey().getAlgorithm().equals(serverCertType==1 ? "RSA" : "DSA");
	}

	@Override
	public String toString()
	{
		return "CipherSpec(suite "+cipherSuite+", key exchange "+keyExchange+", cipher "
			+cipherAlgorithm+(export ? " export" : "")+", MAC "+macAlgorithm+")";
	}
}
