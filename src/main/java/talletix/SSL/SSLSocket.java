/*
 * Runs an SSL 3.0 connection over a plain TCP socket, acting as client or server, and exposes
 * decrypted application data through the usual socket stream methods. A constructor connects and
 * may start the handshake, or the caller later runs performClientHandshake or
 * performAcceptHandshake; either one calls initialize, which wraps the raw streams and creates the
 * shared SSLState. clientInit, serverInit and serverInit2 then exchange handshake messages through
 * sendHandshake and getHandshake, which feed every message into the two transcript hashes.
 * Outgoing data is framed by sendRecord, and incoming records are read one at a time by
 * dispatchRecord, which routes each by content type to one of four RecordInputStreams and handles
 * alerts, renegotiation and protocol errors. Closing, aborting and renegotiation all work on the
 * same SSLState.
 */
package talletix.SSL;

import talletix.MyPushbackInputStream;
import talletix.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SSLSocket extends Socket
{

  //Connection variables
  SSLState state;
  /**
   * Settings given to a constructor; performClientHandshake and performAcceptHandshake refuse to
   * run while this is null.
   */
  SSLParams params;
  /**
   * Raw socket input, wrapped so useV2Hello can read the first byte and push it back before the
   * hello message is parsed.
   */
  MyPushbackInputStream is;
  /**
   * Buffered raw socket output; sendRecord flushes it after every record, so buffering only
   * gathers the bytes of one record.
   */
  OutputStream os;
  /**
   * While non-null, sendHandshake collects outgoing handshake messages here so that flushHandshake
   * can send several in one record; it is set to null after each handshake, so later handshake
   * messages are sent straight away.
   */
  ByteArrayOutputStream handshakeBuffer;
  /**
   * One stream per record content type; dispatchRecord picks among them by the type byte of each
   * incoming record.
   */
  RecordInputStream ccsStream,
    alertStream,
    handshakeStream,
    appDataStream;


  public SSLSocket(String host, int port)
    throws UnknownHostException, IOException
  {
    this(host, port, new SSLParams());
  }


  public SSLSocket(String host, int port, SSLParams sslParams)
    throws UnknownHostException, IOException
  {
    this(host, port, sslParams, true);
  }


  /**
   * Connects through the superclass first, so a failed connection throws before any SSL state
   * exists; with performHandshake false the caller must start the handshake later.
   */
  public SSLSocket(String host, int port, SSLParams sslParams, boolean performHandshake)
    throws UnknownHostException, IOException
  {
    super(host, port);
    if (SSLState.debug) SSLState.println("Connected to " + host + ":" + port);
    params = sslParams;
    if (performHandshake) {
      performClientHandshake();
    }
  }


  public SSLSocket(InetAddress address, int port)
    throws IOException
  {
    this(address, port, new SSLParams());
  }


  public SSLSocket(InetAddress address, int port, SSLParams sslParams)
    throws IOException
  {
    this(address, port, sslParams, true);
  }


  public SSLSocket(InetAddress address, int port, SSLParams sslParams, boolean performHandshake)
    throws IOException
  {
    super(address, port);
    if (SSLState.debug) SSLState.println("Connected to " + address + ":" + port);
    params = sslParams;
    if (performHandshake) {
      performClientHandshake();
    }
  }


  public SSLSocket(String host, int port, InetAddress localAddress, int localPort)
    throws UnknownHostException, IOException
  {
    this(host, port, localAddress, localPort, new SSLParams());
  }


  public SSLSocket(String host, int port, InetAddress localAddress, int localPort,
                   SSLParams sslParams)
    throws UnknownHostException, IOException
  {
    this(host, port, localAddress, localPort, sslParams, true);
  }


  public SSLSocket(String host, int port, InetAddress localAddress, int localPort,
                   SSLParams sslParams, boolean performHandshake)
    throws UnknownHostException, IOException
  {
    super(host, port, localAddress, localPort);
    if (SSLState.debug) SSLState.println("Connected to " + host + ":" + port);
    params = sslParams;
    if (performHandshake) {
      performClientHandshake();
    }
  }


  public SSLSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    this(address, port, localAddress, localPort, new SSLParams());
  }


  public SSLSocket(InetAddress address, int port, InetAddress localAddress, int localPort,
                   SSLParams sslParams)
    throws IOException
  {
    this(address, port, localAddress, localPort, sslParams, true);
  }


  public SSLSocket(InetAddress address, int port, InetAddress localAddress, int localPort,
                   SSLParams sslParams, boolean performHandshake)
    throws IOException
  {
    super(address, port, localAddress, localPort);
    if (SSLState.debug) SSLState.println("Connected to " + address + ":" + port);
    params = sslParams;
    if (performHandshake) {
      performClientHandshake();
    }
  }


  /**
   * Creates an unconnected socket; the caller connects it with the inherited connect method and
   * then calls one of the handshake methods.
   */
  public SSLSocket(SSLParams sslParams)
    throws IOException
  {
    super();
    params = sslParams;
  }


  public void performClientHandshake()
    throws IOException
  {
    // A non-null state means initialize already ran, so a second handshake through this method is
    // refused; renegotiate is the way to handshake again.
    if (params == null || state != null) {
      throw new IOException
        ("performClientHandshake() cannot be invoked after the handshake is done");
    }
    initialize(true,params);
  }


  public void performAcceptHandshake()
    throws IOException
  {
    if (params == null || state != null) {
      throw new IOException("performAcceptHandshake() must be invoked on uninitialized sockets");
    }
    initialize(false,params);
  }


  /**
   * Builds all per-connection objects and then runs the client or server side of the first
   * handshake.
   */
  protected void initialize(boolean client, SSLParams sslParams)
    throws IOException
  {
    //Record content types: 20 change_cipher_spec, 21 alert, 22 handshake, 23 application_data
    ccsStream = new RecordInputStream(this, 20);
    // The four streams are created before state, and state is set before clientInit or serverInit,
    // because those methods read and write through both.
    alertStream = new RecordInputStream(this, 21);
    handshakeStream = new RecordInputStream(this, 22);
    appDataStream = new RecordInputStream(this, 23);
    is = new MyPushbackInputStream(new BufferedInputStream(super.getInputStream(),
                                                             20480));
    os = new BufferedOutputStream(super.getOutputStream(), 20480);
    state = new SSLState(this, client, sslParams);
    if (client) clientInit();
    else serverInit();
  }


  /**
   * Runs a full or resumed client handshake; it is also called again from handleHandshake when a
   * server asks for renegotiation, which is why the buffer and flags are reset here and not only
   * in initialize.
   */
  protected void clientInit()
    throws IOException
  {
    try {
      if (handshakeBuffer == null) handshakeBuffer = new ByteArrayOutputStream();
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      // Both transcript hashes start empty, so only messages from this handshake are covered by
      // Finished and CertificateVerify.
      state.md5Handshake.init();
      state.shaHandshake.init();

      // A V2 hello is used only when configured and no session ID is held; it is written straight
      // to os and so skips sendRecord, sendHandshake and the handshake buffer.
      if (state.params.useV2Hello && state.sessionID == null) {
        V2ClientHello ch = new V2ClientHello(state.params.clientCipherSuites, state.rng,
                                             state.sessionID, state);
        state.clientRandom = ch.getRandom();
        ch.output(os);
        os.flush();
        if (SSLState.debug) SSLState.println("V2 client hello sent: " + ch);
      } else {
        ClientHello ch = new ClientHello(state.params.clientCipherSuites, state.rng,
                                         state.sessionID);
        state.clientRandom = ch.random;
        sendHandshake(1, ch);
        flushHandshake();
        if (SSLState.debug) SSLState.println("V3 client hello sent: " + ch);
      }
      
      Handshake hs = getHandshake();
      if (SSLState.debug) SSLState.println("Received " + hs);
      
      // The first reply must be ServerHello (type 2); anything else gets a fatal alert (level 2)
      // with description 10, unexpected_message.
      if (hs.EB.type != 2) {
        sendAlert(2, 10);
        abort();
        throw new IOException("Unexpected message");
      }
      ServerHello sh = (ServerHello) hs.body;
      state.serverRandom = sh.random;
      if (SSLState.debug) SSLState.println("state.sessionID = " + state.sessionID +
                                           ", sh.sessionID = " + sh.sessionID +
                                           ", state.currentCS.cipherSuite = " +
                                           state.currentCS.cipherSuite +
                                           ", sh.cipherSuite = " + sh.cipherSuite);
      // Resumption needs a held session ID, a non-empty ID echoed by the server that equals it,
      // and the same cipher suite; otherwise the full handshake runs with the server's new ID.
      if (state.sessionID != null && sh.sessionID.id.length != 0 &&
          state.sessionID.equals(sh.sessionID) &&
          sh.cipherSuite == state.currentCS.cipherSuite) {
        if (SSLState.debug) SSLState.println("Resuming session " + state.sessionID);
        if (SSLState.debug) SSLState.println("Using session params " + state.getSessionParams());
        //Session resumption
        state.currentCS = new CipherSpec(sh.cipherSuite);
        // In a resumed session the server sends change_cipher_spec and Finished first, so keys are
        // derived before the read cipher is turned on by getChangeCipherSpec.
        state.computeSecrets();
        getChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec received");
        state.finishHandshake();
        hs = getHandshake();
        if (SSLState.debug) SSLState.println("Received " + hs);
        // The message after the server's change_cipher_spec must be Finished (type 20);
        // finishedReceived then allows application data through dispatchRecord.
        if (hs.EB.type != 20) {
          sendAlert(2, 10);
          abort();
          throw new IOException("Unexpected message");
        }
        state.finishedReceived = true;
        sendChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec sent");
        if (SSLState.debug) SSLState.println("cipherSpec = " + state.currentCS);
        state.finishHandshake();
        Finished outFinished = new Finished(state, true);
        sendHandshake(20, outFinished);
        flushHandshake();
        if (SSLState.debug) SSLState.println("Finished sent: " + outFinished);
      } else {
        // Full handshake: the server's session ID is adopted, and its suite must be one this
        // client offered, else a fatal handshake_failure (40) alert is sent.
        state.sessionID = sh.sessionID;
        if (!isClientCipherSupported(sh.cipherSuite)) {
          sendAlert(2, 40);
          abort();
          throw new IOException("Unsupported ciphersuite requested");
        }
        if (SSLState.debug)
          SSLState.println("Using ciphersuite " + Integer.toString(sh.cipherSuite,16));
        state.currentCS = new CipherSpec(sh.cipherSuite);
        boolean clientCertRequested = false;
        // hs still holds the ServerHello here, so the loop always runs at least once and keeps
        // reading until ServerHelloDone (type 14) arrives.
        while (hs.EB.type != 14) {
          hs = getHandshake();
          if (SSLState.debug) SSLState.println("Received " + hs);
          switch (hs.EB.type) {
            case 11:
              state.serverCert = (SSLCertificate) hs.body;
              // serverCertType 0 marks an anonymous suite, where any certificate is an error;
              // types 1 and 3 require an RSA or a DSA public key, and an alert 43,
              // unsupported_certificate, is sent on mismatch; other types pass unchecked.
              switch (state.currentCS.serverCertType) {
                case 0:
                  sendAlert(2, 10);
                  abort();
                  throw new IOException("An anonymous server sent a certificate");
                case 1:
                  if (!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
                    sendAlert(2, 43);
                    abort();
                    throw new IOException("Certificate of type " +
                                          state.serverCert.getPublicKey().getAlgorithm() +
                                          " was received instead of RSA");
                  }
                  break;
                case 3:
                  if (!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
                    sendAlert(2, 43);
                    abort();
                    throw new IOException("Certificate of type " +
                                          state.serverCert.getPublicKey().getAlgorithm() +
                                          " was received instead of DSA");
                  }
              }
              break;
            case 12:
              // For suites that use a certificate, a ServerKeyExchange (type 12) that arrives
              // before the certificate is refused.
              if (state.currentCS.serverCertType != 0 &&
                  state.serverCert == null) {
                sendAlert(2, 40);
                abort();
                throw new IOException("ServerKeyExchange received before certificate");
              }
              state.skx = (ServerKeyExchange) hs.body;
              break;
            case 13:
              // A CertificateRequest (type 13) is only accepted from a server that itself has a
              // certificate; it only sets a flag here, and the answer is sent after
              // ServerHelloDone.
              if (state.currentCS.serverCertType == 0) {
                sendAlert(2, 40);
                abort();
                throw new IOException("An anonymous server requesting client certificate");
              }
              clientCertRequested = true;
              break;
            case 14:
              break;
            default:
              sendAlert(2, 10);
              abort();
              throw new IOException("Unexpected message");
          }
        }
        // Checked after the loop because a server may send no Certificate at all, which the switch
        // cannot notice.
        if (state.currentCS.serverCertType != 0 &&
            state.serverCert == null) {
          sendAlert(2, 40);
          abort();
          throw new IOException("No certificate was received");
        }
        if (clientCertRequested) {
          // With no client certificate the client sends a warning (level 1) alert 41,
          // no_certificate, and goes on with the handshake.
          if (state.clientCert == null) {
            sendAlert(1, 41);
          } else {
            sendHandshake(11, state.clientCert);
            if (SSLState.debug) SSLState.println("Certificate sent: " + state.clientCert);
          }
        }
        // keyExchange 2 builds the ClientKeyExchange from the server's ServerKeyExchange, so that
        // message is required; every other type builds it from the server certificate.
        if (state.currentCS.keyExchange == 2 &&
            state.skx == null) {
          sendAlert(2, 40);
          abort();
          throw new IOException("No serverKeyExchange was received for DH");
        }
        ClientKeyExchange outCkx;
        if (state.currentCS.keyExchange == 2) {
          outCkx = new ClientKeyExchange(state.skx, state.rng, state);
        } else {
          outCkx = new ClientKeyExchange(state.serverCert, state.rng, state);
        }
        sendHandshake(16, outCkx);
        if (SSLState.debug) SSLState.println("ClientKeyExchange sent: " + outCkx);
        // The pre-master secret is copied into state and erased from the message before the master
        // secret is derived from it.
        state.preMasterSecret = outCkx.preMasterSecret();
        outCkx.erasePMS();
        state.computeMasterSecret();
        // CertificateVerify is sent only when a certificate was actually sent, and after
        // ClientKeyExchange, so the transcript hashes it covers already include that message.
        if (clientCertRequested && state.clientCert != null) {
          CertificateVerify certVerify = new CertificateVerify(state);
          sendHandshake(15, certVerify);
          if (SSLState.debug) SSLState.println("CertificateVerify sent: " + certVerify);
        }
        // All buffered handshake messages must leave before sendChangeCipherSpec turns on the
        // write cipher, so they are sent under the previous cipher state.
        flushHandshake();
        state.computeSecrets();
        sendChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec sent");
        state.finishHandshake();
        // The client's Finished is built after its own change_cipher_spec and then flushed at
        // once; only then does the client wait for the server's change_cipher_spec and Finished.
        Finished outFinished = new Finished(state, true);
        sendHandshake(20, outFinished);
        flushHandshake();
        if (SSLState.debug) SSLState.println("Finished sent: " + outFinished);
        getChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec received");
        if (SSLState.debug) SSLState.println("cipherSpec = " + state.currentCS);
        state.finishHandshake();
        hs = getHandshake();
        if (SSLState.debug) SSLState.println("Received " + hs);
        if (hs.EB.type != 20) {
          sendAlert(2, 10);
          abort();
          throw new IOException("Unexpected message");
        }
        state.finishedReceived = true;
      }
      // Dropping the buffer makes later handshake messages, such as those of a renegotiation
      // started by the peer, go out without an explicit flush; the hashes are cleared so they do
      // not carry this handshake into the next.
      handshakeBuffer = null;
      state.handshakeInProgress = false;
      state.md5Handshake.init();
      state.shaHandshake.init();
    } catch (IOException e) {
      // Any I/O failure during the handshake tears the connection down before the exception is
      // rethrown; abort returns early if an inner branch already aborted.
      abort();
      throw e;
    }
  }


  /**
   * Reads the client's hello, either the V2 form straight from the raw stream or a V3 handshake
   * message, and hands its suites and session ID to serverInit2.
   */
  protected void serverInit()
    throws IOException
  {
    try {
      
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      state.md5Handshake.init();
      state.shaHandshake.init();
      
      if (useV2Hello()) {
        if (SSLState.debug) SSLState.println("Client is not using V3 hello");
        V2ClientHello ch = new V2ClientHello(state);
        ch.input(is);
        if (SSLState.debug) SSLState.println("Received " + ch);
        // Only a V2 hello that announces major version 3 is accepted, since the rest of the
        // handshake runs as SSL 3.0.
        if (ch.version.major != 3) {
          abort();
          throw new IOException("Client does not support SSL3");
        }
        state.clientRandom = ch.getRandom();
        serverInit2(ch.getCipherSuites(), ch.getSessionID());
      } else {
        if (SSLState.debug) SSLState.println("Client is using V3 hello");
        Handshake hs = getHandshake();
        if (SSLState.debug) SSLState.println("Received " + hs);
        // A V3 client must open with ClientHello (type 1).
        if (hs.EB.type != 1) {
          sendAlert(2, 10);
          abort();
          throw new IOException("Unexpected message");
        }
        ClientHello ch = (ClientHello) hs.body;
        state.clientRandom = ch.random;
        serverInit2(ch.cipherSuites, ch.sessionID);
      }
    } catch (IOException e) {
      abort();
      throw e;
    }
  }


  /**
   * Runs the server side after a ClientHello has been read; handleHandshake calls it as well for a
   * renegotiation, which is why it sets up the buffer and flags itself.
   */
  protected void serverInit2(short[] cipherSuites, SessionID clientSessionID)
    throws IOException
  {
    try {
      int selCipher;
      if (handshakeBuffer == null) handshakeBuffer = new ByteArrayOutputStream();
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      
      //Try to resume session
      boolean resumed = false;
      // A session is resumed only if resumable sessions are on, a cache exists, it holds the
      // client's session ID, and the client still offers that session's cipher suite.
      if (state.params.resumableSessions && state.sessionCache != null) {
        if (SSLState.debug) SSLState.println("Checking whether " + clientSessionID +
                                             " is in cache");
        if (state.sessionCache.containsKey(clientSessionID)) {
          if (SSLState.debug) SSLState.println("Session in cache");
          SessionParams sp = (SessionParams) state.sessionCache.get(clientSessionID);
          if (containsCipher(cipherSuites, sp.cipherSuite)) {
            resumed = true;
            if (SSLState.debug) SSLState.println("Using session params " + sp);
            state.setSessionParams(sp);
          }
        }
      }
      // A new session gets an ID built from the random generator only when sessions are resumable;
      // otherwise the no-argument SessionID is used.
      if (state.params.resumableSessions && !resumed) {
        state.sessionID = new SessionID(state.rng);
      } else if (!resumed) state.sessionID = new SessionID();
      if (!resumed) {
        if ((selCipher = selectCipherSuite(cipherSuites)) == -1) {
          sendAlert(2, 40);
          abort();
          throw new IOException("Unsupported ciphersuites requested");
        }
        if (SSLState.debug) SSLState.println("Using ciphersuite " + Integer.toString(selCipher,16));
        // selectCipherSuite returns the suite masked to 0 to 65535, and the cast back to short
        // restores the original 16-bit value.
        ServerHello sh = new ServerHello((short)selCipher, state.sessionID, state.rng);
        state.serverRandom = sh.random;
        state.currentCS = new CipherSpec(sh.cipherSuite);
        
        //Select certificate and send handshake messages
        state.selectServerCert();
        sendHandshake(2, sh);
        if (SSLState.debug) SSLState.println("Server hello sent: " + sh);
        if (state.currentCS.serverCertType != 0) {
          
          //Send server certificate
          if (state.serverCert == null) {
            abort();
            throw new IOException("No server certificate set");
          }
          // A mismatch between the suite and the local certificate is a local setup error, so the
          // connection is aborted without an alert to the client.
          if (state.currentCS.serverCertType == 1 &&
              !state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
            abort();
            throw new IOException("RSA server certificate expected, " +
                                  state.serverCert.getPublicKey().getAlgorithm() + " present");
          }
          if (state.currentCS.serverCertType == 3 &&
              !state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
            abort();
            throw new IOException("DSA server certificate expected, " +
                                  state.serverCert.getPublicKey().getAlgorithm() + " present");
          }
          sendHandshake(11, state.serverCert);
          if (SSLState.debug) SSLState.println("Server certificate sent: " + state.serverCert);
        }
        // keyExchange 2 sends a ServerKeyExchange built from the configured modulus and generator;
        // for keyExchange 1 one is sent only when a temporary key exists, and skx is kept in state
        // in both cases.
        if (state.currentCS.keyExchange == 2) {
          
          //Send server key exchange
          ServerKeyExchange skx = new ServerKeyExchange(state.rng, state.params.dhModulus, 
                                                        state.params.dhGenerator, state);
          state.skx = skx;
          sendHandshake(12, skx);
          if (SSLState.debug) SSLState.println("Server key exchange sent: " + skx);
        }
        if (state.currentCS.keyExchange == 1 && state.tempKey != null) {
          
          //Send server key exchange
          ServerKeyExchange skx = new ServerKeyExchange(state.tempKey.getPublicKey(), state);
          state.skx = skx;
          sendHandshake(12, skx);
          if (SSLState.debug) SSLState.println("Server key exchange sent: " + skx);
        }
        // A certificate request is only sent for suites where the server has a certificate,
        // matching the check the client makes in clientInit.
        if (state.params.requestClientCert && state.currentCS.serverCertType != 0) {
          //Send client certificate request
          CertificateRequest cRequest = new CertificateRequest(state.params.clientCertTypes,
                                                               state.params.clientRootCAs);
          sendHandshake(13, cRequest);
          if (SSLState.debug) SSLState.println("Certificate request sent: " + cRequest);
        }
        sendHandshake(14, new ServerHelloDone());
        flushHandshake();
        if (SSLState.debug) SSLState.println("ServerHelloDone sent");
        // The client's first reply decides the branch: a Certificate (type 11) is accepted only
        // when one was requested; any other message must be ClientKeyExchange (type 16).
        Handshake hs = getHandshake();
        
        if (SSLState.debug) SSLState.println("Received " + hs);
        
        if (hs.EB.type == 11 && state.params.requestClientCert &&
            state.currentCS.serverCertType != 0) { //Client certificate
          state.clientCert = (SSLCertificate) hs.body;
          // Client certificates may hold an RSA or a DSA key; any other key algorithm gets a fatal
          // alert 43.
          if (!state.clientCert.getPublicKey().getAlgorithm().equals("RSA") &&
              !state.clientCert.getPublicKey().getAlgorithm().equals("DSA")) {
            sendAlert(2, 43);
            abort();
            throw new IOException("Certificate of type " +
                                  state.clientCert.getPublicKey().getAlgorithm() +
                                  " was received instead of RSA or DSA");
          }
          hs = getHandshake(); //Expecting key exchange message
          if (SSLState.debug) SSLState.println("Received " + hs);
          if (hs.EB.type != 16) {
            sendAlert(2, 10);
            abort();
            throw new IOException("Unexpected message");
          }
          ClientKeyExchange ckx = (ClientKeyExchange) hs.body;
          state.preMasterSecret = ckx.preMasterSecret();
          ckx.erasePMS();
          state.computeMasterSecret();
          hs = getHandshake();
          if (SSLState.debug) SSLState.println("Received " + hs);
          if (hs.EB.type != 15) {
            sendAlert(2, 10);
            abort();
            throw new IOException("Unexpected message");
          }
          //Handshake.input checked its signature against the client certificate
        } else {
          if (hs.EB.type != 16) {
            sendAlert(2, 10);
            abort();
            throw new IOException("Unexpected message");
          }
          // With requireClientCert set, a client that skipped its certificate is refused with
          // alert 42, bad_certificate, after its key exchange message was read.
          if (state.params.requireClientCert) {
            sendAlert(2, 42);
            abort();
            throw new IOException("No client certificate received");
          }
          ClientKeyExchange ckx = (ClientKeyExchange) hs.body;
          state.preMasterSecret = ckx.preMasterSecret();
          ckx.erasePMS();
          state.computeMasterSecret();
        }
        // Keys are derived before the client's change_cipher_spec is read, since
        // getChangeCipherSpec turns on the read cipher straight away.
        state.computeSecrets();
        getChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec received");
        state.finishHandshake();
        hs = getHandshake();
        if (SSLState.debug) SSLState.println("Received " + hs);
        if (hs.EB.type != 20) {
          sendAlert(2, 10);
          abort();
          throw new IOException("Unexpected message");
        }
        state.finishedReceived = true;
        // In a full handshake the server answers only after checking the client's Finished;
        // finishedReceived is set first so application data may follow.
        sendChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec sent");
        if (SSLState.debug) SSLState.println("cipherSpec = " + state.currentCS);
        state.finishHandshake();
        Finished outFinished = new Finished(state, false);
        sendHandshake(20, outFinished);
        flushHandshake();
        if (SSLState.debug) SSLState.println("Finished sent: " + outFinished);
      } else {
        // In a resumed session the server sends ServerHello, change_cipher_spec and Finished first
        // and then waits for the client's pair, the reverse of the full handshake.
        if (SSLState.debug) SSLState.println("Resuming session " + state.sessionID);
        ServerHello sh = new ServerHello(state.currentCS.cipherSuite, state.sessionID, state.rng);
        state.serverRandom = sh.random;
        sendHandshake(2, sh);
        flushHandshake();
        if (SSLState.debug) SSLState.println("Server hello sent: " + sh);
        state.computeSecrets();
        sendChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec sent");
        state.finishHandshake();
        Finished outFinished = new Finished(state, false);
        sendHandshake(20, outFinished);
        flushHandshake();
        if (SSLState.debug) SSLState.println("Finished sent: " + outFinished);
        getChangeCipherSpec();
        if (SSLState.debug) SSLState.println("ChangeCipherSpec received");
        if (SSLState.debug) SSLState.println("cipherSpec = " + state.currentCS);
        state.finishHandshake();
        Handshake hs = getHandshake();
        if (SSLState.debug) SSLState.println("Received " + hs);
        if (hs.EB.type != 20) {
          sendAlert(2, 10);
          abort();
          throw new IOException("Unexpected message");
        }
        state.finishedReceived = true;
      }
      // Only newly created sessions are stored; a resumed one came from the cache already.
      if (state.params.resumableSessions && !resumed) {
        state.cacheSession();
      }
      handshakeBuffer = null;
      state.handshakeInProgress = false;
      state.md5Handshake.init();
      state.shaHandshake.init();

    } catch (IOException e) {
      abort();
      throw e;
    }
  }


  /**
   * Serializes one handshake message, adds its bytes to both transcript hashes, then either
   * buffers it or sends it as its own handshake record (type 22).
   */
  protected void sendHandshake(int type, HandshakeMessage hm)
    throws IOException
  {
    Handshake hs = new Handshake(type, hm, state);
    byte [] bytes = Utils.toBytes(hs);
    state.md5Handshake.update(bytes);
    state.shaHandshake.update(bytes);
    state.md5Handshake.computeCurrent();
    state.shaHandshake.computeCurrent();
    if (handshakeBuffer != null) {
      handshakeBuffer.write(bytes);
    } else sendRecord(22, bytes);
  }


  public void flushHandshake()
    throws IOException
  {
    // Does nothing outside a handshake, when the buffer is null, and sends no record when nothing
    // was buffered; reset keeps the buffer for the next batch.
    if (handshakeBuffer == null) return;
    byte [] bytes = handshakeBuffer.toByteArray();
    if (bytes.length != 0) sendRecord(22, bytes);
    handshakeBuffer.reset();
  }


  /**
   * level 1 is a warning and level 2 a fatal alert, as handleAlert treats them; the alert is
   * always sent right away, never buffered.
   */
  protected void sendAlert(int level, int description)
    throws IOException
  {
    sendRecord(21, Utils.toBytes(new Alert(level,description)));
  }


  protected void sendChangeCipherSpec()
    throws IOException
  {
    sendRecord(20, Utils.toBytes(new ChangeCipherSpec()));
    // sendRecord has just counted the change_cipher_spec record, so this reset makes the first
    // record under the new write cipher use sequence number 0.
    state.outSeqNum = 0;
    if (SSLState.debug) SSLState.println("Enabling write cipher");
    state.enableWriteCipher();
  }


  void sendApplicationData(byte[] fragment)
    throws IOException
  {
    sendApplicationData(fragment,0,fragment.length);
  }


  void sendApplicationData(byte[] fragment, int off, int len) 
    throws IOException
  {    
    // A zero length sends no record at all.
    if (len == 0) return;
    sendRecord(23, fragment, off, len);
    if (SSLState.debug) 
      SSLState.println("Sent application data " + Utils.toHexString(fragment, off, len));
  }


  void sendApplicationData(String fragment) 
    throws IOException
  {
    // getBytes with no argument encodes using the platform default charset.
    sendApplicationData(fragment.getBytes());
  }


  protected void sendRecord(int type, byte[] bytes) 
    throws IOException
  {
    sendRecord(type, bytes, 0, bytes.length);
  }


  /**
   * Writes one record: type byte, version bytes 3 and 0, then the rest as produced by
   * writeFragment from the given slice.
   */
  protected void sendRecord(int type, byte[] bytes, int off, int len) 
    throws IOException
  {
    // Sending is refused before initialize, when state is null, and after close or abort.
    if (state == null || state.closed || state.aborted) {
      throw new IOException("Trying to write into a closed socket");
    }
    state.writeFragment.init(type, bytes, off, len);
    os.write(type);
    //Protocol version 3.0
    os.write(3);
    os.write(0);
    state.writeFragment.output(os);
    os.flush();
    // The counter rises after every record, handshake and alert records included;
    // sendChangeCipherSpec is the only place shown that resets it.
    state.outSeqNum++;
  }


  /**
   * Reads exactly one record into state.readRecord and counts it in inSeqNum, which
   * getChangeCipherSpec resets.
   */
  void readRecord() 
    throws IOException
  {
    state.readRecord.input(is);
    state.inSeqNum++;
    if (SSLState.debug) SSLState.println("Received record " + state.readRecord);
  }


  /**
   * Reads one record, gives its fragment to the stream for its content type, then applies the
   * checks that depend on that type and on the handshake flags.
   */
  void dispatchRecord() 
    throws IOException
  {
    try {
      readRecord();
      SSLCiphertext record = state.readRecord;
      RecordInputStream ris;
      switch (record.type) {
        case 20:
          ris = ccsStream;
          break;
        case 21:
          ris = alertStream;
          break;
        case 22:
          ris = handshakeStream;
          break;
        case 23:
          ris = appDataStream;
          break;
        default:
          sendAlert(2, 10);
          abort();
          // Types outside 20 to 23 are a fatal unexpected_message.
          throw new IOException("Invalid content type " + record.type);
      }
      // The fragment is given to the stream first, so the alert and handshake processing below can
      // read it from that stream.
      ris.ED(record.fragment.content, record.fragment.off, record.fragment.len);
      if (record.type == 21) {
        processAlerts();
      } else if (record.type == 22 && !state.handshakeInProgress) {
        processHandshakeRecords();
      } else if (record.type == 20 && !state.handshakeInProgress) {
        sendAlert(2, 10);
        abort();
        throw new IOException("Unexpected change_cipher_spec received");
      } else if (record.type == 23 && !state.finishedReceived) {
        sendAlert(2, 10);
        abort();
        throw new IOException("Application data received before finished");
      }
    } catch (IOException e) {
      try {
        // Errors from abort are dropped so that the original exception is the one the caller sees.
        abort();
      } catch (IOException ignored) {}
      throw e;
    }
  }


  /**
   * Reads one handshake message and adds its serialized bytes to both transcript hashes.
   */
  protected Handshake getHandshake()
    throws IOException
  {
    Handshake hs = new Handshake(state);
    do {
      hs.input(handshakeStream);
      byte [] bytes = Utils.toBytes(hs);
      state.md5Handshake.update(bytes);
      state.shaHandshake.update(bytes);
      state.md5Handshake.computeCurrent();
      state.shaHandshake.computeCurrent();
    } while (!state.handshakeInProgress && hs.EB.type == 0);
    return hs;
  }


  protected void getChangeCipherSpec()
    throws IOException
  {
    ChangeCipherSpec cc = new ChangeCipherSpec();
    cc.input(ccsStream);
    // The change_cipher_spec record was already counted by readRecord, so the reset makes the
    // first record under the new read cipher number 0.
    state.inSeqNum = 0;
    if (SSLState.debug) SSLState.println("Enabling read cipher");
    state.enableReadCipher();
  }


  @Override
  public void close()
    throws IOException
  {
    close(false);
  }


  /**
   * Before initialize it only closes the plain socket; after close or abort it does nothing.
   * Otherwise it sends close_notify once, may wait for the peer's, and always closes the socket,
   * erases secrets and marks the state closed.
   */
  public void close(boolean waitForCloseMsg)
    throws IOException
  {
    if (state == null) super.close();
    if (state == null || state.aborted || state.closed) return;
    if (SSLState.debug) SSLState.println("Closing SSL socket");
    try {
      if (!state.closeSent) {
        try {
          // Errors while sending close_notify are ignored, so a broken connection can still be
          // closed; closeSent is set either way so the alert is never tried twice.
          sendAlert(1, 0);
          if (SSLState.debug) SSLState.println("Close notify sent");
        } catch (IOException ignored) {}
        state.closeSent = true;
      }
      if (waitForCloseMsg) awaitClose();
    } finally {
      super.close();
      state.eraseSecrets();
      state.closed = true;
    }
  }


  /**
   * With fullclose false only the TCP socket is closed: no close_notify is sent and the SSL state
   * is not marked closed.
   */
  public void close2(boolean fullclose)
    throws IOException
  {
    if(fullclose) {
      close();
    } else {
      super.close();
    }
  }


  @Override
  public InputStream getInputStream()
  {
    // After initialize, reads return decrypted application data; before it, the plain stream is
    // returned, or null if that fails.
    if (state != null) return appDataStream;
    else {
      try {
        return getRawInputStream();
      } catch (IOException e) {
        return null;
      }
    }
  }


  @Override
  public OutputStream getOutputStream()
  {
    // A new wrapper is made on each call; all of them write through this socket's sendRecord.
    if (state != null) return new SSLSocketOutputStream(this);
    else {
      try {
        return getRawOutputStream();
      } catch (IOException e) {
        return null;
      }
    }
  }


  /**
   * Only usable before initialize, so plain bytes can be exchanged before the handshake.
   */
  public InputStream getRawInputStream()
    throws IOException
  {
    if (state != null)
      throw new IOException("getRawInputStream() cannot be invoked after the handshake is done");
    return super.getInputStream();
  }


  public OutputStream getRawOutputStream()
    throws IOException
  {
    if (state != null)
      throw new IOException("getRawOutputStream() cannot be invoked after the handshake is done");
    return super.getOutputStream();
  }


  /**
   * Reads and handles every alert available on alertStream.
   */
  void processAlerts()
    throws IOException
  {
    Alert al = new Alert();
    //Could be more than one alert
    if (alertStream.available() == 0 && pendingInput() > 0) {
      //Try to force alert processing
      while (pendingInput() > 0) dispatchRecord();
    }
    while (alertStream.available() > 0) {
      if (SSLState.debug) SSLState.println("Available on alertStream: " + alertStream.available());
      al.input(alertStream);
      handleAlert(al);
    }
  }


  /**
   * A fatal alert (level 2) always throws; a warning close_notify (description 0) is answered once
   * and marks the state closed, and other warnings are ignored.
   */
  void handleAlert(Alert al)
    throws IOException
  {
    if (al.level == 2) throw new IOException("Alert: " + al);
    if (SSLState.debug) SSLState.println("Received alert " + al);
    switch (al.description) {
      case 0: //close_notify
        if (!state.closeSent) {
          try {
            sendAlert(1, 0);
            if (SSLState.debug) SSLState.println("Close notify sent");
          } catch (IOException ignored) {}
          state.closeSent = true;
        }
        state.closed = true;
        break;
      default:
        break;
    }
  }


  /**
   * Handles each handshake message available outside a handshake, one by one, until
   * handshakeStream is empty.
   */
  void processHandshakeRecords()
    throws IOException
  {
    Handshake hs = new Handshake(state);
    while (handshakeStream.available() > 0) {
      hs.input(handshakeStream);
      handleHandshake(hs);
    }
  }


  void handleHandshake(Handshake hs)
    throws IOException
  {
    // A client that receives HelloRequest (type 0) runs a new client handshake; a server accepts
    // only ClientHello (type 1); any other message is a fatal unexpected_message.
    if (state.client && hs.EB.type == 0) clientInit();
    else if (!state.client && hs.EB.type == 1) {
      // The ClientHello was read here rather than through getHandshake, so it is added to the
      // transcript hashes by hand before serverInit2 continues the handshake.
      byte [] bytes = Utils.toBytes(hs);
      state.md5Handshake.update(bytes);
      state.shaHandshake.update(bytes);
      state.md5Handshake.computeCurrent();
      state.shaHandshake.computeCurrent();
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      ClientHello ch = (ClientHello) hs.body;
      state.clientRandom = ch.random;
      serverInit2(ch.cipherSuites, ch.sessionID);
      // Setting this ends the wait loop in renegotiate on the server side.
      state.renegotiated = true;
    } else {
      sendAlert(2, 10);
      abort();
      throw new IOException("Unexpected handshake message received: " + hs);
    }
  }


  /**
   * Reads records until a close_notify from the peer has been handled; a fatal alert or read error
   * ends it with an exception.
   */
  public void awaitClose()
    throws IOException
  {
    while (!state.closed) dispatchRecord();
  }


  /**
   * Can be called many times: only the first call removes the session, erases secrets and closes
   * the socket. Requires state to be set.
   */
  public void abort()
    throws IOException
  {
    if (state.aborted) return;
    if (SSLState.debug) SSLState.println("Aborting session");
    state.removeSession();
    state.eraseSecrets();
    super.close();
    state.aborted = true;
  }


  /**
   * Number of raw bytes buffered and readable without blocking; 0 once closed or if the check
   * fails.
   */
  int pendingInput()
  {
    if (state.closed) return 0;
    try {
      return is.available();
    } catch (IOException e) {
      return 0;
    }
  }


  /**
   * These accessors read from state, so they need initialize to have run; state is null before it.
   */
  public SSLCertificate getServerCert()
  {
    return state.serverCert;
  }


  public SSLCertificate getClientCert()
  {
    return state.clientCert;
  }


  public SessionParams getSessionParams()
  {
    return state.getSessionParams();
  }


  public SSLParams getParams()
  {
    return state.params;
  }


  /**
   * Honours the client's order: the first client suite that the server also lists wins. For client
   * {0x000A, 0x0005} and server {0x0005, 0x000A} it returns 0x000A. The mask keeps every suite
   * non-negative, so short -1 becomes 65535 and only "none found" returns -1.
   */
  int selectCipherSuite(short[] clientCipherSuites)
  {
    for (int i=0; i<clientCipherSuites.length; i++) {
      for (int j=0; j<state.params.serverCipherSuites.length; j++) {
        if (clientCipherSuites[i] == state.params.serverCipherSuites[j]) {
          return (clientCipherSuites[i]&0xFFFF);
        }
      }
    }
    return -1;
  }


  /**
   * A client accepts the server's choice only if it appears in its own configured suite list.
   */
  boolean isClientCipherSupported(short cipherSuite)
  {
    for (int i=0; i<state.params.clientCipherSuites.length; i++) {
      if (state.params.clientCipherSuites[i] == cipherSuite) return true;
    }
    return false;
  }

 
  boolean containsCipher(short[] ciphers, short cipher)
  {
    for (int i=0; i<ciphers.length; i++) {
      if (ciphers[i] == cipher) return true;
    }
    return false;
  }


  /**
   * Peeks at the first raw byte: 0x16 is the handshake content type that starts a V3 record, so
   * that byte selects the V3 path and any other byte is taken as the start of a V2 hello. The byte
   * is pushed back so the hello parser sees the whole message.
   */
  boolean useV2Hello()
    throws IOException
  {
    int i = is.read();
    if (i == -1) {
      abort();
      throw new IOException("End of input");
    }
    is.unread(i);
    return (i != 0x16);
  }


  /**
   * Starts a new handshake on an established connection with new settings; on failure the
   * connection is aborted.
   */
  public void renegotiate(SSLParams sslParams)
    throws IOException
  {
    try {
      state.setParams(sslParams);
      // Clearing the session ID rules out resumption, and the V2 hello is turned off because the
      // new hello must travel inside SSL records.
      state.sessionID = null;
      state.params.useV2Hello = false;
      if (state.client) clientInit();
      else {
        // handshakeBuffer is null after a handshake, so the HelloRequest goes out at once; the
        // hashes are cleared afterwards so the HelloRequest is not part of the next transcript.
        sendHandshake(0, new HelloRequest());
        state.md5Handshake.init();
        state.shaHandshake.init();
        if (SSLState.debug) SSLState.println("Hello request sent");
        // The server then reads records until handleHandshake has run serverInit2 for the client's
        // new ClientHello.
        state.renegotiated = false;
        while (!state.renegotiated) dispatchRecord();
      }
    } catch (IOException e) {
      abort();
      throw e;
    }
  }


  @Override
  public void finalize()
  {
    // Closes the connection when the object is collected; any exception is dropped because
    // finalize cannot report it.
    try {
      close();
    } catch(IOException e) {}
  }


  public SSLState getState()
  {
    return state;
  }
}
