/*
 * Packs a small sprite group into an Archive with Bytes.zip, then checks that Sprite2 decodes it
 * and draws it into Canvas's 4x4 buffer. pack builds the archive once. raster resets the buffer to
 * BLANK and the clip to the whole buffer before each test, because draw reads Canvas's static
 * fields, which keep their values between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Sprite2Test {
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLANK = 7;
	static Archive archive;

	/** A 4x4 group: sprite 0 is 2x1 by rows, 1 is 2x2 by columns at (1, 2), 2 is 4x4 by rows. */
	@BeforeAll
	static void pack() throws Exception {
		byte[] index = new Bytes().u16(4, 4).u8(3).i32(RED, GREEN)
				.u8(0, 0).u16(2, 1).u8(0).u8(1, 2).u16(2, 2).u8(1).u8(0, 0).u16(4, 4).u8(0).get();
		// After the leading u16, the pixel indices run sprite after sprite: 2 bytes, then 4, then
		// 16.
		byte[] data = new Bytes().u16(0).u8(1, 2).u8(1, 0, 2, 1).u8(1, 2, 1, 2, 2, 1, 2, 1, 1, 1, 2, 2, 2, 2, 1, 1).get();
		archive = new Archive(Bytes.zip("title.dat", data, "index.dat", index));
	}

	@BeforeEach
	void raster() {
		Canvas.buffer = new int[16];
		Arrays.fill(Canvas.buffer, BLANK);
		Canvas.width = 4;
		Canvas.clipLeft = Canvas.clipTop = 0;
		Canvas.clipRight = Canvas.clipBottom = 4;
	}

	static int color(int pixel) {
		// Index 1 maps to the first palette colour and 2 to the second; index 0 only ever leaves
		// BLANK.
		return pixel == 1 ? RED : GREEN;
	}

	@Test
	void decodesAndDrawsBothPackingOrders() {
		Sprite2 rows = new Sprite2(archive, "title", 2);
		rows.draw(0, 0);
		for (int i = 0; i < 16; i++)
			assertEquals(color(rows.pixels[i]), Canvas.buffer[i]);
		assertArrayEquals(new byte[] {1, 2}, new Sprite2(archive, "title", 0).pixels);

		raster();
		Sprite2 columns = new Sprite2(archive, "title", 1);
		// Column order: the stored 1,0,2,1 runs down each column, so the rows read 1,2 and then
		// 0,1.
		assertArrayEquals(new byte[] {1, 2, 0, 1}, columns.pixels);
		columns.draw(0, 0);
		// At offset (1, 2), row 2 gets RED and GREEN at x 1..2; row 3 keeps BLANK for pixel 0 at x
		// 1 and gets RED at x 2.
		assertArrayEquals(new int[] {BLANK, BLANK, BLANK, BLANK, BLANK, BLANK, BLANK, BLANK,
				BLANK, RED, GREEN, BLANK, BLANK, BLANK, RED, BLANK}, Canvas.buffer);
	}

	@Test
	void drawingIsClippedAtEachEdge() {
		Canvas.clipLeft = Canvas.clipTop = 1;
		Canvas.clipRight = Canvas.clipBottom = 3;
		Sprite2 sprite = new Sprite2(archive, "title", 2);
		sprite.draw(0, 0);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				assertEquals(x % 3 == 0 || y % 3 == 0 ? BLANK : color(sprite.pixels[x + y * 4]), Canvas.buffer[x + y * 4]);
	}

	@Test
	void flipsKeepThePlaceInTheGroupAndBrightnessClamps() {
		Sprite2 sprite = new Sprite2(archive, "title", 1);
		sprite.flipHorizontal();
		assertArrayEquals(new byte[] {2, 1, 1, 0}, sprite.pixels);
		// Mirroring inside the 4-wide group gives 4 - 1 - 2 = 1, the same offset.
		assertEquals(1, sprite.offsetX);
		sprite.flipVertical();
		assertArrayEquals(new byte[] {1, 0, 2, 1}, sprite.pixels);
		// 4 - 2 - 2 = 0.
		assertEquals(0, sprite.offsetY);
		sprite.adjustBrightness(16, -300, 300);
		// Channels pushed past their range by -300 and 300 clamp, which turns the green entry into
		// 0xff00ff.
		assertEquals(0xff00ff, sprite.palette[1]);
	}
}
