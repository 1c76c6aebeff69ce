package talletix.SSL;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
	Checks a received certificate chain against the MD5 fingerprints of trusted roots.
*/

public class SSLCertificateVerifier
{
	protected boolean checkDates;

/**
	@param	checkDates	Also check that each certificate is valid now.
*/

	public SSLCertificateVerifier(boolean checkDates)
	{
		this.checkDates=checkDates;
	}

/**
	True where each certificate is signed by the next and the MD5 of the last one's
	DER is one of the fingerprints.
*/

	public boolean verify(SSLCertificate cert, byte[][] fingerprints)
	{
		Certificate[] chain=cert.chain;
		// An empty chain or no fingerprints is always rejected.
		if (chain.length==0 || fingerprints==null) return false;
		try {
			for (int i=0; i<chain.length; i++) {
				if (checkDates) ((X509Certificate)chain[i]).checkValidity();
				// Checks each signature against the next certificate; the last one is accepted by
				// its fingerprint alone.
				if (i+1<chain.length) chain[i].verify(chain[i+1].getPublicKey());
			}
			byte[] fp=MessageDigest.getInstance("MD5").digest(chain[chain.length-1].getEncoded());
			for (byte[] f : fingerprints) {
				if (MessageDigest.isEqual(f, fp)) return true;
			}
		}
		catch (GeneralSecurityException e) {
		}
		return false;
	}
}
