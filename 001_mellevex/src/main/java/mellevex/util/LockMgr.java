package mellevex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks of this device's threads, e.g. one per study: a thread holding a name makes the others wait for it.
 */
public class LockMgr
{
	private final Map<String, ReentrantLock> m_locks = new HashMap<String, ReentrantLock>();

	private synchronized ReentrantLock get(String name)
	{
		return m_locks.computeIfAbsent(name, n -> new ReentrantLock());
	}

	public void lock(String name)
	{
		get(name).lock();
	}

	/**
	 * @param timeout milliseconds to wait at most
	 * @return false if the name stayed locked by another thread
	 */
	public boolean lock(String name, int timeout)
	{
		try {
			return get(name).tryLock(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	public void release(String name)
	{
		get(name).unlock();
	}
}
