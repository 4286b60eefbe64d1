/*
 * Unzips a whole config archive in memory when it is constructed and keeps each entry's bytes in a
 * map keyed by entry name, for the loaders to fetch by name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A config archive: a zip file whose entries are looked up by name.
 */
public final class Archive {
	private final Map<String, byte[]> files = new HashMap<>();

	public Archive(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			// Reads every entry eagerly; a later entry with a name already seen replaces the
			// earlier bytes, and a directory entry is stored with an empty array.
			while ((entry = in.getNextEntry()) != null)
				files.put(entry.getName(), in.readAllBytes());
		}
	}

	/** The named file's bytes, or null when the archive has none. */
	public byte[] getFile(String name) {
		return files.get(name);
	}
}
