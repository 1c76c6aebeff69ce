package talletix.SSL;

import talletix.Streamable;

/**
	The body of a handshake message.
*/

public abstract class HandshakeMessage implements Streamable
{
	@Override
	public String toString()
	{
		// Subclasses override this to print more.
		return getClass().getSimpleName();
	}
}
