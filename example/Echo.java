/*
 * Runs a line echo over the library's SSL sockets, as a server or a client chosen by the first
 * argument. Both sides load a PKCS12 keystore named by the last two arguments and use its first
 * alias. The server sends that alias's chain and key, accepts connections without end, and echoes
 * each one on its own thread. The client trusts a server only by the MD5 fingerprint of that same
 * certificate, sends each line from standard input, and prints one reply line for each line it
 * sends.
 */
import talletix.SSL.SSLCertificate;
import talletix.SSL.SSLParams;
import talletix.SSL.SSLServerSocket;
import talletix.SSL.SSLSocket;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;

/**
	Echo lines over SSL 3.0.
	Server: java -cp target/classes example/Echo.java server PORT KEYSTORE PASSWORD
	Client: java -cp target/classes example/Echo.java client HOST PORT KEYSTORE PASSWORD
	The server uses the first key of the PKCS12 keystore; the client trusts its certificate.
*/

public class Echo
{
	public static void main(String[] args) throws Exception
	{
		// Any first argument other than "server" selects the client path.
		boolean server=args[0].equals("server");
		KeyStore ks=KeyStore.getInstance("PKCS12");
		// Keystore path and password are read from the end so both argument layouts work: "server
		// PORT KS PW" has 4 arguments and "client HOST PORT KS PW" has 5, yet both give
		// args[length-2] and args[length-1].
		char[] password=args[args.length-1].toCharArray();
		try (FileInputStream in=new FileInputStream(args[args.length-2])) {
			ks.load(in, password);
		}
		// An empty keystore throws NoSuchElementException here; with several entries, the first
		// one in the keystore's enumeration order is used.
		String alias=ks.aliases().nextElement();
		SSLParams params=new SSLParams();
		if (server) {
			params.setServerCert(new SSLCertificate(ks.getCertificateChain(alias),
				(PrivateKey)ks.getKey(alias, password)));
			SSLServerSocket ss=new SSLServerSocket(Integer.parseInt(args[1]), params);
			while (true) {
				Socket s=ss.accept();
				// One thread per connection keeps accept() free. The loop never exits, so the code
				// after it only runs for a client.
				new Thread(() -> echo(s)).start();
			}
		}
		// The verifier compares this MD5 with the MD5 of the last certificate in the received
		// chain, so the server's chain must end with this certificate.
		params.setRootCAFingerprints(new byte[][] {
			MessageDigest.getInstance("MD5").digest(ks.getCertificate(alias).getEncoded())});
		SSLSocket s=new SSLSocket(args[1], Integer.parseInt(args[2]), params);
		PrintWriter out=new PrintWriter(s.getOutputStream(), true);
		BufferedReader replies=new BufferedReader(new InputStreamReader(s.getInputStream()));
		BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));
		for (String line=stdin.readLine(); line!=null; line=stdin.readLine()) {
			out.println(line);
			// Exactly one reply line is read per line sent, which matches the echo. The
			// autoflushing writer has already sent the line before readLine blocks.
			System.out.println(replies.readLine());
		}
		s.close();
	}

	static void echo(Socket s)
	{
		// try-with-resources closes the socket however the loop ends.
		try (s) {
			BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out=new PrintWriter(s.getOutputStream(), true);
			for (String line=in.readLine(); line!=null; line=in.readLine()) out.println(line);
		}
		catch (Exception e) {
			// A failure ends only this connection; other threads keep running.
			System.err.println("Connection ended: "+e);
		}
	}
}
