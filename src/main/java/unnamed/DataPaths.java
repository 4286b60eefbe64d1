/*
 * Finds the cache folder under the user's home directory, creating it when missing, and returns
 * its path ready for file names to be appended.
 */
package unnamed;

import java.io.File;

/**
 * The cache folder: the updater unzips its downloads here and the loaders read from here.
 */
public class DataPaths {

	/** The folder, created when missing, ending in a separator. */
	public static String getDirectory() {
		// user.home is read on every call, so changing that property, as CacheTest does, moves the
		// folder.
		File directory = new File(System.getProperty("user.home"), ".client_cache");
		// The result of mkdirs is ignored; it is false both when the folder already exists and
		// when it cannot be made.
		directory.mkdirs();
		return directory.getPath() + File.separator;
	}
}
