/*
 * Reads fixed-size big-endian numbers, variable-length smarts and newline- or zero-ended text from
 * a byte array while advancing one cursor, and writes little-endian numbers and RIFF-style tags
 * into the same array. No method checks bounds: reading or writing past the end throws
 * ArrayIndexOutOfBoundsException, and the text readers scan until they meet their end byte.
 */
package unnamed;

/**
 * A byte array with a position. Reads and writes are big-endian unless named LE.
 */
public final class ByteStream {
	public byte[] buffer;
	/**
	 * The index of the next byte to read or write; callers may move it directly, as
	 * TextureDefinitions does to skip over a transform.
	 */
	public int position;

	public ByteStream(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte readByte() {
		return buffer[position++];
	}

	public int readUnsignedByte() {
		return buffer[position++] & 0xff;
	}

	public void skipByte() {
		position++;
	}

	public int readUnsignedShort() {
		// Java evaluates the left operand first, so the first byte read becomes the high byte.
		return (readUnsignedByte() << 8) + readUnsignedByte();
	}

	public int readSignedShort() {
		// The cast keeps the low 16 bits as a signed value, so 0xfffe gives -2.
		return (short) readUnsignedShort();
	}

	public int readInt() {
		// A high half of 0x8000 or more shifts into the sign bit, so such values come back
		// negative as a Java int.
		return (readUnsignedShort() << 16) + readUnsignedShort();
	}

	/** One byte for 0..127, else two bytes holding the value plus 32768. */
	public int readSmart() {
		// Peeks at the next byte without moving position; under 128 means the one-byte form.
		// Example: bytes 0x80 0x05 read as 32773 - 32768 = 5.
		if ((buffer[position] & 0xff) < 128)
			return readUnsignedByte();
		return readUnsignedShort() - 32768;
	}

	/** As readSmart, offset to hold -64..63 in one byte and -16384..16383 in two. */
	public int readSignedSmart() {
		// Example: a single 0x40 gives 64 - 64 = 0, and bytes 0x80 0x00 give 32768 - 49152 =
		// -16384.
		if ((buffer[position] & 0xff) < 128)
			return readUnsignedByte() - 64;
		return readUnsignedShort() - 49152;
	}

	/** Text ended by a newline (byte 10). */
	public String readString() {
		// Decodes with the platform's default charset.
		return new String(readBytes());
	}

	/** Text ended by a zero byte. */
	public String readNullString() {
		int start = position;
		while (buffer[position++] != 0) {
		}
		// position has already moved past the zero byte, hence the -1 that leaves it out of the
		// text.
		return new String(buffer, start, position - start - 1);
	}

	/** The bytes up to a newline (byte 10), which is skipped. */
	public byte[] readBytes() {
		int start = position;
		while (buffer[position++] != 10) {
		}
		// Same -1 as readNullString: the newline is consumed but not copied.
		byte[] bytes = new byte[position - start - 1];
		System.arraycopy(buffer, start, bytes, 0, bytes.length);
		return bytes;
	}

	/** Four bytes big-endian, as a RIFF chunk tag is spelled. */
	public void writeTag(long tag) {
		// Writes bits 31..0 of tag, high byte first; any higher bits of the long are dropped.
		for (int shift = 24; shift >= 0; shift -= 8)
			buffer[position++] = (byte) (tag >> shift);
	}

	public void writeIntLE(int value) {
		// Low half first, then high half, giving four bytes least significant first.
		writeShortLE(value);
		writeShortLE(value >> 16);
	}

	public void writeShortLE(int value) {
		// The byte casts keep only the low 8 bits each, so bits above 0xffff are dropped.
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
	}
}
