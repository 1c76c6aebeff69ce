package talletix;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
	An RSA key pair, such as the temporary key of a server.
*/

public class RSAPrivateKey
{
	protected KeyPair keyPair;

	public RSAPrivateKey(KeyPair kp)
	{
		keyPair=kp;
	}

	public RSAPublicKey getPublicKey()
	{
		// The cast holds only where the pair was generated for RSA; another key type throws
		// ClassCastException.
		return (RSAPublicKey)keyPair.getPublic();
	}

	public PrivateKey getPrivateKey()
	{
		return keyPair.getPrivate();
	}
}
