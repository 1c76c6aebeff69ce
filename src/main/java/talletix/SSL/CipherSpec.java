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
		keyExchange=suite==0 ? 0 : suite<=10 ? 1 : 2;
		serverCertType=suite==0 || suite>=23 ? 0 : suite>=17 && suite<=19 ? 3 : 1;
		switch (suite) {
			case 0:
				break;
			case 1:
				macAlgorithm="MD5";
				break;
			case 2:
				macAlgorithm="SHA";
				break;
			case 3: case 23:
				cipher("RC4", 5, 16, 0, "MD5");
				break;
			case 4: case 24:
				cipher("RC4", 16, 16, 0, "MD5");
				break;
			case 5:
				cipher("RC4", 16, 16, 0, "SHA");
				break;
			case 8: case 17: case 20: case 25:
				cipher("DES", 5, 8, 8, "SHA");
				break;
			case 9: case 18: case 21: case 26:
				cipher("DES", 8, 8, 8, "SHA");
				break;
			case 10: case 19: case 22: case 27:
				cipher("DESede", 24, 24, 8, "SHA");
				break;
			default:
				throw new IllegalArgumentException("Unsupported cipher suite "+suite);
		}
		hashSize=macAlgorithm==null ? 0 : macAlgorithm.equals("MD5") ? 16 : 20;
	}

	private void cipher(String algorithm, int keyBytes, int finalKeyBytes, int ivBytes, String mac)
	{
		cipherAlgorithm=algorithm;
		keySize=keyBytes;
		finalKeySize=finalKeyBytes;
		ivSize=ivBytes;
		export=keyBytes<finalKeyBytes;
		macAlgorithm=mac;
	}

/**
	True where the suite needs no certificate or the key's algorithm is the suite's.
*/

	public boolean matches(SSLCertificate c)
	{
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
