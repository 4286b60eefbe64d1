/*
 * Loads triangle meshes from the cache folder and edits them in place: merging parts, copying with
 * chosen arrays shared or owned, recolouring, mirroring, turning, scaling, moving, lighting and
 * animating. The copy constructors alias the source's arrays, so an in-place edit to a shared
 * array changes the source as well; a caller has to own every array it intends to change.
 * applyLighting fills faceShade and the bounds, and reset must run before animate so that the
 * label groups exist.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * A mesh of triangles read from models/ID.dat in the cache folder: the vertex and face counts
 * (2 bytes each), then x, y, z (signed, 2 bytes each) and a label byte per vertex, then per face
 * its three vertex indices and colour (2 bytes each), its alpha and a label byte.
 */
public final class Model {
	public int vertexCount;
	public int[] vertexX;
	public int[] vertexY;
	public int[] vertexZ;
	public int faceCount;
	/**
	 * The vertex indices of each face's corners; their order sets the winding that fixes the sign
	 * of the normal in applyLighting.
	 */
	public int[] faceA;
	public int[] faceB;
	public int[] faceC;
	public int[] faceColor;
	public int[] faceAlpha;
	/** The lightness of each face, 0..127, set by applyLighting. */
	public int[] faceShade;
	/**
	 * A label 0..255 per vertex; reset groups vertices by it so that a frame can move a whole
	 * labelled group.
	 */
	public int[] vertexLabels;
	public int[] faceLabels;
	/**
	 * Indexed by label, each listing the indices carrying that label in ascending order; null
	 * until reset runs.
	 */
	private int[][] vertexGroups;
	private int[][] faceGroups;
	public int shadowOffset;
	/**
	 * The depth of the model below y = 0 and its height above it, both at least 0, set by
	 * applyLighting.
	 */
	public int extentNeg;
	public int extentPos;
	public int baseRadius;
	public int radiusNear;
	public int radiusFar;

	/**
	 * Used only by load, which leaves creating the arrays to allocate.
	 */
	private Model() {
	}

	/** Model id from the cache folder, or null when there is none. */
	public static Model load(int id) {
		ByteStream in;
		try {
			in = new ByteStream(FileUtil.readFile(ClientPaths.getCacheDirectory() + "models" + File.separator + id + ".dat"));
		} catch (IOException e) {
			return null;
		}
		Model model = new Model();
		// Java evaluates arguments left to right, so the vertex count is read before the face
		// count, matching the file order.
		model.allocate(in.readUnsignedShort(), in.readUnsignedShort());
		for (int v = 0; v < model.vertexCount; v++) {
			// Signed 16-bit reads, so 0xffe0 becomes -32.
			model.vertexX[v] = in.readSignedShort();
			model.vertexY[v] = in.readSignedShort();
			model.vertexZ[v] = in.readSignedShort();
			model.vertexLabels[v] = in.readUnsignedByte();
		}
		for (int f = 0; f < model.faceCount; f++) {
			// Indices are stored as read and not checked against vertexCount.
			model.faceA[f] = in.readUnsignedShort();
			model.faceB[f] = in.readUnsignedShort();
			model.faceC[f] = in.readUnsignedShort();
			model.faceColor[f] = in.readUnsignedShort();
			model.faceAlpha[f] = in.readUnsignedByte();
			model.faceLabels[f] = in.readUnsignedByte();
		}
		return model;
	}

	/**
	 * Creates fresh zeroed arrays; faceShade, the bounds and the label groups are left untouched,
	 * so a new model still needs applyLighting and reset.
	 */
	private void allocate(int vertices, int faces) {
		vertexCount = vertices;
		vertexX = new int[vertices];
		vertexY = new int[vertices];
		vertexZ = new int[vertices];
		vertexLabels = new int[vertices];
		faceCount = faces;
		faceA = new int[faces];
		faceB = new int[faces];
		faceC = new int[faces];
		faceColor = new int[faces];
		faceAlpha = new int[faces];
		faceLabels = new int[faces];
	}

	/** The first count parts merged into one model. */
	public Model(int count, Model[] parts) {
		int vertices = 0;
		int faces = 0;
		// The first pass only sizes the arrays; only parts 0..count-1 are read, so the array may
		// be longer than count.
		for (int i = 0; i < count; i++) {
			vertices += parts[i].vertexCount;
			faces += parts[i].faceCount;
		}
		allocate(vertices, faces);
		// The counters are reused as running offsets into the merged arrays.
		vertices = 0;
		faces = 0;
		for (int i = 0; i < count; i++) {
			Model part = parts[i];
			System.arraycopy(part.vertexX, 0, vertexX, vertices, part.vertexCount);
			System.arraycopy(part.vertexY, 0, vertexY, vertices, part.vertexCount);
			System.arraycopy(part.vertexZ, 0, vertexZ, vertices, part.vertexCount);
			System.arraycopy(part.vertexLabels, 0, vertexLabels, vertices, part.vertexCount);
			for (int f = 0; f < part.faceCount; f++) {
				// Face indices shift by the vertices already copied: after a 3-vertex first part,
				// the second part's index 0 becomes 3.
				faceA[faces + f] = part.faceA[f] + vertices;
				faceB[faces + f] = part.faceB[f] + vertices;
				faceC[faces + f] = part.faceC[f] + vertices;
			}
			System.arraycopy(part.faceColor, 0, faceColor, faces, part.faceCount);
			System.arraycopy(part.faceAlpha, 0, faceAlpha, faces, part.faceCount);
			System.arraycopy(part.faceLabels, 0, faceLabels, faces, part.faceCount);
			vertices += part.vertexCount;
			faces += part.faceCount;
		}
	}

	/**
	 * A copy of source that shares its face colours, face alpha and vertices where the flags say
	 * so and has its own copies of the others.
	 */
	public Model(boolean shareColors, boolean shareAlpha, boolean shareVertices, Model source) {
		// Starts from a copy sharing everything and then replaces the arrays the flags ask to own;
		// when shareVertices is false, vertexY is cloned as well.
		this(false, false, source);
		faceColor = shareColors ? source.faceColor : source.faceColor.clone();
		faceAlpha = shareAlpha ? source.faceAlpha : source.faceAlpha.clone();
		if (!shareVertices) {
			vertexX = source.vertexX.clone();
			vertexY = source.vertexY.clone();
			vertexZ = source.vertexZ.clone();
		}
	}

	/**
	 * A copy of source that shares all its arrays but its own vertex heights when ownHeights is set
	 * and its own face shades when ownShades is set.
	 */
	public Model(boolean ownHeights, boolean ownShades, Model source) {
		vertexCount = source.vertexCount;
		vertexX = source.vertexX;
		// Only vertexY can be owned here, so a height change leaves the source alone while x and z
		// stay shared with it.
		vertexY = ownHeights ? source.vertexY.clone() : source.vertexY;
		vertexZ = source.vertexZ;
		vertexLabels = source.vertexLabels;
		faceCount = source.faceCount;
		faceA = source.faceA;
		faceB = source.faceB;
		faceC = source.faceC;
		faceColor = source.faceColor;
		faceAlpha = source.faceAlpha;
		// A source not yet lit has no shades, so nothing is cloned and both models keep null.
		faceShade = ownShades && source.faceShade != null ? source.faceShade.clone() : source.faceShade;
		faceLabels = source.faceLabels;
		// The bounds are copied as plain numbers, so lighting either model later does not change
		// the other's.
		shadowOffset = source.shadowOffset;
		extentNeg = source.extentNeg;
		extentPos = source.extentPos;
		baseRadius = source.baseRadius;
		radiusNear = source.radiusNear;
		radiusFar = source.radiusFar;
	}

	/** Faces of colour from take colour to; the flag is not used by these models. */
	public void recolor(int from, int to, boolean flag) {
		// Every face with exactly that value changes in place; on a copy sharing faceColor, the
		// source changes too.
		for (int f = 0; f < faceCount; f++)
			if (faceColor[f] == from)
				faceColor[f] = to;
	}

	/** Mirrors across z, reversing each face's winding so that it still faces out. */
	public void mirror() {
		// Edits vertexZ, faceB and faceC in place, so on a copy sharing them the source is
		// mirrored as well.
		for (int v = 0; v < vertexCount; v++)
			vertexZ[v] = -vertexZ[v];
		for (int f = 0; f < faceCount; f++) {
			int b = faceB[f];
			faceB[f] = faceC[f];
			faceC[f] = b;
		}
	}

	/** A quarter turn about the y axis: x takes z, z takes -x. */
	public void rotate90() {
		for (int v = 0; v < vertexCount; v++) {
			// Example: (64, 0, 0) becomes (0, 0, -64); four turns bring every vertex back.
			int x = vertexX[v];
			vertexX[v] = vertexZ[v];
			vertexZ[v] = -x;
		}
	}

	/** Scales each axis by its value / 128. */
	public void scale(int scaleX, int scaleZ, int scaleY) {
		// The parameters come in x, z, y order; 128 leaves an axis unchanged, and integer division
		// truncates toward zero, so 5 * 64 / 128 = 2 and -5 * 64 / 128 = -2.
		for (int v = 0; v < vertexCount; v++) {
			vertexX[v] = vertexX[v] * scaleX / 128;
			vertexY[v] = vertexY[v] * scaleY / 128;
			vertexZ[v] = vertexZ[v] * scaleZ / 128;
		}
	}

	/**
	 * The bounds are not recomputed, so extents and radii keep their old values until
	 * applyLighting runs again.
	 */
	public void translate(int dx, int dy, int dz) {
		for (int v = 0; v < vertexCount; v++) {
			vertexX[v] += dx;
			vertexY[v] += dy;
			vertexZ[v] += dz;
		}
	}

	/**
	 * Shades each face from the angle between its normal and the light (ambient, plus up to
	 * contrast / 20 either way; ambient alone when shade is false) and computes the bounds.
	 */
	public void applyLighting(int ambient, int contrast, int lightX, int lightY, int lightZ, boolean shade) {
		// A zero light vector with shade set makes the cosine NaN, which the int cast below turns
		// into 0, leaving just ambient.
		double light = Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
		faceShade = new int[faceCount];
		for (int f = 0; f < faceCount; f++) {
			int a = faceA[f];
			int b = faceB[f];
			int c = faceC[f];
			// Two edges from corner a, held in long so their cross product cannot overflow.
			long ux = vertexX[b] - vertexX[a], uy = vertexY[b] - vertexY[a], uz = vertexZ[b] - vertexZ[a];
			long wx = vertexX[c] - vertexX[a], wy = vertexY[c] - vertexY[a], wz = vertexZ[c] - vertexZ[a];
			// The cross product u × w; swapping faceB and faceC flips its sign, which is why
			// mirror swaps them.
			long nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
			double normal = Math.sqrt(nx * nx + ny * ny + nz * nz);
			// A degenerate face of zero area gets no directional term; otherwise the cosine lies
			// in -1..1.
			double cosine = !shade || normal == 0 ? 0 : (nx * lightX + ny * lightY + nz * lightZ) / (normal * light);
			// Example: ambient 64, contrast 400 and a face turned straight at the light give 64 +
			// 1 * 400 / 20 = 84; the result is clamped to 0..127.
			faceShade[f] = Math.max(0, Math.min(127, ambient + (int) (cosine * contrast / 20)));
		}
		extentNeg = 0;
		extentPos = 0;
		int radius = 0;
		for (int v = 0; v < vertexCount; v++) {
			// Both extents start at 0, so a model lying wholly on one side of y = 0 keeps 0 for
			// the other side.
			extentNeg = Math.max(extentNeg, -vertexY[v]);
			extentPos = Math.max(extentPos, vertexY[v]);
			// The squared horizontal distance from the y axis; the square root is taken once after
			// the loop.
			radius = Math.max(radius, vertexX[v] * vertexX[v] + vertexZ[v] * vertexZ[v]);
		}
		// Adding 0.99 before truncating rounds up any fraction of 0.01 or more: sqrt(4096) stays
		// 64, while sqrt(4100), about 64.03, becomes 65.
		baseRadius = (int) (Math.sqrt(radius) + 0.99D);
		// radiusNear is the diagonal of baseRadius and extentNeg, and radiusFar adds the diagonal
		// of baseRadius and extentPos to it. Example: base 64, extentNeg 32, extentPos 0 give near
		// = 72 (sqrt 5120 is about 71.55) and far = 72 + 64 = 136.
		radiusNear = (int) (Math.sqrt(baseRadius * baseRadius + extentNeg * extentNeg) + 0.99D);
		radiusFar = radiusNear + (int) (Math.sqrt(baseRadius * baseRadius + extentPos * extentPos) + 0.99D);
	}

	/** Groups the labelled vertices and faces, for animate. */
	public void reset() {
		// Must run after any merge and before animate; labels changed afterwards are not
		// regrouped.
		vertexGroups = group(vertexLabels);
		faceGroups = group(faceLabels);
	}

	private static int[][] group(int[] labels) {
		// A counting sort by label: sizes first, then each index placed from the end of its
		// bucket.
		int[] sizes = new int[256];
		for (int label : labels)
			sizes[label]++;
		int[][] groups = new int[256][];
		for (int label = 0; label < 256; label++)
			groups[label] = new int[sizes[label]];
		// Walking the indices downward while filling each bucket from its end leaves every group
		// in ascending order; labels {2, 0, 2} give group 2 = {0, 2} and group 0 = {1}.
		for (int i = labels.length - 1; i >= 0; i--)
			groups[labels[i]][--sizes[labels[i]]] = i;
		return groups;
	}

	/**
	 * Applies frame's transforms (see TextureDefinitions) to the groups made by reset: type 0
	 * moves a vertex group by x, y, z; type 1 adds x to a face group's alpha.
	 */
	public void animate(int frame) {
		// Works on the vertex and alpha arrays in place, so on a copy that shares them the source
		// is animated too; a missing frame file leaves the model unchanged.
		ByteStream in = TextureDefinitions.readFrame(frame);
		if (in == null)
			return;
		// Each transform takes 8 bytes: type, label, then x, y and z as signed shorts.
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			int type = in.readUnsignedByte();
			int label = in.readUnsignedByte();
			int x = in.readSignedShort();
			int y = in.readSignedShort();
			int z = in.readSignedShort();
			// Uses the groups built by reset, so without it vertexGroups is null and a transform
			// throws NullPointerException. Any type other than 0 or 1 is read and skipped. Alpha
			// is clamped to 0..255: 0 plus 50 gives 50, and 250 plus 50 stays at 255.
			if (type == 0)
				for (int v : vertexGroups[label]) {
					vertexX[v] += x;
					vertexY[v] += y;
					vertexZ[v] += z;
				}
			else if (type == 1)
				for (int f : faceGroups[label])
					faceAlpha[f] = Math.max(0, Math.min(255, faceAlpha[f] + x));
		}
	}
}
