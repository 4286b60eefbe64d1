/*
 * Reads animation frame files from the cache folder afresh on every request, keeping no cache:
 * Model.animate applies a frame's transforms, and getAnimatedTexture scans a frame for alpha
 * changes so that a model copy knows whether it may share faceAlpha.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Animation frames, read from frames/ID.dat in the cache folder: a count byte, then per
 * transform a type byte, a label byte and three signed 2-byte values (see Model.animate).
 */
public final class TextureDefinitions {

	/**
	 * True when frame anim changes no face's alpha (or there is no such frame), so a model copy
	 * made for it may share its source's alpha.
	 */
	public static boolean getAnimatedTexture(int anim) {
		ByteStream in = readFrame(anim);
		if (in == null)
			return true;
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			if (in.readUnsignedByte() == 1)
				return false;
			// Skips the label byte and the three 2-byte values, 7 bytes in all, to reach the next
			// type byte.
			in.position += 7;
		}
		return true;
	}

	static ByteStream readFrame(int id) {
		try {
			return new ByteStream(FileUtil.readFile(ClientPaths.getCacheDirectory() + "frames" + File.separator + id + ".dat"));
		} catch (IOException e) {
			// A missing or unreadable file gives null, which both callers treat as a frame with no
			// transforms.
			return null;
		}
	}
}
