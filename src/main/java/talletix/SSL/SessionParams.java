package talletix.SSL;

/**
	What a client needs to resume a session; SSLParams.setSessionParams takes it.
*/

public class SessionParams
{
	SessionID sessionID;

	short cipherSuite;

	byte[] masterSecret;

	SSLCertificate serverCert, clientCert;

	SessionParams(SessionID id, short suite, byte[] master, SSLCertificate server, SSLCertificate client)
	{
		// The ID and master secret are cloned, so later changes to the connection's arrays leave
		// the saved session intact. The certificates are shared, not copied.
		sessionID=new SessionID();
		sessionID.id=id.id.clone();
		cipherSuite=suite;
		masterSecret=master.clone();
		serverCert=server;
		clientCert=client;
	}

	@Override
	public String toString()
	{
		return "session "+sessionID+", suite "+cipherSuite;
	}
}
