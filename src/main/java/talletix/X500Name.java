/*
 * Wraps an X500Principal built from a name string or from DER bytes, and returns its DER encoding.
 */
package talletix;

import javax.security.auth.x500.X500Principal;

/**
	A distinguished name.
*/

public class X500Name
{
	protected X500Principal principal;

	public X500Name(String name)
	{
		principal=new X500Principal(name);
	}

	public X500Name(byte[] der)
	{
		principal=new X500Principal(der);
	}

	public byte[] getEncoded()
	{
		return principal.getEncoded();
	}
}
