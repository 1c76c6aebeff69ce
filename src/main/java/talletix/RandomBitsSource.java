package talletix;

/**
	A source of random bytes.
*/

public interface RandomBitsSource
{
	/**
	 * Fills the whole array with random bytes.
	 */
	public void nextBytes(byte[] bytes);
}
