/*
 * Wraps a LinkedHashMap kept in access order, whose removeEldestEntry hook drops the least
 * recently read or written entry as soon as a put pushes the count past the limit.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most size values and drops the least recently used.
 */
public final class LruCache {
	private final LinkedHashMap<Long, Object> map;

	public LruCache(final int size) {
		// The true third argument selects access order, so get also counts as a use and moves the
		// entry to the newest end.
		map = new LinkedHashMap<Long, Object>(size, 0.75F, true) {
			protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
				return size() > size;
			}
		};
	}

	public Object get(long key) {
		return map.get(key);
	}

	/**
	 * The value comes first and the key second.
	 */
	public void put(Object value, long key) {
		map.put(key, value);
	}
}
