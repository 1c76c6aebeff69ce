package talletix.SSL;

import talletix.MD5RandomBitsSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class SSLServerSocket extends ServerSocket
{
	SSLParams params;

	// Current accept()ed socket

	Socket currentSocket;

	Object closeLock=new Object();

/**
	Create an SSLServerSocket at given port.
*/

	public SSLServerSocket(int port) throws IOException
	{
		this(port, new SSLParams());
	}

/**
	Create an SSLServerSocket at given port with given parameters.
*/

	public SSLServerSocket(int port, SSLParams p) throws IOException
	{
		super(port);
		params=p;

		// If there is no RNG, seed one

		if (params.getRNG()==null) {
			// The seeded source is stored back into p, so the caller's params and every socket
			// accepted with them share one RNG.
			MD5RandomBitsSource md5rbs=new MD5RandomBitsSource();
			md5rbs.seed();
			params.setRNG(md5rbs);
		}

		// If sessions are resumable and there is no session cache, create one.

		if (params.resumableSessions && params.sessionCache==null)
			params.sessionCache=new Hashtable();
	}

/**
	Create an SSLServerSocket at given port with default parameters.
	The queue for holding incoming connections will have the
	specified length.
*/

	public SSLServerSocket(int port, int queueLength) throws IOException
	{
		this(port, queueLength, new SSLParams());
	}

/**
	Create an SSLServerSocket at given port with given parameters.
	The queue for holding incoming connections will have the
	specified length.
*/

	public SSLServerSocket(int port, int queueLength, SSLParams p) throws IOException
	{
		super(port, queueLength);
		params=p;

		// If there is no RNG, seed one

		if (params.getRNG()==null) {
			MD5RandomBitsSource md5rbs=new MD5RandomBitsSource();
			md5rbs.seed();
			params.setRNG(md5rbs);
		}

		// If sessions are resumable and there is no session cache, create one.

		if (params.resumableSessions && params.sessionCache==null)
			params.sessionCache=new Hashtable();
	}

/**
	Create an SSLServerSocket at given port with default parameters.
	The queue for holding incoming connections will have the
	specified length and the socket will be bound to the given
	address.
*/

	public SSLServerSocket(int port, int queueLength, InetAddress bindAddr) throws IOException
	{
		this(port, queueLength, bindAddr, new SSLParams());
	}

/**
	Create an SSLServerSocket at given port with given parameters.
	The queue for holding incoming connections will have the
	specified length and the socket will be bound to the given
	address.
*/

	public SSLServerSocket(int port, int queueLength, InetAddress bindAddr,
		SSLParams p) throws IOException
	{
		super(port, queueLength, bindAddr);
		params=p;

		// If there is no RNG, seed one

		if (params.getRNG()==null) {
			MD5RandomBitsSource md5rbs=new MD5RandomBitsSource();
			md5rbs.seed();
			params.setRNG(md5rbs);
		}

		// If sessions are resumable and there is no session cache, create one.

		if (params.resumableSessions && params.sessionCache==null)
			params.sessionCache=new Hashtable();
	}

/**
Wait for an incoming connection.
This returns once a connection has been accepted and
the handshake protocol has been performed.
*/

	@Override
	public Socket accept() throws IOException
	{
		// The cast always holds because acceptNoHandshake only ever returns an SSLSocket.
		SSLSocket s=(SSLSocket)acceptNoHandshake();

		// accept() does not return until the handshake has run on this thread.
		s.performAcceptHandshake();

		return s;
	}

	public Socket acceptNoHandshake() throws IOException
	{
		SSLSocket s=new SSLSocket(params);
		// The socket is recorded before implAccept blocks so that close() can reach a handshake
		// still under way.
		currentSocket=s;

		implAccept(s);

		if (SSLState.debug) SSLState.println("Connection from "
			+s.getInetAddress().getHostName());

		return s;
	}

/**
	Get the session cache associated to this server socket.
	@return	The session cache (a hash table).
*/

	public Hashtable getSessionCache()
	{
		return params.sessionCache;
	}

/**
	Clear the session cache associated to this server socket.
*/

	public void clearSessionCache()
	{
		if (params.sessionCache!=null) params.sessionCache.clear();
	}

/**
	Close this server socket and any handshake in progress.
*/

	@Override
	public void close() throws IOException
	{
		// The listener closes first so that no new connection is accepted. Only a socket still
		// mid-handshake is closed after that, and finished connections stay open.
		super.close();

		synchronized (closeLock) {
			if (currentSocket!=null) {
				try {
					SSLState state=((SSLSocket)currentSocket).getState();

					if (state!=null && state.handshakeInProgress)
						currentSocket.close(); 

					// Reached only if the close above did not throw. An IOException is ignored so
					// that the server still closes.
					currentSocket=null;
				}
				catch (IOException ex) {
				}
			}
		}
	}

/**
Wait for an incoming plain connection.
This returns once a connection has been accepted, without SSL.
*/

	public Socket acceptPlain() throws IOException
	{
		// Returns a plain Socket that never touches params and is not tracked in currentSocket.
		return super.accept();
	}
}
