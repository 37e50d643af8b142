import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the visible part of the tile map in an image and paints it inside the view, under the
 * sprites. A map cell's tile number n below tileCount is a tile of tileImage, a higher one tile
 * n - tileCount of layerImage; the overlay's tile numbers pick tiles of overlayImage. 255 is no
 * tile.
 */
public class Renderer extends GameEngine {

    public static Image backBuffer;
    public static Graphics mapCache;  // draws into backBuffer
    /**
     * moveCamera compares this with the view's tile to decide on a redraw.
     */
    public static int[] tileCache;    // map column and row of backBuffer's top-left tile

    /**
     * Makes the buffer for the current view size and draws it.
     */
    public static void rebuild() {
        // No buffer is made without a tileset or with an empty view, so paint and redraw then do
        // nothing.
        if (noTileset || bufferWidth <= 0 || bufferHeight <= 0)
            return;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        mapCache = backBuffer.getGraphics();
        redraw();
    }

    /**
     * Draws the tiles from the view's top-left tile on; the changed scene has then been drawn.
     */
    public static void redraw() {
        if (mapCache == null || mapData == null)
            return;
        int column = viewX / tileWidth;
        int row = viewY / tileHeight;
        // drawTile leaves the clip on its last cell, so the whole buffer is reopened first.
        mapCache.setClip(0, 0, bufferWidth, bufferHeight);
        mapCache.setColor(bgRed, bgGreen, bgBlue);
        mapCache.fillRect(0, 0, bufferWidth, bufferHeight);
        for (int y = 0; y < bufferRows; y++) {
            for (int x = 0; x < bufferColumns; x++) {
                int cellX = column + x;
                int cellY = row + y;
                // Cells outside the map keep the background colour.
                if (cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight)
                    continue;
                int cell = cellX + cellY * mapWidth;
                int tile = mapData[cell] & 0xFF;
                // For example, with tileCount 40, tile 45 is tile 5 of layerImage.
                if (tile < tileCount)
                    drawTile(tileImage, tileColumns, tile, x, y);
                else if (tile != 255)
                    drawTile(layerImage, layerColumns, tile - tileCount, x, y);
                // The overlay tile is drawn over the same cell's map tile; its 255 is skipped in
                // drawTile.
                if (overlayEnabled && overlayData != null && cell < overlayData.length)
                    drawTile(overlayImage, overlayColumns, overlayData[cell] & 0xFF, x, y);
            }
        }
        // Set after drawing, so moveCamera sees the tile the buffer now starts at.
        tileCache = new int[] {column, row};
        sceneChanged = false;
        bgColorChanged = false;
    }

    private static void drawTile(Image image, int columns, int tile, int x, int y) {
        if (image == null || columns <= 0 || tile == 255)
            return;
        x *= tileWidth;
        y *= tileHeight;
        mapCache.setClip(x, y, tileWidth, tileHeight);
        // For example, tile 13 with 10 columns is column 3, row 1, so the image is shifted 48 left
        // and 16 up to put it in the cell.
        mapCache.drawImage(image, x - tile % columns * tileWidth, y - tile / columns * tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the buffer inside the margins, shifted by the view's place within its first tile.
     */
    public static void paint(Graphics g) {
        if (noTileset || backBuffer == null || tileCache == null)
            return;
        g.setClip(marginLeft, marginTop, viewWidth, viewHeight);
        // For example, viewX 37 with tileCache[0] 2 and 16-pixel tiles shifts the buffer 5 pixels
        // left.
        g.drawImage(backBuffer, marginLeft - (viewX - tileCache[0] * tileWidth), marginTop - (viewY - tileCache[1] * tileHeight), Graphics.TOP | Graphics.LEFT);
    }
}
