/*
 * Returns the cache folder by delegating to DataPaths, so both give the same directory with a
 * trailing separator.
 */
package unnamed;

public final class ClientPaths {

	public static String getCacheDirectory() {
		return DataPaths.getDirectory();
	}
}
