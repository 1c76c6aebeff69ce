/*
 * Runs this package's SSL 3.0 client and server over loopback sockets, against each other and
 * against the JDK's SSLv3 implementation, with certificates from a PKCS12 test store. Helpers run
 * the accepting side on a shared thread pool, connect, and prove the keys work with one line sent
 * through an echo that upper-cases it. Failure helpers expect an IOException on both ends. Later
 * tests reuse the same connect helpers to check suite choice, certificates, resumption,
 * renegotiation and the close, abort and deferred-handshake paths.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import talletix.RSAPrivateKey;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
	Our client and server on loopback, against each other and against the JDK's JSSE.
*/

public class SSLSocketTest
{
	/**
	 * Opens both keystores and their keys.
	 */
	static final char[] PASSWORD="password".toCharArray();

	static KeyStore keyStore;

	/**
	 * Loaded once in setUp; SSLChecksTest reuses them too.
	 */
	static SSLCertificate rsa, dsa;

	/**
	 * MD5 digests of the rsa and dsa leaf certificates, passed as the root fingerprints on each
	 * side.
	 */
	static byte[][] fingerprints;

	/** Null-encryption and anonymous suites, which a server offers only where they are set */
	static final short[] UNSAFE={SSLParams.SSL_RSA_WITH_NULL_SHA, SSLParams.SSL_RSA_WITH_NULL_MD5,
		SSLParams.SSL_DH_anon_WITH_RC4_128_MD5, SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
		SSLParams.SSL_DH_anon_WITH_DES_CBC_SHA, SSLParams.SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA,
		SSLParams.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5};

	/**
	 * A cached pool gives each background accept or echo its own thread, so blocking calls never
	 * wait for a free worker.
	 */
	static ExecutorService pool=Executors.newCachedThreadPool();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// SSL 3.0 is disabled in the JDK: allow it again before JSSE is first used
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		// Must load before rsa, dsa and fingerprints, which all read from it.
		keyStore=KeyStore.getInstance("PKCS12");
		try (InputStream in=SSLSocketTest.class.getResourceAsStream("/test.p12")) {
			keyStore.load(in, PASSWORD);
		}
		rsa=certificate("rsa");
		dsa=certificate("dsa");
		MessageDigest md5=MessageDigest.getInstance("MD5");
		fingerprints=new byte[][] {md5.digest(rsa.chain[0].getEncoded()), md5.digest(dsa.chain[0].getEncoded())};
	}

	@AfterClass
	public static void tearDown()
	{
		// Interrupts threads still blocked in accept or echo once the class is done.
		pool.shutdownNow();
	}

	static SSLCertificate certificate(String alias) throws Exception
	{
		// Chain and key come from the same alias, so each certificate can sign.
		return new SSLCertificate(keyStore.getCertificateChain(alias), (PrivateKey)keyStore.getKey(alias, PASSWORD));
	}

	static SSLParams serverParams()
	{
		SSLParams p=new SSLParams();
		// Offers both server certificates and checks client certificates against the same
		// fingerprints.
		p.setServerCerts(rsa, dsa);
		p.setClientRootCAFingerprints(fingerprints);
		return p;
	}

	static SSLParams clientParams()
	{
		SSLParams p=new SSLParams();
		// Without these fingerprints the client refuses the server, as
		// unknownRootFailsTheHandshake shows.
		p.setRootCAFingerprints(fingerprints);
		return p;
	}

	/** Write a line and read one back. */
	static String exchange(Socket s, String line) throws IOException
	{
		OutputStream os=s.getOutputStream();
		// The newline ends the line for the peer's readLine, and flush pushes it out at once.
		os.write((line+"\n").getBytes());
		os.flush();
		return readLine(s.getInputStream());
	}

	/** Read a line byte by byte, so that nothing after it is taken from the stream. */
	static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb=new StringBuilder();
		// Stops at the newline and does not include it; if the stream ends first, any partial line
		// is dropped and null is returned.
		for (int c=in.read(); c!='\n'; c=in.read()) {
			if (c<0) return null;
			sb.append((char)c);
		}
		return sb.toString();
	}

	/** Echo lines in upper case until the end of the stream. */
	static Void echo(Socket s) throws IOException
	{
		// Loops until readLine returns null, when the peer has closed; returning Void lets it run
		// as a Callable.
		for (String line=readLine(s.getInputStream()); line!=null; line=readLine(s.getInputStream())) {
			s.getOutputStream().write((line.toUpperCase()+"\n").getBytes());
			s.getOutputStream().flush();
		}
		return null;
	}

	static <T> Future<T> background(Callable<T> c)
	{
		return pool.submit(c);
	}

	/** Connect to our server, which echoes on the accepted socket: {client, server} after a round trip. */
	static SSLSocket[] connect(SSLServerSocket ss, SSLParams client) throws Exception
	{
		// Accept runs in the background, because both the accepting side and the client
		// constructor block in the handshake until each other answers.
		Future<Socket> accepted=background(() -> ss.accept());
		SSLSocket s=new SSLSocket("localhost", ss.getLocalPort(), client);
		// echo first waits on accepted.get(), so it starts only once the server's handshake is
		// done.
		background(() -> echo(accepted.get()));
		// A correct upper-cased reply shows that records pass both ways under the agreed keys.
		assertEquals("HELLO", exchange(s, "hello"));
		return new SSLSocket[] {s, (SSLSocket)accepted.get()};
	}

	static SSLSocket[] connect(SSLParams server, SSLParams client) throws Exception
	{
		// Port 0 picks a free port; try-with-resources closes only the listener, not the sockets
		// it returns.
		try (SSLServerSocket ss=new SSLServerSocket(0, server)) {
			return connect(ss, client);
		}
	}

	/** The handshake fails on both sides with an IOException: the client's. */
	static IOException assertBothFail(SSLParams server, SSLParams client) throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, server)) {
			Future<Socket> accepted=background(() -> ss.accept());
			// The client also runs in the background, so the failures of both sides can be
			// collected without either one blocking the test.
			IOException e=assertFails(background(() -> new SSLSocket("localhost", ss.getLocalPort(), client)));
			assertFails(accepted);
			return e;
		}
	}

	static IOException assertFails(Future<?> f) throws InterruptedException
	{
		// Future.get wraps a task's exception in ExecutionException; its cause must be an
		// IOException.
		ExecutionException e=assertThrows(ExecutionException.class, () -> f.get());
		assertTrue(e.toString(), e.getCause() instanceof IOException);
		return (IOException)e.getCause();
	}

	@Test(timeout=20000)
	public void handshakeAndDataWithV2AndV3Hello() throws Exception
	{
		// One pass uses the 2.0-layout hello and one the 3.0 hello; both must agree on the same
		// suite.
		for (boolean v2 : new boolean[] {true, false}) {
			SSLParams client=clientParams();
			client.setUseV2Hello(v2);
			SSLSocket server=connect(serverParams(), client)[1];
			assertEquals(SSLParams.SSL_RSA_WITH_RC4_128_SHA, server.getState().currentCS.cipherSuite);
		}
	}

	@Test(timeout=60000)
	public void everySuiteOfSSLParams() throws Exception
	{
		short[] safe=new SSLParams().getServerCipherSuites();
		short[] all=Arrays.copyOf(safe, safe.length+UNSAFE.length);
		System.arraycopy(UNSAFE, 0, all, safe.length, UNSAFE.length);
		// Adding the seven UNSAFE suites to the default server list must give 19, so the default
		// list holds 12.
		assertEquals(19, all.length);
		for (short suite : all) {
			SSLParams server=serverParams(), client=clientParams();
			// The server allows all 19 and the client offers just one, so that one must be chosen.
			server.setServerCipherSuites(all);
			client.setClientCipherSuites(new short[] {suite});
			assertEquals(suite, connect(server, client)[1].getState().currentCS.cipherSuite);
		}
	}

	@Test(timeout=20000)
	public void temporaryRSAKey() throws Exception
	{
		KeyPairGenerator kpg=KeyPairGenerator.getInstance("RSA");
		// A 512-bit temporary key, used with the export suite the client offers.
		kpg.initialize(512);
		SSLParams server=serverParams();
		server.setTempKey(new RSAPrivateKey(kpg.generateKeyPair()));
		SSLParams client=clientParams();
		client.setClientCipherSuites(new short[] {SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5});
		SSLSocket s=connect(server, client)[1];
		// The server state must hold a key-exchange message after this handshake.
		assertNotNull(s.getState().skx);
	}

	@Test(timeout=20000)
	public void dsaServerCertificateKeepsOnlyDSSSuites() throws Exception
	{
		SSLParams server=new SSLParams();
		server.setServerCert(dsa);
		// With only the DSA certificate, every server suite lies in 17 to 19, three in all.
		for (short suite : server.getServerCipherSuites())
			assertTrue("suite "+suite, suite>=17 && suite<=19);
		assertEquals(3, server.getServerCipherSuites().length);
		SSLParams client=clientParams();
		// The client offers only RSA suites, so no suite is shared and both sides must fail.
		client.setClientCipherSuites(new short[] {SSLParams.SSL_RSA_WITH_RC4_128_SHA,
			SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA});
		assertBothFail(server, client);
	}

	@Test(timeout=20000)
	public void closeEndsThePeersStream() throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
			Future<Socket> accepted=background(() -> ss.accept());
			SSLSocket s=new SSLSocket("localhost", ss.getLocalPort(), clientParams());
			Socket server=accepted.get();
			s.getOutputStream().write('x');
			s.close();
			// The byte written before close still arrives, followed by end of stream.
			assertEquals('x', server.getInputStream().read());
			assertEquals(-1, server.getInputStream().read());

			// before any handshake the socket closes as a plain one
			accepted=background(() -> ss.acceptNoHandshake());
			// false leaves the handshake undone, so the close happens before any SSL traffic.
			new SSLSocket("localhost", ss.getLocalPort(), clientParams(), false).close();
			// Reading the raw stream returns -1, since no records were sent.
			assertEquals(-1, ((SSLSocket)accepted.get()).getRawInputStream().read());
		}
	}

	@Test(timeout=20000)
	public void abortedPeerFailsReadsAndWrites() throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
			for (boolean read : new boolean[] {true, false}) {
				Future<Socket> accepted=background(() -> ss.accept());
				SSLSocket s=new SSLSocket("localhost", ss.getLocalPort(), clientParams());
				SSLSocket server=(SSLSocket)accepted.get();
				// Writing before abort lets the client read 'y' first, then see the failure.
				server.getOutputStream().write('y');
				server.abort();
				assertEquals('y', s.getInputStream().read());
				if (read) assertThrows(IOException.class, () -> s.getInputStream().read());
				else assertThrows(IOException.class, () -> {
					// A single write can still fit in the socket buffer, so up to 100 writes, 10
					// ms apart, give the failure time to show.
					for (int i=0; i<100; i++, Thread.sleep(10)) s.getOutputStream().write('z');
				});
			}
		}
	}

	@Test(timeout=20000)
	public void handshakeDeferredAfterRawStreams() throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
			Future<Void> accepted=background(() -> {
				SSLSocket s=(SSLSocket)ss.acceptNoHandshake();
				// The plain-text line is read from the raw stream before any handshake.
				assertEquals("STARTTLS", readLine(s.getRawInputStream()));
				s.performAcceptHandshake();
				return echo(s);
			});
			// false defers the client's handshake, so the STARTTLS line goes out unencrypted
			// first.
			SSLSocket s=new SSLSocket("localhost", ss.getLocalPort(), clientParams(), false);
			s.getOutputStream().write("STARTTLS\n".getBytes());
			s.performClientHandshake();
			assertEquals("SECRET", exchange(s, "secret"));
			// Closing ends the echo loop, which lets accepted.get() return.
			s.close();
			accepted.get();
		}
	}

	@Test(timeout=20000)
	public void plainAccept() throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
			// acceptPlain returns a plain socket, so an ordinary java.net.Socket can talk to it.
			Future<Void> accepted=background(() -> echo(ss.acceptPlain()));
			try (Socket s=new Socket("localhost", ss.getLocalPort())) {
				assertEquals("PLAIN", exchange(s, "plain"));
			}
			accepted.get();
		}
	}

	@Test(timeout=20000)
	public void noCommonSuiteFailsBothSides() throws Exception
	{
		SSLParams server=serverParams();
		server.setServerCipherSuites(new short[] {SSLParams.SSL_RSA_WITH_DES_CBC_SHA});
		// the client fails on the server's handshake_failure alert
		assertEquals("Alert: fatal 40", assertBothFail(server, clientParams()).getMessage());

		SSLParams client=clientParams();
		// The client offers only UNSAFE suites, which the default server list does not include.
		client.setClientCipherSuites(UNSAFE);
		assertBothFail(serverParams(), client);
	}

	@Test(timeout=20000)
	public void unknownRootFailsTheHandshake() throws Exception
	{
		// A client with no root fingerprints must refuse the server's certificate, and both sides
		// fail.
		assertBothFail(serverParams(), new SSLParams());
	}

	@Test(timeout=20000)
	public void clientCertificatesRSAAndDSA() throws Exception
	{
		for (SSLCertificate cert : new SSLCertificate[] {rsa, dsa}) {
			SSLParams server=serverParams();
			// The server demands a certificate; each pass supplies the RSA one or the DSA one.
			server.setRequireClientCert(true);
			SSLParams client=clientParams();
			client.setClientCert(cert);
			SSLSocket s=connect(server, client)[1];
			// The server must see the same leaf certificate the client sent.
			assertEquals(cert.chain[0], s.getClientCert().chain[0]);
		}
		// a certificate without its own key fails CertificateVerify
		SSLParams server=serverParams(), client=clientParams();
		server.setRequireClientCert(true);
		KeyPairGenerator kpg=KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		// rsa's chain with a freshly made private key that does not belong to it.
		client.setClientCert(new SSLCertificate(rsa.chain, kpg.generateKeyPair().getPrivate()));
		assertBothFail(server, client);
	}

	@Test(timeout=20000)
	public void requiredClientCertificateMissing() throws Exception
	{
		SSLParams server=serverParams();
		server.setRequireClientCert(true);
		// The server demands a certificate but the client has none.
		assertBothFail(server, clientParams());
	}

	@Test(timeout=20000)
	public void sessionResumption() throws Exception
	{
		SSLParams server=serverParams();
		// Sessions are cached only when this is set; after the first close the cache holds one.
		server.setResumableSessions(true);
		try (SSLServerSocket ss=new SSLServerSocket(0, server)) {
			SSLSocket first=connect(ss, clientParams())[0];
			// The session params are taken before close, while the state is still live.
			SessionParams sp=first.getSessionParams();
			first.close();
			assertEquals(1, ss.getSessionCache().size());

			SSLParams client=clientParams();
			client.setSessionParams(sp);
			SSLSocket second=connect(ss, client)[0];
			// A resumed session reuses both the ID and the very certificate object stored in sp.
			assertEquals(sp.sessionID, second.getState().sessionID);
			assertSame(sp.serverCert, second.getServerCert());
			second.close();

			// With the cache empty the server cannot resume, so a full handshake gives a new ID
			// and certificate.
			ss.clearSessionCache();
			SSLSocket third=connect(ss, client)[0];
			assertNotEquals(sp.sessionID, third.getState().sessionID);
			assertNotSame(sp.serverCert, third.getServerCert());
		}
	}

	@Test(timeout=20000)
	public void renegotiationFromEitherSide() throws Exception
	{
		for (int i=0; i<2; i++) {
			// A copy of i, because a lambda can capture only an effectively final variable.
			int side=i;
			try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
				Future<Socket> accepted=background(() -> ss.accept());
				SSLSocket[] sockets={new SSLSocket("localhost", ss.getLocalPort(), clientParams()),
					(SSLSocket)accepted.get()};
				// side 0 renegotiates from the client, side 1 from the server; the other socket
				// keeps echoing.
				SSLSocket s=sockets[side];
				Future<Void> echoing=background(() -> echo(sockets[1-side]));
				assertEquals("ONE", exchange(s, "one"));
				// Cloned, so the comparison still sees the old bytes even if the state reuses the
				// array.
				byte[] master=s.getState().masterSecret.clone();
				s.renegotiate(side==0 ? clientParams() : serverParams());
				// A different master secret shows that a full new handshake took place.
				assertFalse(Arrays.equals(master, s.getState().masterSecret));
				assertEquals("TWO", exchange(s, "two"));
				s.close();
				echoing.get();
			}
		}
	}

	@Test(timeout=20000)
	public void debugTrace() throws Exception
	{
		PrintStream err=System.err;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Debug output is expected on System.err, so it is swapped for an in-memory stream.
		System.setErr(new PrintStream(out, true));
		try {
			SSLParams server=serverParams(), client=clientParams();
			server.setDebug(true);
			client.setDebug(true);
			connect(server, client);
		}
		finally {
			System.setErr(err);
			// debug is a static flag on SSLState, so it is reset here to keep later tests quiet.
			SSLState.debug=false;
		}
		assertTrue(out.toString(), out.toString().contains("Finished sent"));
	}

	static SSLContext jsse() throws Exception
	{
		// One keystore serves JSSE both as the key store and as the trust store.
		KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf=TrustManagerFactory.getInstance("PKIX");
		tmf.init(keyStore);
		SSLContext c=SSLContext.getInstance("SSLv3");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c;
	}

	@Test(timeout=30000)
	public void ourClientToJSSEServer() throws Exception
	{
		// Plain RSA, ephemeral Diffie-Hellman and an export suite, then null to keep the client's
		// default list.
		short[][] offers={{SSLParams.SSL_RSA_WITH_RC4_128_SHA}, {SSLParams.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA},
			{SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5}, null};
		for (short[] offer : offers) {
			try (javax.net.ssl.SSLServerSocket ss=(javax.net.ssl.SSLServerSocket)
					jsse().getServerSocketFactory().createServerSocket(0)) {
				// SSLv2Hello lets the JSSE server accept our 2.0-layout hello as well.
				ss.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3"});
				// Enables every suite JSSE supports, so that each single-suite offer can be
				// matched.
				ss.setEnabledCipherSuites(ss.getSupportedCipherSuites());
				Future<Void> echoing=background(() -> echo(ss.accept()));
				SSLParams client=clientParams();
				if (offer!=null) client.setClientCipherSuites(offer);
				SSLSocket s=new SSLSocket("localhost", ss.getLocalPort(), client);
				assertEquals("HELLO", exchange(s, "hello"));
				s.close();
				echoing.get();
			}
		}
	}

	@Test(timeout=30000)
	public void jsseClientToOurServer() throws Exception
	{
		try (SSLServerSocket ss=new SSLServerSocket(0, serverParams())) {
			Future<Void> echoing=background(() -> echo(ss.accept()));
			javax.net.ssl.SSLSocket s=(javax.net.ssl.SSLSocket)
				jsse().getSocketFactory().createSocket("localhost", ss.getLocalPort());
			s.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3"});
			assertEquals("HELLO", exchange(s, "hello"));
			// Confirms that the JSSE client settled on SSL 3.0.
			assertEquals("SSLv3", s.getSession().getProtocol());
			s.close();
			echoing.get();
		}
	}
}
