import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The engine state that ScriptObject extends: screen and view, the tile map of the level, the
 * camera, the level's images and the colours. Every member is static.
 */
public class GameEngine {

    /**
     * Read from the canvas in GameScreen.run before the scripts start; setupView derives the view
     * from these minus the margins.
     */
    public static int screenWidth, screenHeight;
    public static int viewX, viewY, viewWidth, viewHeight;
    public static int viewCenterX, viewCenterY, viewCenterXFixed, viewCenterYFixed;
    public static short marginLeft, marginTop, marginRight, marginBottom;
    public static int pendingMarginLeft, pendingMarginTop, pendingMarginRight, pendingMarginBottom;
    public static boolean marginsPending;
    // the view's top-left on screen, added to sprites drawn relative to the view
    public static int offsetX, offsetY;

    // objects take the tile size as their cell size, so it is never 0
    public static int tileWidth = 16, tileHeight = 16;
    public static int mapWidth, mapHeight, mapSize, worldWidth, worldHeight;
    public static byte[] tileMap;     // cell values, read by op 7
    public static byte[] mapData;     // tile numbers of the level map
    public static byte[] overlayData; // tile numbers of the overlay layer
    public static boolean noTileset;
    public static int tileColumns, tileCount, layerColumns, overlayColumns;
    public static int scrollRangeX, scrollRangeY, visibleColumns, visibleRows;
    public static int bufferColumns, bufferRows, bufferWidth, bufferHeight;
    public static int halfViewWidthFixed, halfViewHeightFixed, maxCameraX, maxCameraY;

    // camera position and target in 1/128 pixel
    public static int cameraX, cameraY, cameraTargetX, cameraTargetY, cameraVelX, cameraVelY;
    public static int cameraMode, sceneParam;
    public static boolean cameraReady, sceneChanged, drawPending;

    public static Image tileImage, layerImage, overlayImage;
    private static Image loadedImage, keptImage;
    public static boolean overlayEnabled, maskEnabled;

    public static short pendingRed, pendingGreen, pendingBlue;
    public static int bgRed, bgGreen, bgBlue;
    public static boolean bgColorChanged;

    /**
     * Loads the PNG resource of that name as the current image; null when it is missing.
     */
    public static void loadImage(String name) {
        try {
            // Any failure, such as a missing resource or an undecodable file, leaves the current
            // image null.
            loadedImage = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            loadedImage = null;
        }
    }

    /**
     * Holds the current image for mergeImage to place under the next loaded one.
     */
    public static void keepImage() {
        keptImage = loadedImage;
    }

    /**
     * The current image becomes itself over the kept one: where it is transparent the kept image
     * shows through.
     */
    public static void mergeImage() {
        // With either image absent nothing merges, and the kept image stays kept.
        if (keptImage == null || loadedImage == null)
            return;
        int w = loadedImage.getWidth();
        int h = loadedImage.getHeight();
        int[] over = new int[w * h];
        // Only the area both images share is read from the kept image, so pixels beyond it stay 0,
        // which is fully transparent.
        int[] under = new int[w * h];
        loadedImage.getRGB(over, 0, w, 0, 0, w, h);
        keptImage.getRGB(under, 0, w, 0, 0, Math.min(w, keptImage.getWidth()), Math.min(h, keptImage.getHeight()));
        for (int i = 0; i < over.length; i++)
            if ((over[i] >>> 24) == 0)
                over[i] = under[i];
        // Alpha is processed, so pixels transparent in both images stay transparent.
        loadedImage = Image.createRGBImage(over, w, h, true);
        // A kept image serves one merge only.
        keptImage = null;
    }

    /**
     * Puts the current image in slot 0 tileImage, 1 layerImage or 2 overlayImage; the hashes are
     * the names it was made from, which loadLevel's lastIds already compare.
     */
    public static void cacheImage(int slot, int hashA, int hashB) {
        // Any slot other than 0 and 1 goes to overlayImage.
        if (slot == 0)
            tileImage = loadedImage;
        else if (slot == 1)
            layerImage = loadedImage;
        else
            overlayImage = loadedImage;
    }

    /**
     * Reads the map resource "/name.map" from byte x on: tile width and height (bytes), map width
     * and height (16-bit little-endian), the tile numbers, then for layer 0 the cell values.
     * Layer 0 is the level map, layer 1 the overlay, which keeps only its tile numbers.
     */
    public static boolean loadTileset(String name, int layer, int x) {
        InputStream stream = GameEngine.class.getResourceAsStream("/" + name + ".map");
        if (stream == null)
            return false;
        try {
            DataInputStream in = new DataInputStream(stream);
            in.skip(x);
            int w = in.read();
            int h = in.read();
            // For example, bytes 0x40, 0x01 give 0x0140 = 320 columns.
            int columns = in.read() | in.read() << 8;
            int rows = in.read() | in.read() << 8;
            byte[] tiles = new byte[columns * rows];
            in.readFully(tiles);
            // The overlay is indexed by the level map's cell numbers, so it keeps the map's width,
            // tile size and sizes.
            if (layer == 1) {
                overlayData = tiles;
            } else {
                tileWidth = w;
                tileHeight = h;
                mapWidth = columns;
                mapHeight = rows;
                mapData = tiles;
                // The cell values follow the tile numbers and are as many.
                tileMap = new byte[columns * rows];
                in.readFully(tileMap);
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Derives the world and view figures from the map and tile size; a level without a tileset
     * gets an empty map of cell values.
     */
    public static void setupMap() {
        // Must run after the map and tile sizes are loaded, since every derived figure uses them.
        mapSize = mapWidth * mapHeight;
        worldWidth = mapWidth * tileWidth;
        worldHeight = mapHeight * tileHeight;
        if (noTileset)
            tileMap = new byte[mapSize];
        setupView();
    }

    /**
     * Derives the view figures from the margins and the tile size.
     */
    public static void setupView() {
        // Must be rerun whenever the margins or tile size change.
        viewWidth = screenWidth - marginLeft - marginRight;
        viewHeight = screenHeight - marginTop - marginBottom;
        offsetX = marginLeft;
        offsetY = marginTop;
        // A view not a whole number of tiles needs an extra tile so
        // partial tiles at both edges are covered.
        if (viewWidth % tileWidth == 0)
            scrollRangeX = viewWidth;
        else
            scrollRangeX = viewWidth + tileWidth;
        if (viewHeight % tileHeight == 0)
            scrollRangeY = viewHeight;
        else
            scrollRangeY = viewHeight + tileHeight;
        // Half the view in 1/128 pixel: shifting by 6 is halving then
        // shifting by 7.
        halfViewWidthFixed = viewWidth << 6;
        // For example, a 320-pixel world and a 160-pixel view give 40960 - 10240 = 30720, a centre
        // at pixel 240.
        maxCameraX = (worldWidth << 7) - halfViewWidthFixed;
        halfViewHeightFixed = viewHeight << 6;
        maxCameraY = (worldHeight << 7) - halfViewHeightFixed;
        // For example, with 16-pixel tiles a 160-pixel view gives 10 columns and a 170-pixel view
        // 186 / 16 = 11.
        visibleColumns = scrollRangeX / tileWidth;
        visibleRows = scrollRangeY / tileHeight;
        // One more than visible, so a view starting partway into a tile is still covered.
        bufferColumns = visibleColumns + 1;
        bufferRows = visibleRows + 1;
        bufferWidth = bufferColumns * tileWidth;
        bufferHeight = bufferRows * tileHeight;
        // For example, a 160-pixel view has its centre at 80, which is 10240 in 1/128 pixel.
        viewCenterX = viewWidth >> 1;
        viewCenterY = viewHeight >> 1;
        viewCenterXFixed = viewCenterX << 7;
        viewCenterYFixed = viewCenterY << 7;
    }

    /**
     * Keeps the camera target where the view stays inside the world; a world smaller than the
     * view keeps the view at its top-left.
     */
    public static void updateCamera() {
        if (cameraTargetX > maxCameraX)
            cameraTargetX = maxCameraX;
        // The lower bound is applied last so that it wins when the world is smaller than the view.
        if (cameraTargetX < halfViewWidthFixed)
            cameraTargetX = halfViewWidthFixed;
        if (cameraTargetY > maxCameraY)
            cameraTargetY = maxCameraY;
        if (cameraTargetY < halfViewHeightFixed)
            cameraTargetY = halfViewHeightFixed;
    }

    /**
     * The per-frame camera step: mode 1 follows the target at once, the others ease a quarter of
     * the way each frame; the view follows the camera and the map is redrawn when it moved a tile,
     * the scene changed or the background colour did.
     */
    public static void moveCamera() {
        // The camera does not move until cameraReady is set.
        if (!cameraReady)
            return;
        if (cameraMode == 1) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        } else {
            // The step is a quarter of the remaining distance, for example 400 gives 100. A
            // positive remainder under 4 gives 0 and snaps to the target; a negative one always
            // gives at least -1.
            cameraVelX = (cameraTargetX - cameraX) >> 2;
            cameraVelY = (cameraTargetY - cameraY) >> 2;
            cameraX = cameraVelX == 0 ? cameraTargetX : cameraX + cameraVelX;
            cameraY = cameraVelY == 0 ? cameraTargetY : cameraY + cameraVelY;
        }
        // Subtraction binds tighter than the shift, so this is (cameraX - centre) / 128, the
        // view's top-left pixel.
        viewX = cameraX - viewCenterXFixed >> 7;
        viewY = cameraY - viewCenterYFixed >> 7;
        // Redraws only when the top-left tile changes; movement within a tile is handled by the
        // offset in Renderer.paint.
        if (!noTileset && (Renderer.tileCache == null || sceneChanged || bgColorChanged
                || viewX / tileWidth != Renderer.tileCache[0] || viewY / tileHeight != Renderer.tileCache[1]))
            Renderer.redraw();
    }
}
