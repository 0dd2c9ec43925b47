package mellevex.util;

/**
 * A lock of the device known by its name and id (an IMLock of the system user), and lock ids.
 */
public class Lock
{
	private final IMLock m_lock;

	public Lock(String name, String id)
	{
		m_lock = new IMLock(name, null, id);
	}

	/**
	 * @return a new lock id, unique on this device
	 */
	public static String generateID()
	{
		return System.currentTimeMillis() + "_" + Helper.getCounter();
	}

	/**
	 * @param timeout milliseconds to wait at most while another holds the lock
	 * @return the lock's id, or null if another held it all the time
	 */
	public String lock(int timeout)
	{
		return m_lock.lock(timeout);
	}

	public void unlock()
	{
		m_lock.unlock();
	}
}
