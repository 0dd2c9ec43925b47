package mellevex.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache holding at most a given number of entries (the oldest go first); an entry expires a given time after it
 * was put.
 */
public class Cache<K, V>
{
	private final int m_size;
	private final int m_timeout;
	private final Map<K, Map.Entry<Long, V>> m_entries;

	/**
	 * @param size the most entries kept
	 * @param timeout milliseconds an entry lives
	 */
	public Cache(int size, int timeout)
	{
		m_size = size;
		m_timeout = timeout;
		m_entries = new LinkedHashMap<K, Map.Entry<Long, V>>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Map.Entry<Long, V>> eldest)
			{
				return size() > m_size;
			}
		};
	}

	/**
	 * @return the value of the key, or null if there is none or it expired
	 */
	public synchronized V get(K key)
	{
		Map.Entry<Long, V> entry = m_entries.get(key);
		if (entry == null)
			return null;
		if (System.currentTimeMillis() - entry.getKey() > m_timeout) {
			m_entries.remove(key);
			return null;
		}
		return entry.getValue();
	}

	public synchronized void put(K key, V value)
	{
		m_entries.remove(key);
		m_entries.put(key, new AbstractMap.SimpleImmutableEntry<Long, V>(System.currentTimeMillis(), value));
	}
}
