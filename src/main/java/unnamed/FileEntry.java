/*
 * Node carrying a byte buffer with a data type, sort order and ID; new entries start marked
 * loaded.
 */
package unnamed;

public final class FileEntry extends Node {

	public int dataType;
	public byte[] buffer;
	int sortOrder;
	boolean loaded;
	public int ID;

	public FileEntry() {
		loaded = true;
	}

}
