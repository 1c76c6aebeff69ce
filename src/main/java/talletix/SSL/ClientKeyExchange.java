package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
	RSA: the pre-master secret encrypted, with no length prefix; DH: Yc<2>.
*/

class ClientKeyExchange extends HandshakeMessage
{
	protected SSLState state;

	protected byte[] pms;

	/** the encrypted pre-master secret or Yc */
	protected byte[] exchangeKeys;

	ClientKeyExchange(SSLState s)
	{
		state=s;
	}

/**
	RSA: pms = 3, 0 + 46 random bytes, encrypted to the key of the ServerKeyExchange
	where one came, else the certificate's.
*/

	ClientKeyExchange(SSLCertificate serverCert, RandomBitsSource rng, SSLState s) throws IOException
	{
		state=s;
		pms=new byte[48];
		rng.nextBytes(pms);
		// The first two bytes carry version 3.0, the remaining 46 stay random.
		pms[0]=3;
		pms[1]=0;
		// A temporary RSA key sent in ServerKeyExchange takes precedence over the certificate key.
		exchangeKeys=rsa(Cipher.ENCRYPT_MODE, s.skx!=null && s.skx.rsaKey!=null ? s.skx.rsaKey :
			serverCert.getPublicKey(), pms);
	}

	ClientKeyExchange(ServerKeyExchange skx, RandomBitsSource rng, SSLState s)
	{
		state=s;
		// DH: the client sends g^x mod p and the shared pre-master secret is Ys^x mod p.
		BigInteger x=ServerKeyExchange.randomExponent(rng, skx.p);
		exchangeKeys=Utils.toUnsignedBytes(skx.g.modPow(x, skx.p));
		pms=Utils.toUnsignedBytes(skx.Ys.modPow(x, skx.p));
	}

	protected static byte[] rsa(int mode, Key key, byte[] data) throws IOException
	{
		try {
			Cipher c=Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(mode, key);
			return c.doFinal(data);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

/**
	Received on a server: decrypt with the temporary key where set, else with the
	certificate's key; for DH compute the shared value.
*/

	@Override
	public void input(InputStream is) throws IOException
	{
		// Chooses the format by currentCS, so the negotiated suite must be set before this message
		// is read.
		if (state.currentCS.keyExchange==2) {
			exchangeKeys=Utils.readVector(is, 2);
			pms=Utils.toUnsignedBytes(new BigInteger(1, exchangeKeys).modPow(state.skx.x, state.skx.p));
		}
		else {
			// The RSA body has no length prefix; the whole handshake body is the ciphertext.
			exchangeKeys=is.readAllBytes();
			pms=rsa(Cipher.DECRYPT_MODE, state.tempKey!=null ? state.tempKey.getPrivateKey() :
				state.serverCert.privateKey, exchangeKeys);
		}
	}

	@Override
	public void output(OutputStream os) throws IOException
	{
		if (state.currentCS.keyExchange==2) Utils.writeVector(os, exchangeKeys, 2);
		else os.write(exchangeKeys);
	}

	byte[] preMasterSecret()
	{
		// A copy, so the caller's array and erasePMS() do not affect each other.
		return pms.clone();
	}

	void erasePMS()
	{
		Arrays.fill(pms, (byte)0);
	}
}
