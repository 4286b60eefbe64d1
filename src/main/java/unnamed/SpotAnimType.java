/*
 * Loads spot animation definitions from "spotanim.dat" into a static array indexed by record
 * position, each record read as opcodes ending at 0. Models are built on demand by getModel and
 * kept in a 30-entry LruCache keyed by id. Repeated loads reuse the existing objects, so fields
 * that a record does not set keep their earlier values.
 */
package unnamed;

public final class SpotAnimType {
  public static SpotAnimType[] types;
  private int id;
  private int modelId;
  private int spriteId;
  public Sprite sprite;
  private int[] recolorFrom;
  private int[] recolorTo;
  public int resizeX;
  public int resizeY;
  public int rotation;
  public int ambient;
  public int contrast;
  public static LruCache cache;

  /**
   * A spriteId of -1 means no sprite; a resize of 128 is the default.
   */
  public SpotAnimType() {
    spriteId = -1;
    recolorFrom = new int[10];
    recolorTo = new int[10];
    resizeX = 128;
    resizeY = 128;
  }

  public static void load(Archive archive) {
    ByteStream in = new ByteStream(archive.getFile("spotanim.dat"));
    int count = in.readUnsignedShort();
    // Allocated only on the first call; later calls refill the existing entries.
    if (types == null)
      types = new SpotAnimType[count];
    for (int i = 0; i < count; i++) {
      if (types[i] == null)
        types[i] = new SpotAnimType();
      types[i].id = i;
      SpotAnimType type = types[i];

      do {
        int opcode;
        if ((opcode = in.readUnsignedByte()) == 0)
          break;
        if (opcode == 1)
          type.modelId = in.readUnsignedShort();
        else if (opcode == 2) {
          // The sprite is resolved only if SpriteEntry.sprites is already loaded. Otherwise only the id
          // is kept.
          type.spriteId = in.readUnsignedShort();
          if (SpriteEntry.sprites != null)
            type.sprite = SpriteEntry.sprites[type.spriteId];
        } else if (opcode == 4)
          type.resizeX = in.readUnsignedShort();
        else if (opcode == 5)
          type.resizeY = in.readUnsignedShort();
        else if (opcode == 6)
          type.rotation = in.readUnsignedShort();
        else if (opcode == 7)
          type.ambient = in.readUnsignedByte();
        else if (opcode == 8)
          type.contrast = in.readUnsignedByte();
        else if (opcode == 40) {
          int pairs = in.readUnsignedByte();
          for (int j = 0; j < pairs; j++) {
            // Original and replacement colors are stored at matching indices.
            type.recolorFrom[j] = in.readUnsignedShort();
            type.recolorTo[j] = in.readUnsignedShort();
          }

        } else {
          // An unknown opcode is only logged; no operand bytes are read for it.
          System.out.println("Error unrecognised spotanim config code: " + opcode);
        }
      } while (true);
    }

  }

  /**
   * Returns the cached model for this id, or loads, recolors and caches it; a null result from
   * Model.load is not cached, so the next call tries again.
   */
  public final Model getModel() {
    Model model;
    if ((model = (Model) cache.get(id)) != null)
      return model;
    if ((model = Model.load(modelId)) == null)
      return null;
    for (int i = 0; i < 10; i++)
      if (recolorFrom[0] != 0)
        model.recolor(recolorFrom[i], recolorTo[i], false);
    cache.put(model, id);
    return model;
  }

  static {
    cache = new LruCache(30);
  }
}
