package mellevex.util;

/**
 * Lock ids.
 */
public class Lock
{
	/**
	 * @return a new lock id, unique on this device
	 */
	public static String generateID()
	{
		return System.currentTimeMillis() + "_" + Helper.getCounter();
	}
}
