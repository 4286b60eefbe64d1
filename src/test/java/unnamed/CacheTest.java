/*
 * Builds a small cache folder in a JUnit temporary directory, points user.home at it so DataPaths
 * resolves there, and loads sprites, spot animations and loc definitions once, in the order the
 * client uses. The tests then check the decoded records and the models built from them. All tests
 * share that static state and fetch the same ids, so every expected value rests on the exact bytes
 * written in loadTheCache.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cache loaders, in the client's order, on a cache folder the test writes. */
class CacheTest {
	@TempDir
	static Path home;

	static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Only pixel (0, 0) is set; the others stay transparent black.
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			// Closing the stream in try-with-resources writes the gzip trailer before the bytes
			// are taken.
			gzip.write(data);
		}
		return out.toByteArray();
	}

	/**
	 * Resolves against the current cache folder, so user.home must be set before the first call.
	 */
	static void write(String name, byte[] data) throws Exception {
		Path path = Path.of(DataPaths.getDirectory(), name);
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}

	/** Vertices as x, y, z, label; one face 0, 1, 2 of the colour and label given. */
	static byte[] model(int color, int label, int... vertices) {
		// The vertex count, then a face count of 1.
		Bytes b = new Bytes().u16(vertices.length / 4, 1);
		for (int i = 0; i < vertices.length; i += 4)
			b.u16(vertices[i], vertices[i + 1], vertices[i + 2]).u8(vertices[i + 3]);
		// The face's corners 0, 1, 2 and its colour, then alpha 0 and the face label.
		return b.u16(0, 1, 2, color).u8(0, label).get();
	}

	@BeforeAll
	static void loadTheCache() throws Exception {
		// Must come before any write or loader, since DataPaths reads user.home on every call.
		System.setProperty("user.home", home.toString());
		byte[] first = png(2, 3, 0xff123456), second = png(1, 1, 0);
		ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		DataOutputStream idx = new DataOutputStream(index), dat = new DataOutputStream(data);
		idx.writeInt(2);
		idx.writeInt(0);
		idx.writeInt(first.length);
		idx.writeInt(1);
		idx.writeInt(second.length);
		// Two records, each ending in a 0 byte; the tests expect the first, carrying the 2 by 3
		// image and the values 5 and -2, at sprites[1] with those as its offsets, and the second
		// at sprites[0].
		dat.write(new Bytes().u8(1).u16(1).u8(2).u16(5).text("first").u8(3).u16(5).u8(4).u16(-2).u8(5).bytes(first).u8(0)
				.u8(1).u16(0).u8(5).bytes(second).u8(0).get());
		write("sprites/sprites.idx", gzip(index.toByteArray()));
		write("sprites/sprites.dat", gzip(data.toByteArray()));
		// Model 10: vertices (0, 0, 0), (64, 0, 0) and (0, -32, 64), the last with label 1, and
		// one face of colour 100 with label 2.
		write("models/10.dat", model(100, 2, 0, 0, 0, 0, 64, 0, 0, 0, 0, -32, 64, 1));
		// Model 11: vertices (10, 0, 0), (0, 0, 10) and (0, 0, -10), with one face of colour 200.
		write("models/11.dat", model(200, 0, 10, 0, 0, 0, 0, 0, 10, 0, 0, -10, 0, 0));
		// Model 12: vertices (0, 0, 0), (1, 0, 0) and (0, 0, 1), with one face of colour 0.
		write("models/12.dat", model(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0));
		// Frame 0 holds one type 0 transform moving label-1 vertices by (0, -8, 0); frame 1 holds
		// one type 1 transform adding 50 to the alpha of label-2 faces.
		write("frames/0.dat", new Bytes().u8(1, 0, 1).u16(0, -8, 0).get());
		write("frames/1.dat", new Bytes().u8(1, 1, 2).u16(50, 0, 0).get());

		// Sized so that ids up to 26859 exist; slots left null get a length of 0 and no data.
		byte[][] locs = new byte[26860][];
		// Expected to decode to the crate the tests check: name Crate, models 10 and 11 with types
		// 10 and 0, the single action Open, and colour 100 drawn as 150.
		locs[0] = new Bytes().u8(1, 2).u16(10).u8(10).u16(11).u8(0).u8(1, 1).u16(11).u8(22).u8(2).text("Crate\0")
				.u8(40, 1).u16(100, 150).u8(30).text("Open\0").u8(31).text("Hidden\0").u8(0).get();
		locs[1] = new Bytes().u8(5, 2).u16(10, 11).u8(5, 1).u16(10).u8(62, 65).u16(256).u8(70).u16(5).u8(2).text("Table\0").u8(0).get();
		locs[2] = new Bytes().u8(5, 1).u16(10).u8(21, 19, 0, 0).get();
		locs[3] = new Bytes().u8(1, 1).u16(10).u8(22, 0).get();
		locs[4] = new Bytes().u8(5, 1).u16(99).u8(0).get();
		// Both records are a lone 0 byte, so the names, actions and type the tests read back for
		// these ids come from the ids alone.
		locs[668] = locs[26700] = new byte[] {0};
		locs[26346] = new Bytes().u8(5, 1).u16(12).u8(40, 1).u16(0, 7).u8(0).get();
		locs[26420] = new Bytes().u8(30).text("Open\0").u8(0).get();
		// This record ends its text with newlines, unlike the other records, which end theirs with
		// a 0 byte.
		locs[26858] = new Bytes().u8(2).text("Portal\n").u8(38).text("Eighth\n").u8(31).text("hidden\n").u8(1, 1).u16(10).u8(10, 0).get();
		// Both files begin with the record count; the index then lists each record's length and
		// the data holds the records back to back.
		Bytes locIdx = new Bytes().u16(locs.length), locDat = new Bytes().u16(locs.length);
		for (byte[] loc : locs) {
			locIdx.u16(loc == null ? 0 : loc.length);
			if (loc != null)
				locDat.bytes(loc);
		}
		// Type 0 should resolve to model 10 and sprite 1 and draw colour 100 as 175; type 1 names
		// model 99, which has no file.
		byte[] spotAnims = new Bytes().u16(2).u8(1).u16(10).u8(2).u16(1).u8(99, 40, 1).u16(100, 175).u8(0).u8(1).u16(99).u8(0).get();
		Archive archive = new Archive(Bytes.zip("spotanim.dat", spotAnims, "loc.dat", locDat.get(), "loc.idx", locIdx.get()));

		// Same order as client.run; spot anim type 0 is expected to hold the very Sprite object
		// loaded here.
		SpriteEntry.load();
		SpotAnimType.load(archive);
		LocDefinition.loadDefinitions(archive);
	}

	@Test
	void spritesAreStoredUnderTheirRecordIdAndSpotAnimsResolveThem() {
		Sprite sprite = SpriteEntry.sprites[1];
		assertEquals(2, sprite.width);
		assertEquals(3, sprite.height);
		// The ARGB value set on pixel (0, 0) survives the PNG round trip.
		assertEquals(0xff123456, sprite.pixels[0]);
		assertEquals(5, sprite.offsetX);
		assertEquals(-2, sprite.offsetY);
		assertEquals(1, SpriteEntry.sprites[0].width);
		// type 0 has an unknown opcode before its recolour, which is still read
		assertSame(sprite, SpotAnimType.types[0].sprite);
	}

	@Test
	void spotAnimModelIsRecolouredAndCached() {
		Model model = SpotAnimType.types[0].getModel();
		assertEquals(175, model.faceColor[0]);
		assertEquals(64, model.vertexX[1]);
		// A second call returns the same object, so the recoloured model is cached and not
		// rebuilt.
		assertSame(model, SpotAnimType.types[0].getModel());
		// Model 99 has no file, so Model.load gives null and getModel passes it on.
		assertNull(SpotAnimType.types[1].getModel());
	}

	@Test
	void regularRecordsDecode() {
		LocDefinition crate = LocDefinition.getDefinition(0);
		assertEquals("Crate", crate.name);
		assertArrayEquals(new int[] {10, 11}, crate.modelIds);
		assertArrayEquals(new int[] {10, 0}, crate.modelTypes);
		assertArrayEquals(new String[] {"Open", null, null, null, null}, crate.actions);
		assertTrue(crate.interactive);
		LocDefinition table = LocDefinition.getDefinition(1);
		assertEquals("Table", table.name);
		assertArrayEquals(new int[] {10, 11}, table.modelIds);
		// A record listing model ids only leaves modelTypes null;
		// idOnlyListMergesMirrorsScalesAndTranslates shows how such a record's models are built.
		assertNull(table.modelTypes);
		assertFalse(LocDefinition.getDefinition(2).interactive);
		assertFalse(LocDefinition.getDefinition(3).interactive);
		assertTrue(LocDefinition.getDefinition(4).interactive);
	}

	@Test
	void specialIdsAndOverrides() {
		LocDefinition portal = LocDefinition.getDefinition(26858);
		assertEquals("Portal", portal.name);
		// Ten action slots here, against the five the crate gets.
		assertEquals(10, portal.actions.length);
		assertEquals("Eighth", portal.actions[8]);
		assertNull(portal.actions[1]);
		assertArrayEquals(new int[] {15554}, portal.modelIds);
		assertFalse(portal.interactive);
		assertEquals("Take-Skull", LocDefinition.getDefinition(668).actions[0]);
		LocDefinition climb = LocDefinition.getDefinition(26700);
		assertEquals(26420, climb.type);
		assertArrayEquals(new String[] {"Climb"}, climb.actions);
		// Repeated lookups return the same object while it stays pooled.
		assertSame(climb, LocDefinition.getDefinition(26700));
		// the fixed recolour 0 -> 1 replaces the record's own 0 -> 7
		assertEquals(1, LocDefinition.getDefinition(26346).getModel(10, 0, 0, 0, 0, 0, -1).faceColor[0]);
	}

	@Test
	void poolReusesSlotsAfterTwentyMisses() {
		LocDefinition crate = LocDefinition.getDefinition(0);
		// A hit returns the pooled object without decoding again.
		assertSame(crate, LocDefinition.getDefinition(0));
		// Twenty other ids, each a miss, are enough to reuse the crate's slot.
		for (int index = 100; index < 120; index++)
			LocDefinition.getDefinition(index);
		// The old crate object was overwritten in place, so its type no longer reads 0; a
		// LocDefinition must not be kept across other lookups.
		assertNotEquals(0, crate.type);
		// Fetching id 0 again decodes it afresh.
		assertEquals("Crate", LocDefinition.getDefinition(0).name);
	}

	@Test
	void locModelsFollowTheTypeListAndRecolour() {
		LocDefinition crate = LocDefinition.getDefinition(0);
		// Type 10 picks model 10 from the crate's type list; the last argument -1 asks for no
		// frame.
		Model model = crate.getModel(10, 0, 0, 0, 0, 0, -1);
		assertArrayEquals(new int[] {0, 64, 0}, model.vertexX);
		assertArrayEquals(new int[] {0, 0, -32}, model.vertexY);
		assertArrayEquals(new int[] {0, 0, 64}, model.vertexZ);
		// The crate's recolour draws colour 100 as 150.
		assertEquals(150, model.faceColor[0]);
		// The lowest vertex, at y = -32, gives extentNeg 32, which only applyLighting sets, so the
		// returned model has been lit.
		assertEquals(32, model.extentNeg);
		assertSame(model, crate.getModel(10, 0, 0, 0, 0, 0, -1));
		// Type 0 picks model 11, whose colour 200 the recolour leaves alone.
		assertEquals(200, crate.getModel(0, 0, 0, 0, 0, 0, -1).faceColor[0]);
		// A type the crate does not list gives null.
		assertNull(crate.getModel(22, 0, 0, 0, 0, 0, -1));
		// a quarter turn: x takes z, z takes -x
		Model turned = crate.getModel(10, 1, 0, 0, 0, 0, -1);
		assertArrayEquals(new int[] {0, 0, 64}, turned.vertexX);
		assertArrayEquals(new int[] {0, -64, 0}, turned.vertexZ);
		assertNull(LocDefinition.getDefinition(4).getModel(10, 0, 0, 0, 0, 0, -1));
	}

	@Test
	void idOnlyListMergesMirrorsScalesAndTranslates() {
		LocDefinition table = LocDefinition.getDefinition(1);
		// With no type list, only type 10 yields a model.
		assertNull(table.getModel(5, 0, 0, 0, 0, 0, -1));
		Model model = table.getModel(10, 0, 0, 0, 0, 0, -1);
		assertEquals(6, model.vertexCount);
		// The x values are model 10's followed by model 11's, doubled and moved by 5: 64 becomes
		// 133 and 10 becomes 25.
		assertArrayEquals(new int[] {5, 133, 5, 25, 5, 5}, model.vertexX);
		assertArrayEquals(new int[] {0, 0, -64, 0, -10, 0}, model.vertexZ);
		// The second face's first corner is 3, shifted past model 10's three vertices by the merge
		// constructor.
		assertArrayEquals(new int[] {0, 3}, model.faceA);
		assertArrayEquals(new int[] {100, 200}, model.faceColor);
		// orientation 4 undoes the mirror and turns a full circle
		assertArrayEquals(new int[] {0, 0, 64, 0, 10, 0}, table.getModel(10, 4, 0, 0, 0, 0, -1).vertexZ);
	}

	@Test
	void sharedShadingBendsACopyToTheCorners() {
		LocDefinition loc = LocDefinition.getDefinition(2);
		// The fifth argument, 100, changes vertex heights in a copy; the last assertion shows that
		// the plain model keeps its own.
		Model bent = loc.getModel(10, 0, 0, 0, 100, 0, -1);
		assertArrayEquals(new int[] {0, -25, -7}, bent.vertexY);
		// The bounds are recomputed from the bent heights and not copied from the source, whose
		// extentNeg is 32.
		assertEquals(25, bent.extentNeg);
		assertEquals(0, bent.extentPos);
		assertArrayEquals(new int[] {0, 0, -32}, loc.getModel(10, 0, 0, 0, 0, 0, -1).vertexY);
	}

	@Test
	void framesMoveVertexGroupsAndFaceAlpha() {
		LocDefinition crate = LocDefinition.getDefinition(0);
		// Frame 0 moves the label-1 vertex by -8 in y, so -32 becomes -40.
		assertArrayEquals(new int[] {0, 0, -40}, crate.getModel(10, 0, 0, 0, 0, 0, 0).vertexY);
		// Frame 1 adds 50 to the label-2 face's alpha, starting from 0.
		assertEquals(50, crate.getModel(10, 0, 0, 0, 0, 0, 1).faceAlpha[0]);
		// The unanimated model is unchanged afterwards, so both frames were applied to copies
		// owning the arrays they changed.
		Model still = crate.getModel(10, 0, 0, 0, 0, 0, -1);
		assertArrayEquals(new int[] {0, 0, -32}, still.vertexY);
		assertEquals(0, still.faceAlpha[0]);
	}

	@Test
	void lruCacheDropsTheLeastRecentlyUsed() {
		LruCache cache = new LruCache(2);
		cache.put("a", 1);
		cache.put("b", 2);
		// Reading key 1 makes it the most recent entry, so adding a third entry drops key 2
		// instead.
		cache.get(1);
		cache.put("c", 3);
		assertNull(cache.get(2));
		assertEquals("a", cache.get(1));
	}
}
