/*
 * Loads sprite definitions from two gzip-compressed cache files, an index and a data file, and
 * fills the shared static sprites array. The index gives the record count, then for each record a
 * slot number, plus the byte length of any image payload. The data file holds the opcode-tagged
 * fields themselves. Any failure is printed and ends loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class SpriteEntry {
	public static Sprite[] sprites = null;
	/**
	 * Parsed records by index slot; allocated with sprites only while still null, so later loads
	 * reuse them.
	 */
	private static SpriteEntry entries[] = null;
	private int id = -1;
	private int offsetX = 0;
	private int offsetY = 0;
	private byte data[] = null;

	public static void load() {
		try {
			ByteStream index = new ByteStream(FileUtil.readFile(ClientPaths.getCacheDirectory() + "sprites" + File.separator + "sprites.idx"));
			ByteStream data = new ByteStream(FileUtil.readFile(ClientPaths.getCacheDirectory() + "sprites" + File.separator + "sprites.dat"));
			DataInputStream indexInputStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(index.buffer)));
			DataInputStream dataInputStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data.buffer)));
			int amount = indexInputStream.readInt();
			if (SpriteEntry.entries == null) {
				SpriteEntry.entries = new SpriteEntry[amount];
				SpriteEntry.sprites = new Sprite[amount];
			}
			for (int i = 0; i < amount; i++) {
				// The slot only picks the record; the sprite lands at the id read from data.
				int ptr = indexInputStream.readInt();
				if (SpriteEntry.entries[ptr] == null)
					SpriteEntry.entries[ptr] = new SpriteEntry();
				SpriteEntry.entries[ptr].readEntry(indexInputStream, dataInputStream);
				SpriteEntry spriteEntry = SpriteEntry.entries[ptr];
				sprites[spriteEntry.id] = new Sprite(spriteEntry.data);
				sprites[spriteEntry.id].offsetX = spriteEntry.offsetX;
				sprites[spriteEntry.id].offsetY = spriteEntry.offsetY;
			}
			indexInputStream.close();
			dataInputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads tagged fields until a zero opcode. Only opcode 5 also reads from the index stream, for
	 * its length, so both streams stay aligned.
	 */
	private void readEntry(DataInputStream indexStream, DataInputStream dataInputStream) throws IOException {
		byte opcode;
		while ((opcode = dataInputStream.readByte()) != 0) {
			if (opcode == 1)
				this.id = dataInputStream.readShort();
			else if (opcode == 2)
				dataInputStream.readUTF(); // string value is read and discarded
			else if (opcode == 3)
				this.offsetX = dataInputStream.readShort();
			else if (opcode == 4)
				this.offsetY = dataInputStream.readShort();
			else if (opcode == 5) {
				int length = indexStream.readInt();
				byte data[] = new byte[length];
				dataInputStream.readFully(data);
				this.data = data;
			}
		}
	}
}
