/*
 * Runs a small bytecode interpreter that drives every game object from one shared script buffer.
 * initScript and loadLevel fill scriptData from a packed resource and load the images, tileset and
 * sprite sheet a level names, caching each by name hash in lastIds so unchanged assets are not
 * reloaded. Each frame, updateObjects walks objOrder and calls runScript for every live object
 * near the view. Each object resumes at its own scriptPos until an instruction yields or ends it,
 * and its draw calls fill one of three SpriteBuffer layers. updateObjects then bubble-sorts
 * objOrder by depth plus posY and rotates the layer indices so paint renders the buffer just
 * filled. Scripts also read keys, move the camera, edit text slots and persist values through the
 * MIDP record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one scripted object with its own script position, fixed-point position, bounds
 * and 29 local variables. The static fields hold what all objects share: the script bytes, the
 * object table and run order, the global registers, the draw layers and the names of the level's
 * assets. Fields used here but not declared, such as viewX, tileWidth or mapWidth, are inherited
 * through GameEngine.
 */
public class ScriptObject extends GameEngine {

    /**
     * Static like opcode and registerOperand, so decoder state is shared by all objects; runScript
     * runs one object until it yields before the next starts, and an extended instruction
     * overwrites this with its second byte.
     */
    private static short instruction;
    /**
     * Holds the raw instruction byte, then only its top two bits, the condition prefix tested in
     * runScript.
     */
    private static short opcode;
    /**
     * Set from bit 5 of each instruction byte; while true, readByte and readWord treat their
     * operand as a register index and return that register's value instead.
     */
    private static boolean registerOperand;
    /**
     * All objects execute from this one buffer, each at its own scriptPos; extended instruction 16
     * writes into it, so scripts can change their own data tables at run time.
     */
    public static byte[] scriptData;
    /**
     * Next unused slot in objects; spawnObject appends here only while it is below 49, after
     * looking for a null slot below it.
     */
    public static int objCount;
    /**
     * Indexed by object id, so objects[objId] is the object itself; null entries are free slots
     * that spawnObject and addToList reuse.
     */
    public static ScriptObject[] objects;
    /**
     * Number of leading entries of objOrder that updateObjects walks and sorts.
     */
    public static int listCount;
    /**
     * Order in which updateObjects runs objects, and so the order their sprites are queued;
     * entries equal to -9999 are passed over.
     */
    public static short[] objOrder;
    /**
     * Cap on bubble-sort passes for the current frame; updateObjects resets it to 0 before running
     * scripts, so the order only changes when a script raises it through extended instructions 6
     * or 79.
     */
    public static short sortLimit;
    /**
     * Sprite frames for objects, loaded by loadLevel from objSetName; setFrame reads frame offsets
     * and sizes from it and paint renders with it.
     */
    public static SpriteSheet sprites;
    /**
     * Size of one cell in pixels for this object; scaleX, scaleY, unscaleX and unscaleY convert
     * through it, so changing it with extended instruction 19 changes the meaning of every
     * distance operand.
     */
    public short cellW;
    public short cellH;
    /**
     * Three buffers, so scripts can fill one while another stays ready for paint.
     */
    public static SpriteBuffer[] layers;
    /**
     * savedLayer, layerIdx and activeLayer are only ever swapped, so they always name the three
     * layers in some order. From 0, 1, 2: updateObjects fills layer 1 and swaps it into savedLayer
     * (saved 1, fill 0); paint swaps it into activeLayer (active 1, saved 2) and renders layer 1;
     * the next update fills layer 0.
     */
    public static int savedLayer;
    public static int layerIdx;
    public static int activeLayer;
    /**
     * The first two bytes of the script resource, stored by loadScripts before it reads the offset
     * table.
     */
    public static byte headerByte1;
    public static byte headerByte2;
    /**
     * Set by extended instruction 229, which also clears store.shown.
     */
    public static String message;
    /**
     * Tileset image name for the next loadLevel; loadLevel clears it at the end, so a script must
     * name it again with extended instruction 4 before the next load, and null gives a level
     * without tileset.
     */
    public static String setName;
    /**
     * Main tile image merged into the tileset by loadLevel; "*" means none. loadLevel calls
     * hashCode on it, so it must be set before the first load.
     */
    public static String mainSet;
    /**
     * Sprite sheet name; loadLevel reloads the sheet only when its hash differs from lastIds[3].
     */
    public static String objSetName;
    /**
     * When set and not "*", replaces setName as the name passed to loadTileset.
     */
    public static String overrideSet;
    /**
     * Tileset data name that loadLevel passes to loadTileset when an overlay is enabled.
     */
    public static String dataName;
    /**
     * overrideSet or setName, whichever loadLevel picked.
     */
    private static String resolvedSet;
    /**
     * Hash of the last loaded asset per kind: 0 the script entry (the level id itself), 1 setName,
     * 2 mainSet, 3 objSetName, 4 the resolved tileset name. initScript fills it with -1, so first
     * comparisons differ unless a hash happens to be -1.
     */
    public static int[] lastIds;
    /**
     * Scratch hashes reused by loadLevel for several names in turn; currentHash ends up holding
     * the level id.
     */
    public static int currentHash = 0;
    private static int scratchHash = 0;
    private static int keyHash = 0;
    /**
     * Overlay image name set by extended instruction 64 and mask image name set by 63; "*" turns
     * each off.
     */
    public static String readName;
    public static String writeName;
    /**
     * Text renderer created by initScript; loadLevel binds its font to a newly loaded sprite
     * sheet.
     */
    public static TextRenderer store;
    /**
     * Global registers. resolveValue maps indices 0-59 straight here and 120-127 to 56-63, so
     * registers 56-59 are reachable through two indices each.
     */
    public static int[] registers = new int[64];
    /**
     * Bytes saved at the start of the record; extended instructions 40 and 41 treat them as 50
     * little-endian 16-bit slots.
     */
    public static byte[] persistBytes = new byte[100];
    public static Random random = new Random();
    /**
     * Set by the camera instructions during a frame so updateObjects redraws the map once, after
     * all scripts have run.
     */
    private static boolean needsRedraw;
    /**
     * First text slot and number of slots that saveRecords and loadRecords store after
     * persistBytes; set by extended instruction 54.
     */
    private static int recordBase = 0;
    private static int recordCount = 0;
    public static short sheetVersion;
    /**
     * When set, updateObjects frees the slot on its next pass instead of running the object.
     */
    public boolean removed;
    /**
     * Offset of the next instruction byte in scriptData; it persists between frames, so an object
     * resumes after the instruction that yielded.
     */
    public short scriptPos;
    /**
     * One-level return address for calls and key jumps; -1 means no call is pending, and
     * instruction 21 then ends the object.
     */
    private short returnPos;
    /**
     * Loop point stored by instruction 13 and jumped back to by instruction 14.
     */
    private short labelPos;
    /**
     * Result register tested by the condition prefixes; compares, increments, tile probes and bit
     * operations write it.
     */
    private int condition;
    /**
     * Offset of the current frame group within the animation, and the calls left before it
     * advances; see drawAnimation.
     */
    private short animFrame;
    private byte animTicks;
    /**
     * 1 when the last isVisible call accepted the object, else 0; extended instruction 81 copies
     * it into condition.
     */
    private byte visible;
    /**
     * Nonzero puts the object in screen space: isVisible never culls it and adds offsetX/offsetY
     * instead of subtracting the view origin. Values 1-6 select the cell grid in extended
     * instruction 19.
     */
    private byte relative;
    /**
     * Culling margin in tiles for updateObjects; -1 runs the object every frame wherever it is.
     */
    public byte extent;
    /**
     * Animation id of the previous drawAnimation call, compared to restart the group count when it
     * changes.
     */
    private short lastAnim;
    private short jumpPos;
    /**
     * Current sprite frame; -1 makes updateObjects run the object without culling and forces
     * setFrame to recompute the bounds.
     */
    private short frame;
    /**
     * Whole-pixel position, kept in step with fixedX >> 7 and fixedY >> 7 by the position
     * instructions.
     */
    public short posX;
    public short posY;
    /**
     * Sort key: updateObjects orders objects by depth + posY, and extended instruction 6 spawns
     * with multiples of 1000 to push an object past all lower keys.
     */
    public short depth;
    /**
     * Bounding box in world pixels, set by setFrame from the frame's offset and size, shifted by
     * move, and widened by drawAnimation to cover every frame it drew.
     */
    public short left;
    public short right;
    public short top;
    public short bottom;
    /**
     * Where the last isVisible call placed the object on screen.
     */
    private short screenX;
    private short screenY;
    /**
     * Position with 7 fractional bits; 128 equals one pixel.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Cell set by instruction 5, moveBy or extended instruction 89.
     */
    private short cellX;
    private short cellY;
    /**
     * Locals addressed by this object's register indices 60-88, or by indices 128-156 of an object
     * that targets it.
     */
    private int[] localVars = new int[29];
    /**
     * Target object for register indices 128 and above; -1 means none, so reads give 0 and writes
     * are dropped. spawnObject and extended instructions 33 and 68 set it.
     */
    private short objIndex;
    /**
     * Object whose bounds extended instruction 68 tests against; spawnObject sets it to the
     * spawning object.
     */
    private short parentIndex;
    /**
     * This object's slot in objects.
     */
    public short objId;
    /**
     * Screen offset for relative objects, centring the grid chosen by extended instruction 19.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Operand bytes of each basic instruction 0 to 30, used by runScript to step over an
     * instruction whose condition prefix fails; entry 19, for example, is the 5 operand bytes
     * drawAnimation reads.
     */
    public static final byte[] skipSizes = {0, 1, 0, 1, 1, 4, 2, 4,	1, 3, 2, 2, 2, 0, 0, 3, 3, 3, 2, 5,	2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3};

    /**
     * Sets up the interpreter: it loads script entry 0, resets the object table so object 0 starts
     * at offset 0, creates the text renderer, the asset cache and the three layers, then runs one
     * frame.
     */
    public static boolean initScript(String mapName) {
        // loadScripts finds its resource through objects[prev], so a placeholder object 0 must
        // exist first.
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        int i = 0;
        System.err.println("init script");
        loadScripts(i, 0);
        viewX = 0;
        viewY = 0;
        resetObjects();
        store = new TextRenderer();
        lastIds = new int[5];
        // -1 entries make loadLevel load every kind of asset on its first call, unless a hash
        // equals -1.
        for (i = 0; i < 5; i++)
            lastIds[i] = -1;
        layers = new SpriteBuffer[3];
        for (i = 0; i < 3; i++)
            layers[i] = new SpriteBuffer();
        // Layer 1 is filled first; see savedLayer for how the three indices rotate.
        savedLayer = 0;
        layerIdx = 1;
        activeLayer = 2;
        // Runs the first frame, so object 0's script starts at once.
        updateObjects();
        GameScreen.scriptsLoaded = true;

        return true;
    }

    /**
     * Loads script entry file from the packed resource into scriptData; prev only picks the object
     * whose class supplies getResourceAsStream. Returns false when the resource is missing,
     * leaving scriptData unchanged, or when reading throws IOException.
     */
    public static boolean loadScripts(int file, int prev) {
        System.gc();
        System.gc();
        System.gc();
        InputStream scriptFile;
        // The number in the name is fixed, so every entry comes from the same resource and file
        // only selects the offset-table entry.
        if ((scriptFile = objects[prev].getClass().getResourceAsStream(new StringBuffer().append("/allscripts").append(1).append(".bin").toString())) == null)
            return false;
        try {
            headerByte1 = (byte) scriptFile.read();
            headerByte2 = (byte) scriptFile.read();
            // The header is two bytes, then a table of 3-byte offsets; this skips to entry 'file'.
            // skip may skip fewer bytes than asked; skipBytes goes on until the stream ends.
            new DataInputStream(scriptFile).skipBytes(file * 3);
            // 24-bit little-endian offset of the script within the file
            int offset = scriptFile.read() & 0xff;
            offset |= (scriptFile.read() & 0xff) << 8;
            offset |= (scriptFile.read() & 0xff) << 16;
            System.err.println(new StringBuffer().append("LoadScripts offset: ").append(offset).toString());
            // The stream now sits 5 + 3 * file bytes in, so this skip lands at offset + 2: offsets
            // count from the end of the two header bytes. For file 1 and offset 40, the reads end
            // at byte 8, the skip is 34 and the entry starts at byte 42.
            new DataInputStream(scriptFile).skipBytes(offset - 3 - file * 3);
            byte b = (byte) scriptFile.read();
            // Entry size as little-endian 16 bits with a signed high byte; bytes 0x10, 0x02 give
            // 0x0210 = 528.
            int scriptSize = (((byte) scriptFile.read()) << 8) | (b & 0xff);
            // One byte between the size and the script bytes is skipped.
            new DataInputStream(scriptFile).skipBytes(1);
            scriptData = new byte[scriptSize];
            // read() returns -1 at the end of the stream, so a short entry is padded with -1
            // bytes.
            for (int i = 0; i < scriptSize; i++)
                scriptData[i] = (byte) scriptFile.read();

            scriptFile.close();
            scriptFile = null;
        } catch (IOException e) {
            return false;
        }
        System.gc();
        System.gc();
        System.gc();

        return true;

    }

    /**
     * Starts a fresh table of 50 slots holding only object 0 at script offset 0, listed first in
     * objOrder; objCount 1 makes spawnObject start at slot 1.
     */
    public static void resetObjects() {
        objOrder = new short[50];
        listCount = 1;
        objCount = 1;
        objects = new ScriptObject[50];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        objOrder[0] = 0;
    }

    /**
     * Switches to level levelId. It drops the object table and map caches, then reloads the sprite
     * sheet, overlay and tileset images only when their names' hashes differ from lastIds. It
     * recomputes the view from pending margins and loads the level's script entry if it changed.
     * Last, it rebuilds the map and resets the object table so object 0 starts at offset 0 of the
     * new script.
     */
    public void loadLevel(int levelId, int callerId) {
        noTileset = false;
        GameScreen.loadState = 2;
        // Only a placeholder object 0 remains while loading, which loadScripts needs to find its
        // resource.
        objCount = 0;
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        objOrder = null;
        Renderer.mapCache = null;
        Renderer.backBuffer = null;
        System.gc();
        System.gc();
        System.err.println(new StringBuffer().append("load objset ").append(objSetName).toString());
        if (objSetName != null) {
            ScriptObject.currentHash = objSetName.hashCode();
            if (ScriptObject.currentHash != lastIds[3]) {
                sprites = null;
                System.gc();
                // Inside this branch the hashes differ, so the second argument is false.
                sprites = new SpriteSheet(objSetName, ScriptObject.currentHash == lastIds[3]);
                if (TextRenderer.fontCount > 0
                        && ScriptObject.currentHash != lastIds[3])
                    store.setFont(sprites);
                lastIds[3] = ScriptObject.currentHash;
            }
        }
        if (overlayEnabled) {
            // The mask image writeName is loaded and kept first, then readName is loaded and
            // merged onto it; the result is cached in slot 2 under currentHash and the overlay
            // hash, and dataName is then loaded through loadTileset.
            scratchHash = readName.hashCode();
            overlayImage = null;
            if (maskEnabled) {
                ScriptObject.currentHash = writeName.hashCode();
                loadImage(writeName);
                keepImage();
            }
            System.err.println(new StringBuffer().append("read ").append(readName).toString());
            loadImage(readName);
            if (maskEnabled) {
                mergeImage();
            }
            cacheImage(2, ScriptObject.currentHash, scratchHash);
            loadTileset(dataName, 1, 0);
        }
        // A null or "*" override falls back to setName.
        if (overrideSet != null && !overrideSet.equals("*"))
            resolvedSet = overrideSet;
        else
            resolvedSet = setName;
        // A null name counts as hash 0.
        if (setName != null)
            ScriptObject.currentHash = setName.hashCode();
        else
            ScriptObject.currentHash = 0;
        // mainSet is dereferenced here, so it must not be null.
        scratchHash = mainSet.hashCode();
        if (resolvedSet != null)
            keyHash = resolvedSet.hashCode();
        else
            keyHash = 0;
        // Tileset images are reloaded when the tileset name, the main tile image or the resolved
        // set changed since the last load.
        if (ScriptObject.currentHash != lastIds[1] || scratchHash != lastIds[2] || keyHash != lastIds[4]) {
            layerImage = null;
            tileImage = null;
            System.gc();
            if (setName != null) {
                loadImage(setName);
                keepImage();
                cacheImage(1, ScriptObject.currentHash, 0);
            } else {
                noTileset = true;
            }
            marginBottom = 0;
            marginLeft = 0;
            marginRight = 0;
            marginTop = 0;
            // Margins set before the load are converted here from script units, with this object's
            // cell set to the tile size: scaleX(m) >> 7 is m * cellW / 64 pixels, so with 16-pixel
            // tiles a margin of 64 units is 16 pixels.
            if (marginsPending) {
                cellW = (short) tileWidth;
                cellH = (short) tileHeight;
                marginLeft = (short) (scaleX(pendingMarginLeft) >> 7);
                marginTop = (short) (scaleY(pendingMarginTop) >> 7);
                marginRight = (short) (scaleX(pendingMarginRight) >> 7);
                marginBottom = (short) (scaleY(pendingMarginBottom) >> 7);
                marginsPending = false;
            }
            // The play view is the screen minus the margins; its centre is kept in pixels and in
            // 7-bit fixed point for the camera.
            viewWidth = screenWidth - marginLeft - marginRight;
            viewHeight = screenHeight - marginTop - marginBottom;
            viewCenterX = viewWidth >> 1;
            viewCenterY = viewHeight >> 1;
            viewCenterXFixed = viewCenterX << 7;
            viewCenterYFixed = viewCenterY << 7;
            // Recorded whether or not loadTileset succeeds, so a failed load is not retried while
            // the names stay the same.
            lastIds[1] = ScriptObject.currentHash;
            lastIds[4] = keyHash;
            if (!noTileset) {
                if (loadTileset(resolvedSet, 0, 0)) {
                    setupMap();
                    // Tiles per row of the layer image and, with an overlay, of the overlay image.
                    layerColumns = layerImage.getWidth() / tileWidth;
                    if (overlayEnabled)
                        overlayColumns = overlayImage.getWidth() / tileWidth;
                }
            } else {
                // Without a tileset the map is 100 by 100 tiles of 16 pixels.
                tileWidth = 16;
                tileHeight = 16;
                mapWidth = 100;
                mapHeight = 100;
                setupMap();
            }
            // "*" means no main tile image, so no tiles can be taken from it.
            if (mainSet.equals("*")) {
                tileColumns = 0;
                tileCount = 0;
                lastIds[2] = scratchHash;
            } else {
                loadImage(mainSet);
                mergeImage();
                System.gc();
                cacheImage(0, ScriptObject.currentHash, scratchHash);
                // Columns and total tiles of the main image: a 128 by 64 image with 16-pixel tiles
                // gives 8 columns and 8 * 64 / 16 = 32 tiles.
                tileColumns = tileImage.getWidth() / tileWidth;
                tileCount = (tileColumns * tileImage.getHeight()) / tileHeight;
                lastIds[2] = scratchHash;
            }
            // A layer image one pixel wide is treated as no layer image.
            if (layerImage != null && layerImage.getWidth() == 1)
                layerImage = null;

        }
        // The level id is its own cache key; the script entry is reloaded only when the level
        // changes, and a failed load returns before the map is rebuilt or the object table reset.
        ScriptObject.currentHash = levelId;
        if (ScriptObject.currentHash != lastIds[0]) {
            if (!loadScripts(ScriptObject.currentHash, 0))
                return;
            lastIds[0] = ScriptObject.currentHash;
        }
        if (!noTileset)
            Renderer.rebuild();
        else {
            mapData = null;
            Renderer.tileCache = null;
            Renderer.mapCache = null;
        }
        // Object 0 of the new level gets extent -1, so it runs every frame regardless of the view.
        resetObjects();
        objects[0].extent = -1;
        // Nothing is drawn until a camera instruction sets cameraReady again, since isVisible
        // rejects every object until then.
        cameraReady = false;
        drawPending = false;
        setName = null;
    }

    /**
     * The cell size comes from the current tile size; there is no target object and no pending
     * return, and frame, posX and the other fields start at 0.
     */
    public ScriptObject(short scriptPos, short objId) {
        this.scriptPos = scriptPos;
        cellW = (short) tileWidth;
        cellH = (short) tileHeight;
        objIndex = -1;
        returnPos = -1;
        this.objId = objId;
    }

    /**
     * Runs one frame: clears the layer being filled, runs each object listed in objOrder, frees
     * those that ended or were removed, sorts objOrder, redraws the map if asked, and hands the
     * filled layer to paint.
     */
    public static void updateObjects() {
        short idA = 0;
        short idB = 0;
        layers[layerIdx].clear();
        sortLimit = 0;
        needsRedraw = false;
        // frameCount is compared with key times by instruction 17.
        GameScreen.frameCount++;
        // listCount is read on every step, so an object spawned onto the end of objOrder during
        // this loop runs in the same frame.
        for (int i = 0; i < listCount; i++) {
            short objId = objOrder[i];
            if (objId != -9999 && objects[objId] != null) {
                // Removed objects are freed here without running their script.
                if (objects[objId].removed) {
                    objects[objId] = null;
                } else {
                    byte extent = objects[objId].extent;
                    // Objects with extent -1, a fresh spawn (posX -1) or no frame yet (frame -1)
                    // run without culling.
                    if (extent == -1 || objects[objId].posX == -1 || objects[objId].frame == -1) {
                        if (objects[objId].runScript(objId))
                            objects[objId] = null;
                    } else {
                        int extentX = 0;
                        int extentY = 0;
                        // Only a positive extent widens the culling box, by that many tiles on
                        // each side; extent 2 with 16-pixel tiles adds 32 pixels.
                        if (objects[objId].extent > 0) {
                            extentX = extent * tileWidth;
                            extentY = extent * tileHeight;
                        }
                        // objects outside the view plus their extent are not run
                        if (objects[objId].right < viewX - extentX
                                || objects[objId].left > viewX + viewWidth + extentX
                                || objects[objId].top > viewY + viewHeight + extentY
                                || objects[objId].bottom < viewY - extentY)
                            continue;
                        if (objects[objId].runScript(objId))
                            objects[objId] = null;
                    }
                }
            }
        }
        // Any limit above 99, such as the 1000 from extended instruction 6, becomes 9999, more
        // passes than a list of at most 50 entries can need.
        if (sortLimit > 99)
            sortLimit = 9999;
        // bubble sort of the draw order by depth plus y, skipping empty slots
        int pass = 0;
        // Passes stop at sortLimit or after the first pass without a swap; with sortLimit 0 the
        // order stays as it is. Sprites were already queued in the old order, so a new order first
        // shows in the next frame.
        for (int i = 0; i < sortLimit && pass == 0; i++) {
            pass = 1;
            int end = listCount - 1;
            for (int j = 0; j < end; j++) {
                int first = j;
                int skipped;
                // Both inner loops advance j along with the index, so freed slots are stepped over
                // and the scan continues after them.
                do {
                    skipped = 0;
                    if (first > end)
                        break;
                    idA = objOrder[first];
                    if (objects[idA] != null)
                        break;
                    j++;
                    first++;
                    skipped = 1;
                } while (skipped != 0);
                if (first > end)
                    break;
                int second = first + 1;
                do {
                    skipped = 0;
                    if (second > end)
                        break;
                    idB = objOrder[second];
                    if (objects[idB] != null)
                        break;
                    j++;
                    second++;
                    skipped = 1;
                } while (skipped != 0);
                if (second > end)
                    break;
                // Ascending by depth + posY, so objects with larger keys run and queue their
                // sprites later; A at posY 50 and B at posY 30, both depth 0, are swapped so B
                // comes first.
                if (objects[idA].depth + objects[idA].posY > objects[idB].depth + objects[idB].posY) {
                    objOrder[first] = idB;
                    objOrder[second] = idA;
                    pass = 0;
                }
            }
        }
        // The map is redrawn at most once per frame, however many camera instructions asked.
        if (!noTileset && needsRedraw)
            Renderer.redraw();
        // The local savedLayer hides the field; these lines swap the filled layer into savedLayer
        // for paint and make the previous saved layer the next one to fill.
        int savedLayer = ScriptObject.savedLayer;
        ScriptObject.savedLayer = layerIdx;
        layerIdx = savedLayer;
    }

    /**
     * Reads a zero-terminated string at scriptPos, leaves scriptPos after the terminator and
     * returns it lowercased, so names compare without regard to case, including against "*".
     */
    public String readString() {
        StringBuffer sb = new StringBuffer();
        while (scriptData[scriptPos] != '\0')
            sb.append((char) scriptData[scriptPos++]);
        scriptPos++;
        return sb.toString().toLowerCase();
    }

    /**
     * Operand bytes are signed, -128 to 127, unless bit 5 of the instruction made them a register
     * index.
     */
    private int readByte() {
        byte b = scriptData[scriptPos++];
        if (registerOperand)
            return resolveValue(b);
        return b;
    }

    /**
     * Little-endian signed 16-bit operand: bytes 0x34, 0x12 give 0x1234. In register mode only the
     * low 8 bits pick the register.
     */
    private int readWord() {
        int b = (scriptData[scriptPos + 1] << 8) | (scriptData[scriptPos] & 0xff);
        scriptPos += 2;
        if (registerOperand) return resolveValue(b);
        return b;
    }

    /**
     * Same decoding as readWord but never resolved through a register, so jump targets and
     * condition prefixes stay literal.
     */
    private short readShort() {
        int b = (scriptData[scriptPos + 1] << 8) | (scriptData[scriptPos] & 0xff);
        scriptPos += 2;
        return (short) b;
    }

    // 0-59 and 120-127 are global registers, 60-119 this object's locals, 128+ the target object's locals
    private int resolveValue(int index) {
        // Masking turns the signed operand bytes -128 to -1 into indices 128 to 255.
        index &= 0xff;
        if (index < 60) return registers[index];
        if (index < 120) return localVars[index - 60];
        if (index < 128) return registers[index - 120 + 56];
        // Index 128 is the target's local 0; with no target (objIndex -1), a freed target or an
        // index past 156, the read gives 0.
        try {
            return objects[objIndex].localVars[index - 128];
        } catch (Exception x) {
            return 0;
        }
    }

    /**
     * Writes through the same index map as resolveValue; a write to a missing target or past its
     * locals is dropped.
     */
    private void storeValue(int index, int value) {
        index &= 0xff;
        if (index < 60) {
            registers[index] = value;
            return;
        }
        if (index < 120) {
            localVars[index - 60] = value;
            return;
        }
        if (index < 128) {
            registers[index - 120 + 56] = value;
            return;
        }
        try {
            objects[objIndex].localVars[index - 128] = value;
        } catch (Exception x) {
        }
    }

    /**
     * Converts a distance in script units, 1/64 of a cell, to pixels with 7 fractional bits. With
     * cellW 16, 32 units give 32 * 16 * 2 = 1024, which >> 7 is 8 pixels, half a cell.
     */
    public int scaleX(int cells) {
        return (cells * cellW) << 1;
    }

    public int scaleY(int cells) {
        return (cells * cellH) << 1;
    }

    /**
     * Inverse of scaleY, from fixed-point pixels back to script units with truncation; cellH must
     * be nonzero. 1024 with cellH 16 gives 512 / 16 = 32.
     */
    public int unscaleY(int px) {
        return (px >> 1) / cellH;
    }

    /**
     * Inverse of scaleX, as unscaleY but through cellW.
     */
    public int unscaleX(int px) {
        return (px >> 1) / cellW;
    }

    /**
     * Bounds follow the frame only when it changes; setting frame to -1 elsewhere forces the next
     * call to recompute them.
     */
    private void setFrame(short newFrame) {
        if (frame == newFrame) return;
        frame = newFrame;
        left = (short) (posX + sprites.getOffsetX(frame));
        top = (short) (posY + sprites.getOffsetY(frame));
        right = (short) (left + sprites.getWidth(frame));
        bottom = (short) (top + sprites.getHeight(frame));
    }

    /**
     * Decides whether to draw and computes screenX/screenY. Nothing passes before a camera
     * instruction sets cameraReady. World objects are culled against the view by their bounds;
     * relative objects are placed at their position plus offset and never culled.
     */
    private boolean isVisible() {
        visible = 0;
        if (!cameraReady)
            return false;
        if (relative == 0) {
            screenX = (short) (posX - viewX);
            screenY = (short) (posY - viewY);
            if (left > viewX + viewWidth)
                return false;
            if (top > viewY + viewHeight)
                return false;
            if (right < viewX)
                return false;
            if (bottom < viewY)
                return false;
        } else {
            screenX = (short) (posX + offsetX);
            screenY = (short) (posY + offsetY);
        }
        visible = 1;
        return true;
    }

    /**
     * Queues the current frame at the object's screen position; bit 15 of the frame word marks
     * screen-space objects, so frame numbers must stay below 32768.
     */
    private void queueDraw() {
        if (!isVisible())
            return;
        short flags = frame;
        if (relative != 0)
            flags |= (short) 32768;
        layers[layerIdx].addSprite(flags, screenX, screenY);
        drawPending = true;
    }

    /**
     * With handleY -9999 the bounds come from the measured size of text slot textId, aligned by hAlign
     * and vAlign.
     */
    private void queueText(int hAlign, int vAlign, int textId, int handleX, int handleY) {
        // For other handleY values the bounds collapse to the position, which alone decides
        // visibility.
        left = right = posX;
        top = bottom = posY;
        if (handleY == -9999) {
            short w = TextRenderer.widths[textId];
            // hAlign 1 centres the text on posX and 2 ends it there; width 40 at posX 100 with
            // alignment 1 gives left 80 and right 120.
            switch (hAlign) {
                case 0:
                    right += w;
                case 1:
                    left -= w >> 1;
                    right += w >> 1;
                    break;
                case 2:
                    left -= w;
            }
            short h = TextRenderer.heights[textId];
            // vAlign 1 centres the text vertically on posY and 2 places it above.
            switch (vAlign) {
                case 0:
                    bottom += h;
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 1:
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 2:
                    top -= h;
            }
        }
        if (!isVisible())
            return;
        // Bit 15 of the vertical alignment marks screen-space text, as bit 15 of the frame does
        // for sprites.
        if (relative != 0)
            vAlign |= 0x8000;
        layers[layerIdx].addText(screenX, screenY, (short) hAlign, (short) vAlign, (short) textId, (short) handleX, (short) handleY);
        drawPending = true;
    }

    /**
     * Queues a w by h pixel rectangle anchored at the position: hAlign 1 centres it horizontally
     * and 2 ends it there, and vAlign does the same vertically; w 20 with hAlign 1 at posX 100
     * spans 90 to 110.
     */
    private void queueRect(short mode, short w, short h, short hAlign, short vAlign) {
        short oldX = posX;
        short oldY = posY;
        left = right = posX;
        top = bottom = posY;
        if (hAlign == 1)
            left -= (short) (w >> 1);
        else if (hAlign == 2)
            left -= w;
        right = (short) (left + w);
        if (vAlign == 1)
            top -= (short) (h >> 1);
        else if (vAlign == 2)
            top -= h;
        bottom = (short) (top + h);
        // The position moves to the top-left corner only while isVisible runs, so screenX/screenY
        // give the corner; it is then restored.
        posX = left;
        posY = top;
        boolean shown = isVisible();
        posX = oldX;
        posY = oldY;
        if (!shown)
            return;
        layers[layerIdx].addRect(mode, screenX, screenY, w, h);
        drawPending = true;
    }

    /**
     * Swaps the layer last filled by updateObjects into activeLayer and renders it with the sprite
     * sheet; see savedLayer.
     */
    public static void paint(Graphics g) {
        int i = activeLayer;
        activeLayer = savedLayer;
        savedLayer = i;
        layers[activeLayer].render(g, sprites);
    }

    /**
     * Moves by dx, dy script units in fixed point and shifts the bounds by the change in whole
     * pixels, so no setFrame is needed. With cellW 16, fixedX 1000 and dx 2, fixedX becomes 1064,
     * posX goes from 7 to 8, and left and right shift by 1.
     */
    public void move(int dx, int dy) {
        if (dx != 0)
            fixedX += scaleX(dx);
        if (dy != 0)
            fixedY += scaleY(dy);
        short oldX = posX;
        posX = (short) (fixedX >> 7);
        short dx2 = (short) (oldX - posX);
        left -= dx2;
        right -= dx2;
        short oldY = posY;
        posY = (short) (fixedY >> 7);
        short dy2 = (short) (oldY - posY);
        top -= dy2;
        bottom -= dy2;
    }

    /**
     * Fills persistBytes and the text slots from recordBase on, using record 1 of the store;
     * returns false if the store cannot be opened. recordBase and recordCount must match those
     * used when saving, since the buffer size and slot positions come from them.
     */
    public static boolean loadRecords() {
        RecordStore rs;
        int id = 1;
        try {
            rs = RecordStore.openRecordStore("Elocom", false);
            id = rs.getNumRecords();
        } catch (Exception e) {
            return false;
        }
        // An empty store leaves everything unchanged; a record larger than the buffer makes
        // getRecord throw, and the read is abandoned.
        if (id != 0)
            try {
                byte[] b = new byte[persistBytes.length + (recordCount * 50)];
                rs.getRecord(1, b, 0);
                int pos = 0;
                for (int i = 0; i < persistBytes.length; i++)
                    persistBytes[i] = b[pos++];

                for (int i = 0; i < recordCount; i++) {
                    // The last byte of each 50-byte slot holds its text length.
                    int length = b[(persistBytes.length + i * 50) + 50 - 1];
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(length);
                    for (int j = 0; j < length; j++)
                        sb.setCharAt(j, (char) b[(persistBytes.length + i * 50) + j]);

                    TextRenderer.setText(recordBase + i, sb.toString());
                }

            } catch (Exception e) {
            }
        // Returns true whenever closing succeeds, even if reading failed.
        try {
            if (rs != null)
                rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // record layout: 100 persistent bytes, then 50-byte text slots whose last byte holds the length
    public static boolean saveRecords() {
        RecordStore rs = null;
        try {
            try {
                // The store is deleted first so the record is written from scratch; errors here,
                // such as a store that does not exist yet, are ignored.
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore("Elocom", true);
            int id = rs.getNumRecords();
            byte[] b = new byte[persistBytes.length + (recordCount * 50)];
            int pos = 0;
            for (int i = 0; i < persistBytes.length; i++)
                b[pos++] = persistBytes[i];

            for (int i = 0; i < recordCount; i++) {
                int len = TextRenderer.length(recordBase + i);
                // Texts are cut to 49 characters because the last byte of the slot holds the
                // length; a 60-character text is saved as its first 49.
                if (len >= 50) len = 50 - 1;
                for (int j = 0; j < len; j++)
                    b[persistBytes.length + i * 50 + j] = TextRenderer.chars[TextRenderer.offsets[recordBase + i] + j];

                b[(persistBytes.length + i * 50) + 50 - 1] = (byte) len;
            }

            // After the delete the store is new and record 1 is added; if the delete failed and a
            // record survived, record 1 is overwritten.
            if (id > 0)
                rs.setRecord(1, b, 0, b.length);
            else
                rs.addRecord(b, 0, b.length);
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Vibrates for 1000 ms when the game is ready and active; duration and strength do not change
     * it.
     */
    public void vibrate(int duration, int strength) {
        if (!CGame.ready)
            return;
        if (!CGame.active)
            return;
        CGame.display.vibrate(1000);
    }

    /**
     * Centres the object horizontally in cellX and clears frame, so bounds are recomputed on the
     * next draw and the object is not culled until then; cellX 3 with cellW 16 gives posX 56 and
     * fixedX 7168.
     */
    private void resetPosition() {
        frame = -1;
        posX = (short) (cellX * cellW + (cellW >> 1));
        fixedX = posX << 7;
    }

    /**
     * Creates an object running from script offset scriptPos at the given depth. The scan keeps
     * the last free slot below objCount; if there is none, it appends while objCount is below 49
     * and otherwise spawns nothing. The spawner's objIndex is left at the new slot, or -1 when
     * nothing spawned, so its registers 128 and up address the child at once.
     */
    public void spawnObject(int scriptPos, short depth) {
        objIndex = -1;
        for (int i = 0; i < objCount; i++)
            if (objects[i] == null)
                objIndex = (short) i;

        if (objIndex == -1) {
            if (objCount >= 49)
                return;
            objIndex = (short) objCount;
            objOrder[objIndex] = objIndex;
            objCount++;
        }
        objects[objIndex] = new ScriptObject((short) scriptPos, objIndex);
        // posX -1 marks a fresh spawn, which updateObjects runs without culling.
        objects[objIndex].posX = -1;
        // The child tests overlap against its spawner unless extended instruction 76 changes that.
        objects[objIndex].parentIndex = objId;
        objects[objIndex].depth = depth;
        addToList(objIndex);
    }

    /**
     * Adds index to objOrder unless it is already there, reusing the first entry whose object slot
     * is null before appending.
     */
    public void addToList(int index) {
        for (int i = 0; i < listCount; i++)
            if (objOrder[i] == index)
                return;
        for (int i = 0; i < listCount; i++) {
            short id = objOrder[i];
            // The id >= 0 test keeps -9999 entries from being reused.
            if (id >= 0 && objects[id] == null) {
                objOrder[i] = (short) index;
                return;
            }
        }
        objOrder[listCount++] = (short) index;
    }

    /**
     * Places the object at a pixel offset from an anchor. Bits 0-1 of flags pick the horizontal
     * anchor (0 left, 1 centre, 2 or 3 right edge) and bits 2-3 the vertical one, on the view for
     * world objects and on the screen for relative ones. With flags 5, relative 0, viewWidth 160,
     * viewX 40, offsetX 0 and xOffset 0, posX becomes 120.
     */
    private void moveBy(int xOffset, int yOffset, int flags) {
        switch (flags & 3) {
            case 1:
                if (relative == 0)
                    xOffset += viewWidth >> 1;
                else
                    xOffset += screenWidth >> 1;
                break;
            case 2:
            case 3:
                if (relative == 0)
                    xOffset += viewWidth;
                else
                    xOffset += screenWidth;
                break;
        }
        switch (flags & 12) {
            case 4:
                if (relative == 0)
                    yOffset += viewHeight >> 1;
                else
                    yOffset += screenHeight >> 1;
                break;
            case 8:
            case 12:
                if (relative == 0)
                    yOffset += viewHeight;
                else
                    yOffset += screenHeight;
                break;
        }
        if (relative == 0) {
            xOffset += viewX;
            yOffset += viewY;
        }
        // The offset is subtracted because isVisible adds it back for relative objects.
        int nx = xOffset - offsetX;
        int ny = yOffset - offsetY;
        posX = (short) nx;
        posY = (short) ny;
        fixedX = posX << 7;
        fixedY = posY << 7;
        // The cell is only updated when the cell size is positive.
        if (cellW > 0 && cellH > 0) {
            cellX = (short) (posX / cellW);
            cellY = (short) (posY / cellH);
        }
    }

    /**
     * Draws one step of an animation from five operands: first frame id, number of frame groups,
     * frames per group, calls per group, and a layer mask. Each call draws the frames of the
     * current group whose mask bit is set and leaves the bounds as their union; with no bit set
     * the bounds become all zero.
     */
    public void drawAnimation() {
        short minX = 0;
        short maxX = 0;
        short minY = 0;
        short maxY = 0;
        short animId = (short) readByte();
        short animLen = (short) readByte();
        short animStep = (short) readByte();
        int first = 0;
        int animSpeed = readByte();
        // The tick count restarts when it runs out or the animation changes; a new animation also
        // restarts at group 0.
        if (animId != lastAnim || animTicks <= 0) {
            animTicks = (byte) animSpeed;
            if (animId != lastAnim)
                animFrame = 0;
        }
        int layerMask = readByte();
        lastAnim = animId;
        // frameId is taken before advancing, so a new group shows on the next call. With id 10, 4
        // groups of 2 and speed 3, frames 10 and 11 are drawn for three calls, then 12 and 13,
        // wrapping after group 3.
        short frameId = (short) (animFrame + animId);
        animTicks--;
        if (animTicks == 0)
            animFrame += animStep;
        if (animFrame >= animLen * animStep)
            animFrame = 0;
        // One pass per frame of the group; mask bit i decides whether frame frameId + i is drawn.
        for (int i = 0; i < animStep; i++) {
            if ((layerMask & 1) == 1) {
                setFrame(frameId);
                queueDraw();
                if (first == 0) {
                    minX = left;
                    maxX = right;
                    minY = top;
                    maxY = bottom;
                    first = 1;
                } else {
                    if (minX > left) minX = left;
                    if (maxX < right) maxX = right;
                    if (minY > top) minY = top;
                    if (maxY < bottom) maxY = bottom;
                }
            }
            frameId += 1;
            layerMask >>>= 1;
        }
        left = minX;
        right = maxX;
        top = minY;
        bottom = maxY;
    }

    /**
     * Runs this object's script from scriptPos until an instruction yields or ends it. Returns
     * false to keep the object for the next frame (instructions 1, 2, 19 and extended 2) and true
     * to free its slot (instruction 0, 21 with no pending return, extended 5, or any exception).
     */
    public boolean runScript(int slot) {
        try {
            // Local copies of the cell size for tile and cell arithmetic; extended instruction 19
            // refreshes them when it changes the grid.
            short mulX = cellW;
            short mulY = cellH;
            int condFlag = 0;
            int b = 0;
            int b2 = 0;
            while (true) {
                // low 5 bits select the instruction, bit 5 marks register operands,
                // the top two bits select an optional condition prefix
                opcode = scriptData[scriptPos++];
                instruction = (short) (opcode & 0x1F);
                registerOperand = (opcode & 0x20) != 0;
                // Prefix 128 runs the instruction only when condition is nonzero, 192 only when it
                // is zero, and 64 compares condition with a value read first.
                opcode &= 0xC0;
                if (opcode != 0) {
                    if (opcode == 128) {
                        if (condition == 0) {
                            // A skipped instruction advances by skipSizes[instruction], its operand
                            // size of the basic form, so every table entry must match the bytes
                            // that instruction reads or the stream desyncs.
                            scriptPos += skipSizes[instruction];
                            continue;
                        }
                    } else if (opcode == 192) {
                        if (condition != 0) {
                            scriptPos += skipSizes[instruction];
                            continue;
                        }
                    } else if (opcode == 64) {
                        // Bit 15 makes the low 14 bits a register index, otherwise they are a
                        // signed 14-bit value; bit 14 inverts the test. 0x0005 runs only when
                        // condition is 5, 0x4005 only when it is not, and 0x3FFF stands for -1.
                        short arg = readShort();
                        condFlag = arg & 0x4000;
                        short test;
                        if ((arg & 0x8000) != 0)
                            test = (short) resolveValue(arg & 0x3FFF);
                        else
                            test = (short) ((short) (arg << 2) >> 2);
                        if ((condFlag == 0 && condition != test) || (condFlag != 0 && condition == test)) {
                            scriptPos += skipSizes[instruction];
                            continue;
                        }
                    }
                }
                switch (instruction) {
                    // Ends the object.
                    case 0:
                        System.gc();
                        System.gc();
                        return true;
                    // Shows a frame and yields until the next frame.
                    case 1:
                        setFrame((short) readByte());
                        queueDraw();
                        return false;
                    // Yields without drawing.
                    case 2:
                        return false;
                    // Draws a frame and continues.
                    case 3:
                        setFrame((short) readByte());
                        queueDraw();
                        break;
                    // Increment: the operand byte is always a register index, whatever bit 5 says;
                    // the new value also goes to condition, so a register holding 3 becomes 4 and
                    // condition becomes 4.
                    case 4:
                        b = scriptData[scriptPos++];
                        condition = resolveValue(b) + 1;
                        storeValue(b, condition);
                        break;
                    // Places the object at the centre of cell (cellX, cellY): cell 2, 1 with
                    // 16-pixel cells gives posY 24, and resetPosition gives posX 40.
                    case 5:
                        cellX = (short) readWord();
                        cellY = (short) readWord();
                        posY = (short) (cellY * mulY + (mulY >> 1));
                        fixedY = posY << 7;
                        resetPosition();
                        break;
                    case 6:
                        move(readByte(), readByte());
                        break;
                    // Tile probe. The shifts are script units turned into pixels; mode picks the
                    // point: 0 box centre, 1 bottom-left, 2 bottom-right, 3 top centre, 4 bottom
                    // centre, 5 the position, anything else the position without shift. Mode 5
                    // never changes the frame.
                    case 7:
                        short shiftX = (short) (scaleX(readByte()) >> 7);
                        short shiftY = (short) (scaleY(readByte()) >> 7);
                        int frameIdx = readByte();
                        int mode = readByte();
                        if (frameIdx != -1 && mode != 5)
                            setFrame((short) frameIdx);
                        short checkX;
                        short checkY;
                        switch (mode) {
                            case 0:
                                checkX = (short) ((left + right >> 1) + shiftX);
                                checkY = (short) ((top + bottom >> 1) + shiftY);
                                break;
                            case 1:
                                checkX = (short) (shiftX + left);
                                checkY = (short) (shiftY + bottom);
                                break;
                            case 2:
                                checkX = (short) (shiftX + right);
                                checkY = (short) (shiftY + bottom);
                                break;
                            case 3:
                                checkX = (short) ((left + right >> 1) + shiftX);
                                checkY = (short) (shiftY + top);
                                break;
                            case 4:
                                checkX = (short) ((left + right >> 1) + shiftX);
                                checkY = (short) (shiftY + bottom);
                                break;
                            case 5:
                                checkX = (short) (shiftX + posX);
                                checkY = (short) (shiftY + posY);
                                break;
                            default:
                                checkX = posX;
                                checkY = posY;
                                break;
                        }
                        // Relative objects are converted to world coordinates before reading the
                        // map.
                        if (relative != 0) {
                            checkX += viewX + offsetX;
                            checkY += viewY + offsetY;
                        }
                        // Row-major tile index: point (40, 20) with 16-pixel cells and mapWidth
                        // 100 is tile 2 + 1 * 100 = 102; an index outside the map gives condition
                        // 64.
                        int tileCoord = (short) (checkX / mulX) + ((short) (checkY / mulY) * mapWidth);
                        if (tileCoord < mapSize && tileCoord >= 0)
                            condition = tileMap[tileCoord];
                        else
                            condition = 64;
                        break;
                    // Jumps to an absolute script offset.
                    case 10:
                        jumpPos = readShort();
                        scriptPos = jumpPos;
                        break;
                    // Stores the offset of the next instruction as the loop point for instruction
                    // 14.
                    case 13:
                        labelPos = scriptPos;
                        break;
                    case 14:
                        scriptPos = labelPos;
                        break;
                    case 15:
                        // Key-state call: jumps to jumpPos with returnPos set when keyStates[b] is
                        // 1, or when it is 0 if b is negative; b = -3 tests keyStates[3] for 0.
                        b = readByte();
                        jumpPos = readShort();
                        int falseVal = 1;
                        if (b < 0) {
                            falseVal = 0;
                            b = -b;
                        }
                        if (GameScreen.keyStates[b] == falseVal) {
                            returnPos = scriptPos;
                            scriptPos = jumpPos;
                        }
                        break;
                    // Key-press call: a positive key jumps when pressed and consumes the press; a
                    // negative key jumps while not pressed and leaves the state alone.
                    case 16:
                        b = readByte();
                        jumpPos = readShort();
                        if (b < 0) {
                            if (GameScreen.keyPressed[-b] == 0) {
                                returnPos = scriptPos;
                                scriptPos = jumpPos;
                            }
                        } else if (GameScreen.keyPressed[b] != 0) {
                            returnPos = scriptPos;
                            scriptPos = jumpPos;
                            GameScreen.keyPressed[b] = 0;
                        }
                        break;
                    // Key-time call: a positive key jumps when its time is nonzero and clears it;
                    // a negative key jumps when its time is 0 or later than frameCount.
                    case 17:
                        b = readByte();
                        jumpPos = readShort();
                        if (b < 0) {
                            if (GameScreen.keyTimes[-b] == 0 || GameScreen.keyTimes[-b] > GameScreen.frameCount) {
                                returnPos = scriptPos;
                                scriptPos = jumpPos;
                            }
                        } else if (GameScreen.keyTimes[b] != 0) {
                            returnPos = scriptPos;
                            scriptPos = jumpPos;
                            GameScreen.keyTimes[b] = 0;
                        }
                        break;
                    // Draws an animation step and yields.
                    case 19:
                        drawAnimation();
                        return false;
                    // One-level call; a second call before returning overwrites returnPos.
                    case 20:
                        jumpPos = readShort();
                        returnPos = scriptPos;
                        scriptPos = jumpPos;
                        break;
                    // Returns from a call; with none pending the object ends.
                    case 21:
                        if (returnPos == -1)
                            return true;
                        scriptPos = returnPos;
                        returnPos = -1;
                        break;
                    // Sets condition to a literal, or to a register value in register mode.
                    case 22:
                        condition = readByte();
                        break;
                    // Decrement, the counterpart of instruction 4.
                    case 23:
                        b = scriptData[scriptPos++];
                        condition = resolveValue(b) - 1;
                        storeValue(b, condition);
                        break;
                    // The first byte is the destination register index, the second the value.
                    case 24:
                        storeValue(scriptData[scriptPos++], readByte());
                        break;
                    // Add and subtract; the result also goes to condition.
                    case 25:
                        b = scriptData[scriptPos++];
                        condition = resolveValue(b) + readByte();
                        storeValue(b, condition);
                        break;
                    case 26:
                        b = scriptData[scriptPos++];
                        condition = resolveValue(b) - readByte();
                        storeValue(b, condition);
                        break;
                    // Compares a register with a value; condition becomes 1 or 0.
                    case 27:
                        if (resolveValue(scriptData[scriptPos++]) < readByte())
                            condition = 1;
                        else
                            condition = 0;
                        break;
                    case 28:
                        if (resolveValue(scriptData[scriptPos++]) > readByte())
                            condition = 1;
                        else
                            condition = 0;
                        break;
                    case 29:
                        if (resolveValue(scriptData[scriptPos++]) == readByte())
                            condition = 1;
                        else
                            condition = 0;
                        break;
                    // Stores a 16-bit value into a register.
                    case 30:
                        storeValue(scriptData[scriptPos++], readWord());
                        break;
                    case 31:
                        // extended instruction set, selected by the next byte
                        instruction = (short) (scriptData[scriptPos++] & 0xff);
                        switch (instruction) {
                            case 0:
                                // Reads its operand even when sound is off, so the stream stays in
                                // step; the player is created on first use.
                                int soundId = readByte();
                                if (!CGame.soundEnabled)
                                    break;
                                if (CGame.soundPlayer == null)
                                    CGame.soundPlayer = new SoundPlayer();
                                CGame.soundPlayer.play(soundId);
                                break;
                            case 1:
                                spawnObject(readWord(), (short) 0);
                                break;
                            // Loads another level and yields; loadLevel replaces the object table
                            // this object ran in.
                            case 2:
                                loadLevel(readByte(), objId);
                                return false;
                            // New main tile image and tileset names take effect at the next
                            // loadLevel; sceneChanged marks the scene as changed.
                            case 3:
                                mainSet = readString();
                                sceneChanged = true;
                                break;
                            case 4:
                                setName = readString();
                                sceneChanged = true;
                                break;
                            // Disables key input and ends the object.
                            case 5:
                                CGame.keysEnabled = false;
                                return true;
                            // Spawns at depth val * 1000 and sets sortLimit to 1000, which
                            // updateObjects turns into a full sort this frame; val 2 places the
                            // new object after every object whose depth plus posY is below 2000.
                            case 6:
                                int val = readByte();
                                spawnObject(readWord(), (short) (val * 1000));
                                sortLimit = 1000;
                                break;
                            // Sprite sheet for the next loadLevel.
                            case 8:
                                objSetName = readString();
                                break;
                            // Stores the position in script units; see unscaleX.
                            case 11:
                                storeValue(scriptData[scriptPos++], unscaleX(fixedX));
                                break;
                            case 12:
                                storeValue(scriptData[scriptPos++], unscaleY(fixedY));
                                break;
                            // Mode 1 makes extended instruction 82 move the camera straight to its
                            // target.
                            case 13:
                                cameraMode = scriptData[scriptPos++];
                                break;
                            // Reads the script byte at addr plus an offset into a register,
                            // sign-extended; extended instruction 16 writes one back, so scripts
                            // keep tables inside scriptData.
                            case 15:
                                b = scriptData[scriptPos++];
                                short addr = readShort();
                                b2 = readByte();
                                storeValue(b, scriptData[addr + b2]);
                                break;
                            case 16:
                                b = scriptData[scriptPos++];
                                short addr2 = readShort();
                                b2 = readByte();
                                scriptData[addr2 + b2] = (byte) resolveValue(b);
                                break;
                            case 17:
                                storeValue(scriptData[scriptPos++], condition);
                                break;
                            // Takes the raw byte, never a register value.
                            case 18:
                                extent = scriptData[scriptPos++];
                                break;
                            // Chooses the coordinate grid; nonzero modes also set extent -1 so the
                            // object is never culled. Modes 1, 2 and 3 split the screen into 8, 16
                            // or 15 cells each way and centre the leftover pixels: a
                            // 176-pixel-wide screen in mode 3 gives cellW 11 and offsetX (176 -
                            // 165) / 2 = 5. Modes 4 to 6 use tile-sized cells centred
                            // horizontally, at different heights.
                            case 19:
                                relative = (byte) readByte();
                                if (relative != 0)
                                    extent = -1;
                                switch (relative) {
                                    case 0:
                                        this.cellW = (short) tileWidth;
                                        this.cellH = (short) tileHeight;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        this.cellW = (short) (screenWidth >> 3);
                                        this.cellH = (short) (screenHeight >> 3);
                                        offsetX = (short) ((screenWidth - (this.cellW << 3)) >> 1);
                                        offsetY = (short) ((screenHeight - (this.cellH << 3)) >> 1);
                                        break;
                                    case 2:
                                        this.cellW = (short) (screenWidth >> 4);
                                        this.cellH = (short) (screenHeight >> 4);
                                        offsetX = (short) ((screenWidth - (this.cellW << 4)) >> 1);
                                        offsetY = (short) ((screenHeight - (this.cellH << 4)) >> 1);
                                        break;
                                    case 3:
                                        this.cellW = (short) (screenWidth / 15);
                                        this.cellH = (short) (screenHeight / 15);
                                        offsetX = (short) ((screenWidth - (this.cellW * 15)) >> 1);
                                        offsetY = (short) ((screenHeight - (this.cellH * 15)) >> 1);
                                        break;
                                    case 4:
                                        this.cellW = (short) tileWidth;
                                        this.cellH = (short) tileHeight;
                                        offsetX = (short) ((screenWidth - tileWidth) >> 1);
                                        offsetY = (short) ((-tileHeight) >> 1);
                                        break;
                                    case 5:
                                        this.cellW = (short) tileWidth;
                                        this.cellH = (short) tileHeight;
                                        offsetX = (short) ((screenWidth - tileWidth) >> 1);
                                        offsetY = (short) ((screenHeight - tileHeight) >> 1);
                                        break;
                                    case 6:
                                        this.cellW = (short) tileWidth;
                                        this.cellH = (short) tileHeight;
                                        offsetX = (short) ((screenWidth - tileWidth) >> 1);
                                        offsetY = (short) (screenHeight - (tileHeight >> 1));
                                        break;
                                }
                                // Refreshes the local copies so later probes in this run use the
                                // new grid.
                                mulX = this.cellW;
                                mulY = this.cellH;
                                break;
                            // Text slots in the script are numbered from 2, hence the subtraction;
                            // queueText takes the bounds from the slot's measured size.
                            case 20:
                                int textId = readByte() - 2;
                                queueText(readByte(), readByte(), textId, -32768, -9999);
                                break;
                            case 21:
                                textId = readByte() - 2;
                                int charCount = readByte();
                                queueText(readByte(), readByte(), textId, charCount, -9999);
                                break;
                            // handleY is built from two operands as low | (high << 4).
                            case 22:
                                int textIdx = readByte();
                                int handleX = textIdx >> 16;
                                int handleY = readByte() | (readByte() << 4);
                                queueText(readByte(), readByte(), textIdx, handleX, handleY);
                                break;
                            // Random value from 0 to n - 1 for operand n, so n 6 gives 0 to 5; n
                            // must not be 0.
                            case 23:
                                storeValue(scriptData[scriptPos++], (random.nextInt() & 0x7FFFFFFF) % readByte());
                                break;
                            // Stores a colour that extended instruction 182 applies as background.
                            case 28:
                                pendingRed = (short) (readByte() & 0xff);
                                pendingGreen = (short) (readByte() & 0xff);
                                pendingBlue = (short) (readByte() & 0xff);
                                break;
                            // Rectangle from mode, width and height in script units, and the two
                            // alignments.
                            case 29:
                                queueRect((short) readWord(), (short) (scaleX(readWord()) >> 7), (short) (scaleY(readWord()) >> 7), (short) readWord(), (short) readWord());
                                break;
                            // Reads the target index; extended instruction 33 sets it from a
                            // register.
                            case 32:
                                storeValue(scriptData[scriptPos++], objIndex);
                                break;
                            case 33:
                                objIndex = (short) resolveValue(scriptData[scriptPos++]);
                                break;
                            case 34:
                                String msg = readString();
                                System.err.println(msg);
                                break;
                            case 35:
                                GameScreen.clearKeys();
                                break;
                            case 37:
                                int code = readByte();
                                System.err.println(new StringBuffer().append("ObjID: ").append(objId).append("   Break ").append(code).toString());
                                break;
                            case 38:
                                saveRecords();
                                break;
                            case 39:
                                loadRecords();
                                break;
                            // Reads persistent slot n from bytes 2n and 2n + 1 with a signed high
                            // byte; slot 3 uses bytes 6 and 7.
                            case 40:
                                b = scriptData[scriptPos++];
                                addr = (short) (readByte() * 2);
                                storeValue(b, ((persistBytes[addr] & 0xff) + (persistBytes[addr + 1] << 8)));
                                break;
                            // Writes the low then the high byte of a register into persistent slot
                            // n.
                            case 41:
                                b = resolveValue(scriptData[scriptPos++]);
                                addr = (short) (readByte() * 2);
                                persistBytes[addr++] = (byte) b;
                                persistBytes[addr] = (byte) (b >> 8);
                                break;
                            case 42:
                                b = scriptData[scriptPos++];
                                storeValue(b, resolveValue(b) * readByte());
                                break;
                            // A zero divisor leaves the register unchanged.
                            case 43:
                                b = scriptData[scriptPos++];
                                int divisor = readByte();
                                if (divisor == 0)
                                    break;
                                storeValue(b, resolveValue(b) / divisor);
                                break;
                            // Turning sound off also stops the sounds playing.
                            case 45:
                                if (readByte() == 0) {
                                    if (CGame.soundPlayer != null)
                                        CGame.soundPlayer.stopAll();
                                    CGame.soundEnabled = false;
                                    break;
                                }
                                CGame.soundEnabled = true;
                                break;
                            // CGame.active gates vibrate.
                            case 46:
                                if (readByte() == 0) {
                                    CGame.active = false;
                                    break;
                                }
                                CGame.active = true;
                                break;
                            case 47:
                                vibrate(readByte(), readWord());
                                break;
                            case 48:
                                condition = 0;
                                if (CGame.ready)
                                    condition = 1;
                                break;
                            case 53:
                                sceneParam = readByte();
                                break;
                            // recordBase uses the same numbering from 2 as the text instructions.
                            case 54:
                                recordBase = readByte() - 2;
                                recordCount = readByte();
                                break;
                            // Reads character b2 of a text slot as 0 to 255, or 0 when b2 is
                            // outside the text.
                            case 56:
                                b = scriptData[scriptPos++];
                                int strId = readByte() - 2;
                                b2 = readByte();
                                if (TextRenderer.length(strId) > b2 && b2 >= 0)
                                    storeValue(b, TextRenderer.chars[TextRenderer.offsets[strId] + b2] & 255);
                                else
                                    storeValue(b, 0);
                                break;
                            // Writes or deletes one character of a text slot; a negative position
                            // does nothing.
                            case 57:
                                byte newChar = (byte) readByte();
                                strId = readByte() - 2;
                                int pos = readByte();
                                if (pos < 0)
                                    break;
                                int stStart = TextRenderer.offsets[strId];
                                int stEnd = TextRenderer.offsets[strId + 1];
                                int stLen = TextRenderer.length(strId);
                                // Writing past the end pads with spaces, appends the character and
                                // a '|' cursor, then a terminator, each only where the slot has
                                // room.
                                if (stLen <= pos) {
                                    if (newChar == 0 || stStart + pos >= stEnd)
                                        break;
                                    // For text "ab", position 4 and character 'x', the slot
                                    // becomes "ab  x|" followed by a terminator, room permitting.
                                    while (stLen < pos)
                                        TextRenderer.chars[stStart + stLen++] = 32;
                                    TextRenderer.chars[stStart + stLen++] = newChar;
                                    if (stStart + stLen < stEnd)
                                        TextRenderer.chars[stStart + stLen++] = 124;
                                    if (stStart + stLen < stEnd)
                                        TextRenderer.chars[stStart + stLen] = 0;
                                } else if (newChar != 0) {
                                    TextRenderer.chars[stStart + pos] = newChar;
                                } else {
                                    // A zero character deletes the one at pos by shifting the rest
                                    // left.
                                    for (pos += stStart; pos < stEnd - 1; pos++)
                                        TextRenderer.chars[pos] = TextRenderer.chars[pos + 1];
                                    TextRenderer.chars[pos] = 0;
                                }
                                // Remeasures the slot so queueText bounds match the edited text.
                                TextRenderer.measure(strId);
                                break;
                            case 63:
                                writeName = readString();
                                if (writeName.equals("*"))
                                    maskEnabled = false;
                                else
                                    maskEnabled = true;
                                break;
                            case 64:
                                readName = readString();
                                if (readName.equals("*")) {
                                    overlayImage = null;
                                    overlayEnabled = false;
                                } else {
                                    sceneChanged = true;
                                    overlayEnabled = true;
                                }
                                break;
                            // Puts the camera on tile (x, y) with no motion: with 16-pixel tiles
                            // and viewCenterX 80, tile 10 gives cameraX 160 << 7 and viewX 160 -
                            // 80 = 80. It also marks the camera ready and asks for a map redraw.
                            case 65:
                                int tileX = readByte();
                                int tileY = readByte();
                                cameraTargetX = tileX * tileWidth << 7;
                                cameraTargetY = tileY * tileHeight << 7;
                                updateCamera();
                                cameraX = cameraTargetX;
                                cameraY = cameraTargetY;
                                cameraVelX = 0;
                                cameraVelY = 0;
                                viewX = cameraX - viewCenterXFixed >> 7;
                                viewY = cameraY - viewCenterYFixed >> 7;
                                cameraReady = true;
                                needsRedraw = true;
                                break;
                            // Tests overlap with the parent's bounds, edges included, after an
                            // optional frame change; on a hit condition is 1 and objIndex is the
                            // parent, so registers 128 and up address the parent's locals.
                            case 68:
                                int frameOverride = readByte();
                                if (frameOverride != -1)
                                    setFrame((short) frameOverride);
                                condition = 0;
                                objIndex = -1;
                                if (objects[parentIndex] != null
                                        && !objects[parentIndex].removed
                                        && objects[parentIndex].left <= right && objects[parentIndex].right >= left
                                        && objects[parentIndex].top <= bottom && objects[parentIndex].bottom >= top) {
                                    condition = 1;
                                    objIndex = parentIndex;
                                }
                                break;
                            // Bitwise and, or, and-not and xor with the result also in condition;
                            // the shifts change only the register.
                            case 72:
                                b = scriptData[scriptPos++];
                                condition = resolveValue(b) & readByte();
                                storeValue(b, condition);
                                break;
                            case 73:
                                b = scriptData[scriptPos++];
                                condition = resolveValue(b) | readByte();
                                storeValue(b, condition);
                                break;
                            case 74:
                                b = scriptData[scriptPos++];
                                storeValue(b, resolveValue(b) << readByte());
                                break;
                            // Sets the object that extended instruction 68 tests against.
                            case 76:
                                parentIndex = (short) resolveValue(scriptData[scriptPos++]);
                                break;
                            case 77:
                                b = scriptData[scriptPos++];
                                condition = resolveValue(b) & ~readByte();
                                storeValue(b, condition);
                                break;
                            case 78:
                                overrideSet = readString();
                                break;
                            // Adds an unsigned byte to sortLimit for this frame.
                            case 79:
                                sortLimit += readByte() & 0xFF;
                                break;
                            case 81:
                                condition = visible;
                                break;
                            // Aims the camera 32 pixels above the object. In mode 1 the camera
                            // moves straight to the target, and when the jump exceeds the scroll
                            // range or the scene changed, the view origin is recomputed and a
                            // redraw requested. Other modes leave the camera to updateCamera.
                            case 82:
                                cameraTargetX = posX << 7;
                                cameraTargetY = posY - 32 << 7;
                                updateCamera();
                                if (cameraMode == 1)
                                    if (Math.abs(cameraX - cameraTargetX) <= scrollRangeX << 7 && Math.abs(cameraY - cameraTargetY) <= scrollRangeY << 7 && !sceneChanged) {
                                        cameraX = cameraTargetX;
                                        cameraY = cameraTargetY;
                                    } else {
                                        cameraX = cameraTargetX;
                                        cameraY = cameraTargetY;
                                        viewX = cameraX - viewCenterXFixed >> 7;
                                        viewY = cameraY - viewCenterYFixed >> 7;
                                        needsRedraw = true;
                                        sceneChanged = true;
                                    }
                                cameraReady = true;
                                break;
                            case 83:
                                b = scriptData[scriptPos++];
                                storeValue(b, Math.abs(resolveValue(b)));
                                break;
                            // Clears a text slot to the cursor '|' with zero width.
                            case 86:
                                strId = readByte() - 2;
                                stStart = TextRenderer.offsets[strId];
                                TextRenderer.chars[stStart] = 124;
                                stStart++;
                                if (stStart < TextRenderer.offsets[strId + 1])
                                    TextRenderer.chars[stStart] = 0;
                                TextRenderer.widths[strId] = 0;
                                break;
                            // Copies text from src to dest up to src's terminator or slot end,
                            // then copies the measured size.
                            case 87:
                                int dest = readByte() - 2;
                                int src = readByte() - 2;
                                stEnd = TextRenderer.offsets[src + 1];
                                stLen = TextRenderer.offsets[dest];
                                for (stStart = TextRenderer.offsets[src]; stStart < stEnd && TextRenderer.chars[stStart] != 0; stStart++) {
                                    TextRenderer.chars[stLen] = TextRenderer.chars[stStart];
                                    stLen++;
                                }
                                if (stLen < TextRenderer.offsets[dest + 1])
                                    TextRenderer.chars[stLen] = 0;
                                TextRenderer.widths[dest] = TextRenderer.widths[src];
                                TextRenderer.heights[dest] = TextRenderer.heights[src];
                                break;
                            // Text width in script units: width 24 with cellW 16 gives (24 * 128 /
                            // 2) / 16 = 96 units, one and a half cells.
                            case 88:
                                b = scriptData[scriptPos++];
                                strId = readByte() - 2;
                                storeValue(b, unscaleX(TextRenderer.widths[strId] << 7));
                                break;
                            // Sets the position from script units; frame -1 makes the next draw
                            // recompute the bounds.
                            case 89:
                                frame = -1;
                                fixedX = scaleX(readWord());
                                fixedY = scaleY(readWord());
                                posX = (short) (fixedX >> 7);
                                posY = (short) (fixedY >> 7);
                                cellX = (short) (posX / mulX);
                                cellY = (short) (posY / mulY);
                                break;
                            case 90:
                                dataName = readString();
                                break;
                            // The last key goes to condition and to a register.
                            case 91:
                                condition = GameScreen.lastKey;
                                storeValue(scriptData[scriptPos++], condition);
                                break;
                            // Map width and height in tiles go to two registers.
                            case 93:
                                b = scriptData[scriptPos++];
                                b2 = scriptData[scriptPos++];
                                storeValue(b, mapWidth);
                                storeValue(b2, mapHeight);
                                break;
                            // Calls moveBy with the flags read as unsigned.
                            case 104:
                                int xo = readByte();
                                int yo = readByte();
                                int flags = readByte() & 0xff;
                                moveBy(xo, yo, flags);
                                break;
                            case 129:
                                TextRenderer.style = (byte) readByte();
                                break;
                            // Consumes one operand byte with no other effect, as do 172, 186 and
                            // 188.
                            case 130:
                                int spritesheet = scriptData[scriptPos++] & 0xff;
                                break;
                            // Text width and height in script units into two registers.
                            case 133:
                                strId = readByte() - 2;
                                b = scriptData[scriptPos++];
                                b2 = scriptData[scriptPos++];
                                storeValue(b, unscaleX(TextRenderer.widths[strId] << 7));
                                storeValue(b2, unscaleY(TextRenderer.heights[strId] << 7));
                                break;
                            // Like instruction 19, but does not yield.
                            case 135:
                                drawAnimation();
                                break;
                            case 172:
                                spritesheet = scriptData[scriptPos++] & 0xff;
                                break;
                            // Arithmetic right shift of a register.
                            case 177:
                                b = scriptData[scriptPos++];
                                storeValue(b, resolveValue(b) >> readByte());
                                break;
                            // Sets margins directly in script units, recomputes the view with its
                            // origin clamped at 0, then rebuilds and redraws the map.
                            case 180:
                                marginLeft = (short) (scaleX(readByte()) >> 7);
                                marginTop = (short) (scaleY(readByte()) >> 7);
                                marginRight = (short) (scaleX(readByte()) >> 7);
                                marginBottom = (short) (scaleY(readByte()) >> 7);
                                setupView();
                                viewX = cameraX - viewCenterXFixed >> 7;
                                viewY = cameraY - viewCenterYFixed >> 7;
                                if (viewX < 0)
                                    viewX = 0;
                                if (viewY < 0)
                                    viewY = 0;
                                Renderer.rebuild();
                                Renderer.redraw();
                                break;
                            // Applies the colour stored by extended instruction 28 as background.
                            case 182:
                                bgRed = pendingRed;
                                bgGreen = pendingGreen;
                                bgBlue = pendingBlue;
                                bgColorChanged = true;
                                break;
                            case 186:
                                spritesheet = scriptData[scriptPos++] & 0xff;
                                break;
                            case 188:
                                spritesheet = scriptData[scriptPos++] & 0xff;
                                break;
                            case 193:
                                b = scriptData[scriptPos++];
                                condition = resolveValue(b) ^ readByte();
                                storeValue(b, condition);
                                break;
                            // Sets the message text and clears store.shown.
                            case 229:
                                message = readString();
                                store.shown = false;
                                break;
                            // Extended instructions without a case read no operands and execution
                            // goes on.
                            default:
                        }
                    // Basic instructions without a case, and 31 after its own switch, read nothing
                    // more here and execution goes on with the next byte.
                    default:
                }
            }
        } catch (Exception x) {
            CGame.keysEnabled = false;
            return true;
        }
    }
}
