/*
 * Decodes object definitions from an opcode stream into a fixed pool of 20 reusable instances, and
 * builds their lit, transformed 3D models with two levels of caching. loadDefinitions must run
 * first: it turns the index into byte offsets and creates the pool. getDefinition then seeks the
 * shared data stream to an offset, reads opcodes until 0, fills in derived defaults and applies
 * per-id overrides. getModel picks the model parts for a placement type, loads and optionally
 * mirrors them through rawModelCache, then animates, rotates, recolours, scales, translates and
 * lights the result into modelCache before optionally bending it to four corner heights.
 */
package unnamed;

import com.creativescape.client;

public final class LocDefinition {

    /**
     * Ids that get a forced recolour of 0 to 1 after decoding, replacing any recolour lists read
     * from the data.
     */
    private static final int[] autoRecolorIds = {26346, 26347, 26348, 26358, 26359, 26360, 26361, 26362, 26363, 26364};
    /**
     * Ids decoded by the first branch of getDefinition, which reads names with readString, allows
     * ten action slots and infers nothing about interactivity; both ids also get a fixed model in
     * the final switch.
     */
    private static final int[] specialIds = {26859, 26858};
    public boolean isHollow;
    private int offsetX;
    public String name;
    private int scaleZ;
    /**
     * Shared scratch array for the parts of a multi-part model before they are merged in getModel;
     * every multi-part build overwrites it.
     */
    private static final Model[] modelBuffer = new Model[4];
    public int sizeX;
    private int offsetY;
    public int mapIcon;
    private int[] recolorTo;
    private int scaleX;
    public int morphVarbitId;
    private boolean mirrored;
    public static boolean lowMemory;
    /**
     * Stream over the whole definition data file; getDefinition repositions it for each decode, so
     * one decode must finish reading before another starts.
     */
    private static ByteStream dataBuffer;
    public int type;
    /**
     * Start offset of each definition record in dataBuffer, indexed by id; filled by
     * loadDefinitions.
     */
    private static int[] dataOffsets;
    public boolean blocksProjectiles;
    public int ambientSoundId;
    public int[] morphIds;
    private int clipType;
    public int sizeY;
    public boolean sharedShading;
    public boolean castsShadow;
    public static client gameClient;
    private boolean unwalkable;
    public boolean blocksMovement;
    public int brightness;
    private boolean noShading;
    /**
     * Pool slot most recently overwritten; it advances round-robin on each lookup miss.
     */
    private static int nextSlot;
    private int scaleY;
    int[] modelIds;
    public int morphVarpId;
    public int lightness;
    int[] modelTypes;
    public byte[] rawData;
    public boolean interactive;
    public boolean accessible;
    /**
     * Finished, lit models keyed by the hash built in getModel; created with a size of 30.
     */
    public static LruCache modelCache;
    public int animationId;
    /**
     * Pool of 20 reused definitions; a returned instance is overwritten once its slot comes round
     * again.
     */
    private static LocDefinition[] instances;
    private int offsetZ;
    private int[] recolorFrom;
    /**
     * Loaded model parts keyed by model id, created with a size of 500.
     */
    public static LruCache rawModelCache;
    public String[] actions;

    /**
     * Returns the pooled definition for index, decoding it into the next round-robin slot on a
     * miss. A hit is found by comparing each slot's type, so it returns whatever state that slot
     * holds, including changes callers made to it. Callers must not keep the result across further
     * lookups: after 20 misses the same object holds another id. Example: with nextSlot 19, a miss
     * decodes into slot (19 + 1) % 20 = 0.
     */
    public static LocDefinition getDefinition(int index) {
        for (int n = 0; n < 20; n++) {
            if (instances[n].type == index) {
                return instances[n];
            }
        }
        nextSlot = (nextSlot + 1) % 20;
        LocDefinition result = instances[nextSlot];
        // An index outside dataOffsets throws ArrayIndexOutOfBoundsException here, before the slot
        // is touched.
        dataBuffer.position = dataOffsets[index];
        // Every field is reset because the slot still holds the previous id's values, and opcodes
        // absent from this record must fall back to defaults.
        result.type = index;
        result.modelIds = null;
        result.modelTypes = null;
        result.name = null;
        result.rawData = null;
        result.recolorFrom = null;
        result.recolorTo = null;
        result.sizeX = 1;
        result.sizeY = 1;
        result.blocksMovement = true;
        result.blocksProjectiles = true;
        result.interactive = false;
        result.sharedShading = false;
        result.noShading = false;
        result.castsShadow = false;
        result.animationId = -1;
        result.lightness = 16;
        result.actions = null;
        result.mapIcon = -1;
        result.ambientSoundId = -1;
        result.mirrored = false;
        result.accessible = true;
        result.scaleX = 128;
        result.scaleY = 128;
        result.scaleZ = 128;
        result.brightness = 0;
        result.offsetX = 0;
        result.offsetY = 0;
        result.offsetZ = 0;
        result.isHollow = false;
        result.unwalkable = false;
        result.clipType = -1;
        result.morphVarpId = -1;
        result.morphVarbitId = -1;
        result.morphIds = null;
        // Ids listed in specialIds take the first decode branch; all others take the second.
        boolean found = false;
        for (int idx : specialIds) {
            if (idx == index) {
                found = true;
                break;
            }
        }
        if (found) {
            for (;;)
            {
                // A record is a run of opcode bytes, each followed by its own operands, ended by
                // opcode 0; opcodes not matched below consume no bytes.
                int opcode = dataBuffer.readUnsignedByte();
                if (opcode == 0) break;

                if (opcode == 1) {
                    // Opcode 1 carries count pairs of an unsigned short model id and a
                    // placement-type byte. If models were already set by an earlier opcode 1 or 5,
                    // the operands are skipped at 3 bytes each: count 4 skips 12.
                    int count = dataBuffer.readUnsignedByte();
                    if (count > 0) {
                        if (result.modelIds == null) {
                            result.modelTypes = new int[count];
                            result.modelIds = new int[count];
                            for (int i = 0; i < count; i++) {
                                result.modelIds[i] = dataBuffer.readUnsignedShort();
                                result.modelTypes[i] = dataBuffer.readUnsignedByte();
                            }
                        } else {
                            dataBuffer.position += count * 3;
                        }
                    }
                } else if (opcode == 2) {
                    result.name = dataBuffer.readString();
                } else if (opcode == 3) {
                    result.rawData = dataBuffer.readBytes();
                } else if (opcode == 5) {
                    // Opcode 5 carries count model ids without types, 2 bytes each when skipped
                    // (count 4 skips 8); null modelTypes makes getModel serve only placement type
                    // 10.
                    int count = dataBuffer.readUnsignedByte();
                    if (count > 0) {
                        if (result.modelIds == null) {
                            result.modelTypes = null;
                            result.modelIds = new int[count];
                            for (int i = 0; i < count; i++) {
                                result.modelIds[i] = dataBuffer.readUnsignedShort();
                            }
                        } else {
                            dataBuffer.position += count << 1;
                        }
                    }
                } else if (opcode == 14) {
                    result.sizeX = dataBuffer.readUnsignedByte();
                } else if (opcode == 15) {
                    result.sizeY = dataBuffer.readUnsignedByte();
                } else if (opcode == 17) {
                    result.blocksMovement = false;
                } else if (opcode == 18) {
                    result.blocksProjectiles = false;
                } else if (opcode == 19) {
                    // Explicit flag; any value other than 1 leaves interactive false.
                    int inter = dataBuffer.readUnsignedByte();
                    if (inter == 1) {
                        result.interactive = true;
                    }
                } else if (opcode == 21) {
                    result.sharedShading = true;
                } else if (opcode == 22) {
                    result.noShading = false;
                } else if (opcode == 23) {
                    result.castsShadow = true;
                } else if (opcode == 24) {
                    // 0xFFFF in an unsigned short marks absence and is stored as -1.
                    result.animationId = dataBuffer.readUnsignedShort();
                    if (result.animationId == 0xFFFF) {
                        result.animationId = -1;
                    }
                } else if (opcode == 28) {
                    result.lightness = dataBuffer.readUnsignedByte();
                } else if (opcode == 29) {
                    // Opcodes 29 and 39 carry one byte each, which is read past and discarded.
                    dataBuffer.skipByte();
                } else if (opcode == 39) {
                    dataBuffer.skipByte();
                } else if (opcode >= 30 && opcode < 39) {
                    // Opcodes 30 to 38 fill action slot opcode - 30; the text "hidden", in any
                    // case, stores null so that slot shows no option. Example: opcode 32 with
                    // "Open" sets actions[2].
                    if (result.actions == null) {
                        result.actions = new String[10];
                    }
                    result.actions[opcode - 30] = dataBuffer.readString();
                    if (result.actions[opcode - 30].equalsIgnoreCase("hidden")) {
                        result.actions[opcode - 30] = null;
                    }
                } else if (opcode == 40) {
                    // Opcode 40 carries count pairs of original and replacement colours, which
                    // getModel applies in order.
                    int count = dataBuffer.readUnsignedByte();
                    result.recolorFrom = new int[count];
                    result.recolorTo = new int[count];
                    for (int i = 0; i < count; i++) {
                        result.recolorFrom[i] = dataBuffer.readUnsignedShort();
                        result.recolorTo[i] = dataBuffer.readUnsignedShort();
                    }
                } else if (opcode == 60) {
                    result.mapIcon = dataBuffer.readUnsignedShort();
                } else if (opcode == 62) {
                    result.mirrored = true;
                } else if (opcode == 64) {
                    result.accessible = false;
                } else if (opcode == 65) {
                    // Scales where 128 means unchanged; getModel skips scaling only when all three
                    // are 128.
                    result.scaleX = dataBuffer.readUnsignedShort();
                } else if (opcode == 66) {
                    result.scaleY = dataBuffer.readUnsignedShort();
                } else if (opcode == 67) {
                    result.scaleZ = dataBuffer.readUnsignedShort();
                } else if (opcode == 68) {
                    result.ambientSoundId = dataBuffer.readUnsignedShort();
                } else if (opcode == 69) {
                    result.brightness = dataBuffer.readUnsignedByte();
                } else if (opcode == 70) {
                    // Signed offsets; when all three are zero, getModel skips translation.
                    result.offsetX = dataBuffer.readSignedShort();
                } else if (opcode == 71) {
                    result.offsetY = dataBuffer.readSignedShort();
                } else if (opcode == 72) {
                    result.offsetZ = dataBuffer.readSignedShort();
                } else if (opcode == 73) {
                    result.isHollow = true;
                } else if (opcode == 74) {
                    result.unwalkable = true;
                } else if (opcode == 75) {
                    result.clipType = dataBuffer.readUnsignedByte();
                } else if (opcode == 77) {
                    // Opcode 77 reads a varp id, a varbit id, then count + 1 morph ids, so count 2
                    // reads 3 ids; each 0xFFFF becomes -1.
                    result.morphVarpId = dataBuffer.readUnsignedShort();
                    if (result.morphVarpId == 0xFFFF) {
                        result.morphVarpId = -1;
                    }
                    result.morphVarbitId = dataBuffer.readUnsignedShort();
                    if (result.morphVarbitId == 0xFFFF) {
                        result.morphVarbitId = -1;
                    }
                    int count = dataBuffer.readUnsignedByte();
                    result.morphIds = new int[count + 1];
                    for (int i = 0; i <= count; i++) {
                        result.morphIds[i] = dataBuffer.readUnsignedShort();
                        if (result.morphIds[i] == 0xFFFF) {
                            result.morphIds[i] = -1;
                        }
                    }
                }
            }
            // Unwalkable clears both blocking flags, and this runs before the clipType default, so
            // an unwalkable object without opcode 75 gets clip type 0.
            if (result.unwalkable) {
                result.blocksMovement = false;
                result.blocksProjectiles = false;
            }
            // Without opcode 75, clip type follows blocksMovement: 1 if it blocks, else 0.
            if (result.clipType == -1) {
                result.clipType = result.blocksMovement ? 1 : 0;
            }
        } else {
            // Stays -1 only if opcode 19 never appears, which enables the inference after the
            // loop.
            int isInteractive = -1;
            for (;;)
            {
                int opcode = dataBuffer.readUnsignedByte();
                if (opcode == 0)
                    break;
                if (opcode == 1) {
                    int count = dataBuffer.readUnsignedByte();
                    if (count > 0) {
                        if (result.modelIds == null) {
                            result.modelTypes = new int[count];
                            result.modelIds = new int[count];
                            for (int i = 0; i < count; i++) {
                                result.modelIds[i] = dataBuffer.readUnsignedShort();
                                result.modelTypes[i] = dataBuffer.readUnsignedByte();
                            }
                        } else {
                            dataBuffer.position += count * 3;
                        }
                    }
                } else if (opcode == 2) {
                    // This branch reads names and actions with readNullString, where the special
                    // ids use readString.
                    result.name = dataBuffer.readNullString();
                } else if (opcode == 3) {
                    result.rawData = dataBuffer.readBytes();
                } else if (opcode == 5) {
                    int count = dataBuffer.readUnsignedByte();
                    if (count > 0) {
                        if (result.modelIds == null) {
                            result.modelTypes = null;
                            result.modelIds = new int[count];
                            for (int i = 0; i < count; i++) {
                                result.modelIds[i] = dataBuffer.readUnsignedShort();
                            }
                        } else {
                            dataBuffer.position += count << 1;
                        }
                    }
                } else if (opcode == 14) {
                    result.sizeX = dataBuffer.readUnsignedByte();
                } else if (opcode == 15) {
                    result.sizeY = dataBuffer.readUnsignedByte();
                } else if (opcode == 17) {
                    result.blocksMovement = false;
                } else if (opcode == 18) {
                    result.blocksProjectiles = false;
                } else if (opcode == 19) {
                    isInteractive = dataBuffer.readUnsignedByte();
                    if (isInteractive == 1) {
                        result.interactive = true;
                    }
                } else if (opcode == 21) {
                    result.sharedShading = true;
                } else if (opcode == 22) {
                    if (result.type != 26420 && result.type != 26421 && result.type != 26422) {
                        result.noShading = true;
                    } else {
                        result.noShading = false;
                    }
                } else if (opcode == 23) {
                    result.castsShadow = true;
                } else if (opcode == 24) {
                    result.animationId = dataBuffer.readUnsignedShort();
                    if (result.animationId == 0xFFFF) {
                        result.animationId = -1;
                    }
                } else if (opcode == 28) {
                    result.lightness = dataBuffer.readUnsignedByte();
                } else if (opcode == 29) {
                    dataBuffer.skipByte();
                } else if (opcode == 39) {
                    dataBuffer.skipByte();
                } else if (opcode >= 30 && opcode < 39) {
                    if (result.actions == null) {
                        result.actions = new String[5];
                    }
                    result.actions[opcode - 30] = dataBuffer.readNullString();
                    if (result.actions[opcode - 30].equalsIgnoreCase("hidden")) {
                        result.actions[opcode - 30] = null;
                    }
                } else if (opcode == 40) {
                    int count = dataBuffer.readUnsignedByte();
                    result.recolorFrom = new int[count];
                    result.recolorTo = new int[count];
                    for (int i = 0; i < count; i++) {
                        result.recolorFrom[i] = dataBuffer.readUnsignedShort();
                        result.recolorTo[i] = dataBuffer.readUnsignedShort();
                    }
                } else if (opcode == 60) {
                    result.mapIcon = dataBuffer.readUnsignedShort();
                } else if (opcode == 62) {
                    result.mirrored = true;
                } else if (opcode == 64) {
                    result.accessible = false;
                } else if (opcode == 65) {
                    result.scaleX = dataBuffer.readUnsignedShort();
                } else if (opcode == 66) {
                    result.scaleY = dataBuffer.readUnsignedShort();
                } else if (opcode == 67) {
                    result.scaleZ = dataBuffer.readUnsignedShort();
                } else if (opcode == 68) {
                    result.ambientSoundId = dataBuffer.readUnsignedShort();
                } else if (opcode == 69) {
                    result.brightness = dataBuffer.readUnsignedByte();
                } else if (opcode == 70) {
                    result.offsetX = dataBuffer.readSignedShort();
                } else if (opcode == 71) {
                    result.offsetY = dataBuffer.readSignedShort();
                } else if (opcode == 72) {
                    result.offsetZ = dataBuffer.readSignedShort();
                } else if (opcode == 73) {
                    result.isHollow = true;
                } else if (opcode == 74) {
                    result.unwalkable = true;
                } else if (opcode == 75) {
                    result.clipType = dataBuffer.readUnsignedByte();
                } else if (opcode == 77) {
                    result.morphVarpId = dataBuffer.readUnsignedShort();
                    if (result.morphVarpId == 0xFFFF) {
                        result.morphVarpId = -1;
                    }
                    result.morphVarbitId = dataBuffer.readUnsignedShort();
                    if (result.morphVarbitId == 0xFFFF) {
                        result.morphVarbitId = -1;
                    }
                    int count = dataBuffer.readUnsignedByte();
                    result.morphIds = new int[count + 1];
                    for (int i = 0; i <= count; i++) {
                        result.morphIds[i] = dataBuffer.readUnsignedShort();
                        if (result.morphIds[i] == 0xFFFF) {
                            result.morphIds[i] = -1;
                        }
                    }
                }
            }
            // Inferred interactivity: true when models exist and are untyped (opcode 5) or the
            // first type is 10, or when any action is set. Example: models typed {0} with no
            // actions give false; adding an opcode 30 action makes it true.
            if (isInteractive == -1) {
                result.interactive = result.modelIds != null && (result.modelTypes == null || result.modelTypes[0] == 10);
                if (result.actions != null)
                    result.interactive = true;
            }
            if (result.unwalkable) {
                result.blocksMovement = false;
                result.blocksProjectiles = false;
            }
            if (result.clipType == -1)
                result.clipType = result.blocksMovement ? 1 : 0;
        }
        // Index 26700 returns the definition of 26420 with its actions replaced by a single
        // "Climb". That nested call decodes 26420 into another pool slot and changes it there, so
        // later lookups of 26420 also see "Climb" until that slot is reused. The slot decoded for
        // 26700 is left empty, so a later lookup of 26700 is redirected again.
        if (index == 26700) {
            result.type = -1;
            LocDefinition def = getDefinition(26420);
            def.actions = new String[]{
                    "Climb"
            };
            return def;
        } else {
            // Runs after both decode branches, so these ids always end with the single recolour 0
            // to 1, regardless of any opcode 40 list.
            for (int i : autoRecolorIds) {
                if (index == i) {
                    result.recolorFrom = new int[]{0};
                    result.recolorTo = new int[]{1};
                }
            }
        }
        // Hardcoded per-id overrides, applied last so they take precedence over decoded values;
        // result.type equals index here because 26700 has already returned.
        switch (result.type) {
            case 668:
                // The action overrides replace any decoded array with a new five-slot one.
                result.actions = new String[] {"Take-Skull", null, null, null, null};
                break;
            case 2466:
                result.name = "Brimhaven Dungeon Portal";
                result.rawData = "The portal that leads you to Brimhaven Dungeon.".getBytes();
                break;
            case 2467:
                result.name = "Dagannoth Kings Portal";
                result.rawData = "The portal that leads you to the Dagannoth Kings.".getBytes();
                break;
            case 2468:
                result.name = "Kalphite Queen Portal";
                result.rawData = "The portal that leads you to the Kalphite Queen.".getBytes();
                break;
            case 2470:
                result.name = "Hills Portal";
                result.rawData = "The portal that leads you to Hills.".getBytes();
                break;
            case 2469:
                result.name = "TzHaar Portal";
                result.rawData = "The portal that leads you to the TzHaar Cave.".getBytes();
                break;
            case 2471:
                result.name = "Experiments Portal";
                result.rawData = "The portal that leads you to the Experiment Cave.".getBytes();
                break;
            case 2472:
                result.name = "Pest Control Portal";
                result.rawData = "The portal that leads you to the Pest Control Minigame.".getBytes();
                break;
            case 2473:
                result.name = "Barrows Portal";
                result.rawData = "The portal that leads you to Barrows.".getBytes();
                break;
            case 3216:
                result.actions = new String[]{"Dig", null, null, null, null};
                break;
            case 5167:
                result.name = "Velorina's Grave";
                result.actions = new String[] {"Search", null, null, null, null};
                break;
            case 13180:
                result.name = "Godwars entrance";
                result.actions = new String[]{null, "Climb Down", null, null, null};
                result.rawData = "No way comming back!".getBytes();
                result.sizeX = 4;
                result.sizeY = 4;
                result.modelIds = new int[] {27828};
                result.blocksMovement = true;
                result.sharedShading = false;
                result.noShading = false;
                break;
            case 17010:
                result.name = "Lunar Altar";
                result.rawData = "A shrine to vengence!".getBytes();
                result.actions[1] = "Convert Spellbook";
                result.actions[0] = "Craft Runes";
                break;
            case 26858:
                // Each special id ends with one fixed model id here, whatever opcodes 1 or 5
                // decoded.
                result.modelIds = new int[]{15554};
                break;
            case 26859:
                result.modelIds = new int[]{15555};
                break;
        }
        return result;
    }

    /**
     * Drops the caches, offsets, pool and data stream. loadDefinitions later restores the stream,
     * offsets and pool, but not the two model caches that getModel uses.
     */
    public static void release() {
        rawModelCache = null;
        modelCache = null;
        dataOffsets = null;
        instances = null;
        dataBuffer = null;
    }

    /**
     * Reads the index as a count followed by one unsigned short record length per definition;
     * offsets are running sums starting at 2 in the data file. Example: lengths 10 and 7 give
     * offsets 2 and 12. Entries past the count stay 0 in the enlarged array. The pool is rebuilt
     * with empty slots, so earlier pooled definitions are dropped.
     */
    public static void loadDefinitions(Archive archive) {
        dataBuffer = new ByteStream(archive.getFile("loc.dat"));
        ByteStream indexBuffer = new ByteStream(archive.getFile("loc.idx"));
        int totalLocs = indexBuffer.readUnsignedShort();
        dataOffsets = new int[totalLocs + 105000];
        int offset = 2;
        for (int i = 0; i < totalLocs; i++) {
            dataOffsets[i] = offset;
            offset += indexBuffer.readUnsignedShort();
        }
        instances = new LocDefinition[20];
        for (int i = 0; i < 20; i++) {
            instances[i] = new LocDefinition();
        }
    }

    /**
     * Returns this definition's model for a placement type and orientation, or null when no part
     * matches the type or a part fails to load. The lit, transformed model is cached under a hash
     * of id, part index, orientation and animation. The four corner heights are applied only after
     * that, and only when sharedShading is set, so they are not part of the key.
     */
    public final Model getModel(int type, int orientation, int swHeight, int seHeight, int nwHeight, int neHeight, int anim) {

        Model baseModel = null;
        Model model = null;

        long hash;

        // Untyped definitions serve only placement type 10 and combine every model id into one
        // model.
        if (modelTypes == null)
        {
            if (type != 10)
            {
                return null;
            }

            // Orientation takes the low bits, the id is shifted left by 6, and anim + 1 fills the
            // upper 32 bits, so no animation (-1) adds 0. Example: id 100, orientation 2, anim -1
            // gives 6400 + 2 = 6402. The id shift happens in int arithmetic before widening.
            hash = (this.type << 6) + orientation + ((long)(anim + 1) << 32);
            baseModel = (Model) modelCache.get(hash);
            if (baseModel == null)
            {
                if (modelIds == null)
                {
                    return null;
                }
                // ^ binds more loosely than >, so this is mirrored XOR (orientation > 3): a
                // mirrored object at orientation 5 is not flipped.
                boolean flip = mirrored ^ orientation > 3;
                int count = modelIds.length;
                for (int idx = 0; idx < count; idx++)
                {
                    int id = modelIds[idx];
                    // mirrored variants are kept in the raw cache under id + 65536
                    if (flip)
                    {
                        id += 65536;
                    }
                    model = (Model) rawModelCache.get(id);
                    if (model == null)
                    {
                        // Masking removes the 65536 added for flipping, so key 66770 loads model
                        // 1234; the mirror is applied once, before the part is cached.
                        model = Model.load(id & 0xffff);
                        if (model == null)
                        {
                            // One missing part makes the whole result null, while parts already
                            // loaded stay in rawModelCache.
                            return null;
                        }
                        if (flip)
                        {
                            model.mirror();
                        }
                        rawModelCache.put(model, id);
                    }
                    // A single part is used directly; several are collected in modelBuffer and
                    // merged after the loop.
                    if (count > 1)
                    {
                        modelBuffer[idx] = model;
                    }
                }
                if (count > 1)
                {
                    model = new Model(count, modelBuffer);
                }
            }
        }
        else
        {
            // Typed definitions use only the first part whose placement type equals type.
            int bestIndex = -1;
            for (int idx = 0; idx < modelTypes.length; idx++)
            {
                if (modelTypes[idx] == type)
                {
                    bestIndex = idx;
                    break;
                }
            }

            if (bestIndex == -1)
            {
                return null;
            }

            // The part index occupies bits 3 to 5, between orientation and id, so each part of one
            // definition gets its own key: id 100, part 1, orientation 2 gives 6400 + 8 + 2 =
            // 6410.
            hash = (this.type << 6) + (bestIndex << 3) + orientation + ((long)(anim + 1) << 32);
            baseModel = (Model) modelCache.get(hash);
            if (baseModel == null)
            {
                int id = modelIds[bestIndex];
                boolean flip = mirrored ^ orientation > 3;
                if (flip)
                {
                    id += 65536;
                }
                model = (Model) rawModelCache.get(id);
                if (model == null)
                {
                    model = Model.load(id & 0xffff);
                    if (model == null)
                    {
                        return null;
                    }
                    if (flip)
                    {
                        model.mirror();
                    }
                    rawModelCache.put(model, id);
                }
            }
        }

        // Only a cache miss reaches this block; the model built here is stored in modelCache once
        // lighting is done.
        if (baseModel == null)
        {
            // 128 is the unit scale and 0 the zero offset, matching the defaults set in
            // getDefinition.
            boolean scaled = scaleX != 128 || scaleY != 128 || scaleZ != 128;
            boolean translated = offsetX != 0 || offsetY != 0 || offsetZ != 0;
            // The third argument is true only for an unrotated, unanimated, unscaled and
            // untranslated placement.
            Model resultModel = new Model(recolorFrom == null, TextureDefinitions.getAnimatedTexture(anim),
                    orientation == 0 && anim == -1 && !scaled && !translated, model);
            // Animation runs before rotation and recolouring; vertex and face labels are cleared
            // afterwards.
            if (anim != -1) {
                resultModel.reset();
                resultModel.animate(anim);
                resultModel.vertexLabels = null;
                resultModel.faceLabels = null;
            }
            // Rotates a quarter turn per step, orientation times; the post-decrement leaves
            // orientation at -1, so it must not be read after this loop.
            while (orientation-- > 0) {
                resultModel.rotate90();
            }
            // Pairs apply in order, so a later pair can recolour a colour an earlier pair
            // produced.
            if (recolorFrom != null) {
                for (int idx = 0; idx < recolorFrom.length; idx++) {
                    resultModel.recolor(recolorFrom[idx], recolorTo[idx],false);
                }
            }
            if (scaled) {
                resultModel.scale(scaleX, scaleZ, scaleY);
            }
            if (translated) {
                resultModel.translate(offsetX, offsetY, offsetZ);
            }
            resultModel.applyLighting(74, 1000, -90, -580, -90, !noShading);
            // For clip type 1, extentNeg is copied into shadowOffset before caching, so the cached
            // entry carries it.
            if (clipType == 1) {
                resultModel.shadowOffset = resultModel.extentNeg;
            }
            modelCache.put(resultModel, hash);
            baseModel = resultModel;
        }

        if (baseModel == null) {
            return null;
        }
        // When sharedShading or noShading is set, a new Model is built from the cached one, and
        // the caller receives that instead of the cache entry.
        if (sharedShading || noShading) {
            baseModel = new Model(sharedShading, noShading, baseModel);
        }
        // Bends the model to the tile: each vertex is raised by the bilinear corner height at its
        // x and z, minus the average of the four corners.
        if (sharedShading) {
            int avgHeight = (swHeight + seHeight + nwHeight + neHeight) / 4;
            for (int i = 0; i < baseModel.vertexCount; i++) {
                int vx = baseModel.vertexX[i];
                int vz = baseModel.vertexZ[i];
                // Tile coordinates from -64 to 64 map to fractions 0/128 to 128/128. Example: sw
                // 0, se 128, vx 0 gives 0 + 128 * 64 / 128 = 64. Integer division truncates toward
                // zero.
                int southHeight = swHeight + (seHeight - swHeight) * (vx + 64) / 128;
                int northHeight = nwHeight + (neHeight - nwHeight) * (vx + 64) / 128;
                int interpolated = southHeight + (northHeight - southHeight) * (vz + 64) / 128;
                baseModel.vertexY[i] += interpolated - avgHeight;
            }
            Model m = baseModel;
            // Extents are recomputed from the new heights: extentNeg becomes the largest -y and
            // extentPos the largest y, and neither drops below 0 because both start at 0.
            m.extentNeg = 0;
            m.extentPos = 0;
            for (int i = 0; i < m.vertexCount; i++) {
                int y = m.vertexY[i];
                if (-y > m.extentNeg) {
                    m.extentNeg = -y;
                }
                if (y > m.extentPos) {
                    m.extentPos = y;
                }
            }
            // Adding 0.99 before truncating rounds non-integer roots up: baseRadius 3 and
            // extentNeg 4 give 5.99, so 5, while a root of 5.1 gives 6. radiusFar adds the same
            // measure computed with extentPos.
            m.radiusNear = (int) (Math.sqrt(m.baseRadius * m.baseRadius + m.extentNeg * m.extentNeg) + 0.99D);
            m.radiusFar = m.radiusNear + (int) (Math.sqrt(m.baseRadius * m.baseRadius + m.extentPos * m.extentPos) + 0.99D);
        }
        return baseModel;
    }

    /**
     * Type -1 marks an empty pool slot that no lookup of a non-negative id matches.
     */
    private LocDefinition() {
        type = -1;
    }

    static {
        // Static setup creates both model caches and a placeholder offset table; loadDefinitions
        // replaces the offsets with a table sized from the index.
        modelCache = new LruCache(30);
        rawModelCache = new LruCache(500);
        dataOffsets = new int[1000000];
    }

}
