/*
 * Builds test input through chained calls, writing numbers high byte first to match ByteStream's
 * readers, and packs name and bytes pairs into a zip for Archive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Big-endian encoder for the data the tests give the loaders. */
final class Bytes {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Bytes u8(int... values) {
		for (int value : values)
			out.write(value);
		return this;
	}

	Bytes u16(int... values) {
		for (int value : values)
			u8(value >> 8, value);
		return this;
	}

	Bytes i32(int... values) {
		for (int value : values)
			u16(value >> 16, value);
		return this;
	}

	Bytes text(String text) {
		// Platform charset bytes with no terminator added; callers append the zero or newline the
		// reader expects.
		out.writeBytes(text.getBytes());
		return this;
	}

	Bytes bytes(byte[] bytes) {
		out.writeBytes(bytes);
		return this;
	}

	byte[] get() {
		return out.toByteArray();
	}

	/** A zip of name, bytes pairs. */
	static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The arguments alternate name and bytes; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write((byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}
}
