/*
 * Builds SSLState objects directly, without sockets, and feeds them altered records, Finished
 * messages and ServerKeyExchange messages, expecting an IOException each time. A client state and
 * a server state in one suite get identical randoms and master secret, so they derive matching
 * keys. The last test checks certificate chains against lists of MD5 root fingerprints.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
	What a receiver checks: record MACs, Finished values, ServerKeyExchange signatures
	and certificate chains.
*/

public class SSLChecksTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Loads the shared rsa and dsa certificates that these tests reuse.
		SSLSocketTest.setUp();
	}

	/** A state of one side with the secrets of a session in the given suite. */
	static SSLState state(boolean client, int suite)
	{
		SSLState s=new SSLState(null, client, new SSLParams());
		s.currentCS=new CipherSpec(suite);
		// The randoms are fixed; they only need to match between the two states built here.
		s.clientRandom=new byte[32];
		s.serverRandom=new byte[32];
		Arrays.fill(s.serverRandom, (byte)1);
		s.masterSecret=new byte[48];
		// Runs after the randoms and master secret are set, so it sees their final values.
		s.computeSecrets();
		return s;
	}

	static byte[] record(SSLState s, byte[] content) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// Content type 23 and version 3.0, followed by whatever the write fragment outputs.
		bos.write(new byte[] {23, 3, 0});
		s.writeFragment.init(23, content, 0, content.length);
		s.writeFragment.output(bos);
		// Advances the sender's sequence number, so the next record's MAC uses the next number, as
		// on a real connection.
		s.outSeqNum++;
		return bos.toByteArray();
	}

	static void assertRejected(SSLState s, byte[] handshake)
	{
		try {
			// Any IOException counts as a rejection; if parsing succeeds, the test fails.
			new Handshake(s).input(new ByteArrayInputStream(handshake));
			fail("accepted");
		}
		catch (IOException e) {
		}
	}

	@Test
	public void changedRecordFailsItsMAC() throws Exception
	{
		SSLState client=state(true, SSLParams.SSL_RSA_WITH_DES_CBC_SHA);
		SSLState server=state(false, SSLParams.SSL_RSA_WITH_DES_CBC_SHA);
		client.enableWriteCipher();
		server.enableReadCipher();
		server.readRecord.input(new ByteArrayInputStream(record(client, "first".getBytes())));
		assertEquals("first", new String(server.readRecord.fragment.content, 0, server.readRecord.fragment.len));
		// Advances the reader to match the writer's second record, so only the flipped byte can
		// make the MAC fail.
		server.inSeqNum++;
		byte[] changed=record(client, "second".getBytes());
		// Index 6 lies past the five-byte record header, inside the protected body.
		changed[6]^=1;
		try {
			server.readRecord.input(new ByteArrayInputStream(changed));
			fail("changed record accepted");
		}
		catch (IOException e) {
		}
	}

	@Test
	public void wrongFinishedIsRejected() throws Exception
	{
		SSLState server=state(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
		server.md5Handshake.update("messages".getBytes());
		server.shaHandshake.update("messages".getBytes());
		// Both handshake digests are fixed over the same bytes before the Finished message is
		// built and checked.
		server.md5Handshake.computeCurrent();
		server.shaHandshake.computeCurrent();
		server.finishHandshake();
		byte[] finished=Utils.toBytes(new Handshake(20, new Finished(server, true), server));
		// The unchanged message must be accepted, so the later rejection comes from the flipped
		// bit alone.
		new Handshake(server).input(new ByteArrayInputStream(finished));
		// Flips a bit past the four-byte handshake header, inside the Finished body.
		finished[10]^=1;
		assertRejected(server, finished);
	}

	@Test
	public void serverKeyExchangeSignatureIsChecked() throws Exception
	{
		// One pass uses an RSA-signed DHE suite and one a DSS-signed DHE suite, matching each
		// certificate's key.
		for (SSLCertificate cert : new SSLCertificate[] {SSLSocketTest.rsa, SSLSocketTest.dsa}) {
			int suite=cert==SSLSocketTest.rsa ? SSLParams.SSL_DHE_RSA_WITH_DES_CBC_SHA :
				SSLParams.SSL_DHE_DSS_WITH_DES_CBC_SHA;
			SSLState server=state(false, suite), client=state(true, suite);
			server.serverCert=cert;
			client.serverCert=cert;
			SSLParams p=server.params;
			byte[] skx=Utils.toBytes(new Handshake(12, new ServerKeyExchange(server.rng,
				p.getDHModulus(), p.getDHGenerator(), server), server));
			// With the same randoms on both sides, the signature verifies.
			new Handshake(client).input(new ByteArrayInputStream(skx));
			// Changing the client's copy of the server random changes the signed hash, so the same
			// bytes must now be refused.
			client.serverRandom[0]^=1;
			assertRejected(client, skx);
		}
	}

	@Test
	public void chainMustBeSignedUpToATrustedRoot() throws Exception
	{
		KeyStore ks=KeyStore.getInstance("PKCS12");
		try (InputStream in=SSLChecksTest.class.getResourceAsStream("/chain.p12")) {
			ks.load(in, SSLSocketTest.PASSWORD);
		}
		Certificate[] chain=ks.getCertificateChain("leaf");
		Certificate other=SSLSocketTest.rsa.chain[0];
		// The trusted roots are the chain's second certificate and an unrelated certificate.
		byte[][] roots={MessageDigest.getInstance("MD5").digest(chain[1].getEncoded()),
			MessageDigest.getInstance("MD5").digest(other.getEncoded())};
		SSLCertificateVerifier v=new SSLCertificateVerifier(false);
		assertTrue(v.verify(new SSLCertificate(chain, null), roots));
		// The leaf paired with a listed root that did not sign it must be refused.
		assertFalse(v.verify(new SSLCertificate(new Certificate[] {chain[0], other}, null), roots));
		// The real chain fails once its own root's fingerprint is missing from the list.
		assertFalse(v.verify(new SSLCertificate(chain, null), new byte[][] {roots[1]}));
	}
}
