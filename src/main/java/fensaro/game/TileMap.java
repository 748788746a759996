package fensaro.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of index-mapped tiles.
 * Can span multiple tile sheet Images.
 * @see #setTileImages
 * @see #setTile
 * @see #getTile
 */
public class TileMap extends Sprite {
  protected int columns;
  protected int rows;

  protected Image[] tiles;
  protected int imageWidth, imageHeight;
  // Set at setTileImages call-time:
  protected int tileWidth, tileHeight;
  protected int tilesPerImage;

  protected byte[] tileIds;

  /**
   * Construct blank tilemap with given tile images and size.
   * Columns/rows give total tilemap width/height in tile units.
   */
  public TileMap(int columns, int rows, Image[] images, int tileWidth, int tileHeight) {
    // Pixel size is the whole grid: 20 columns of 8-pixel tiles give a width of 160.
    super(columns * tileWidth, rows * tileHeight);
    this.columns = columns;
    this.rows = rows;
    setTileImages(images, tileWidth, tileHeight);
    // One byte per cell in row-major order. All zero means every cell is blank, because render
    // skips ids of 0 and below.
    tileIds = new byte[this.columns * this.rows];
  }
  
  /** Get the tile ID at given x,y position. */
  public byte getTile(int x, int y) {
    // Wrap coordinates, also for negative values
    x = GameUtil.floorMod(x, columns);
    y = GameUtil.floorMod(y, rows);
    // Cell (3,2) in a 20-column map is tileIds[3 + 2 * 20] = tileIds[43].
    return tileIds[x + y * columns];
  }

  /** Set the tile ID at given x,y position. */
  public void setTile(int x, int y, byte tile) {
    // No wrapping here, unlike getTile. x must be in 0..columns-1 and y in 0..rows-1, or the write
    // lands in another cell or goes out of bounds.
    tileIds[x + y * columns] = tile;
  }

  /**
   * Set tile sheet Images. Note the number of tiles per image changes with the Images.
   * @param tileWidth  width of tile in pixels
   * @param tileHeight height of tile in pixels
   */
  public void setTileImages(Image[] img, int tileWidth, int tileHeight) {
    // Only the first sheet is measured, so every sheet must share its size. img needs at least one
    // element.
    int imageWidth = img[0].getWidth();
    int imageHeight = img[0].getHeight();
    tiles = img;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    // Partial tiles at the right and bottom edges are dropped. A 100x64 sheet of 16x16 tiles holds
    // 6 * 4 = 24.
    tilesPerImage = (imageWidth / this.tileWidth) * (imageHeight / this.tileHeight);
  }

  protected static int[] clipState = new int[4];

  /**
   * Render tiles onto given Graphics.
   * The assigned tile images are assumed to be arranged in the
   * following format:
   * <pre>
   * 0 1 2
   * 3 4 5
   * 6 7 8
   * </pre>
   */
  public void render(Graphics g) {
    if (!this.visible) return;
    
    // Clip and modify clip for tiles
    int xClip = g.getClipX();
    int yClip = g.getClipY();
    int wClip = GameUtil.getClipWidth(g);
    int hClip = GameUtil.getClipHeight(g);
    
    // Save clip during tile drawing
    GameUtil.getClip(g, clipState);
    
    // Work out the number of tiles in the viewport
    int tilesHorizontal = wClip / this.tileWidth + (wClip % this.tileWidth == 0 ? 1 : 2);
    // One extra tile covers a viewport that starts mid-tile, and a second covers a size that is
    // not a multiple. 100 px of 16 px tiles gives 6 + 2 = 8.
    int tilesVertical = hClip / this.tileHeight + (hClip % this.tileHeight == 0 ? 1 : 2);
    
    // Work out the first viewport tile to draw
    int yTile0 = GameUtil.floorDiv(yClip, this.tileHeight);
    int yTile1 = yTile0 + tilesVertical;
    
    // Iterate over all tiles within the viewport
    int xTile0 = GameUtil.floorDiv(xClip, this.tileWidth);
    int xTile1 = xTile0 + tilesHorizontal;
    int tilesPerRow = this.imageWidth / this.tileWidth;
    for (int xTile = xTile0; xTile < xTile1; ++xTile) {
      for (int yTile = yTile0; yTile < yTile1; ++yTile) {
        // Get the tile ID at the given tile coords
        int tile = getTile(xTile, yTile);
        // Id 0 marks an empty cell. Byte ids above 127 read negative and are skipped too. Id n
        // draws sheet tile n - 1.
        if (tile <= 0) continue;
        --tile;

        // With 16 px tiles on a 100 px wide sheet, six to a row, tile 7 sits at x = 7 % 6 * 16 = 16
        // and y = 7 / 6 * 16 = 16.
        int xTileSource = (tile % tilesPerImage) % tilesPerRow * this.tileWidth;
        int yTileSource = (tile % tilesPerImage) / tilesPerRow * this.tileHeight;

        int x = xTile * this.tileWidth;
        int y = yTile * this.tileHeight;

        // Skip if tile outside viewport
        if (x >= xClip + wClip || y >= yClip + hClip) continue;

        // Clip to this cell and then to the caller's clip. The sheet is drawn shifted, so only the
        // one tile shows.
        GameUtil.setClipRect(g, x, y, this.tileWidth, this.tileHeight);
        GameUtil.intersectClip(g, xClip, yClip, wClip, hClip);
        // tile / tilesPerImage picks the sheet. With 24 tiles per sheet, tile 30 is on sheet 1.
        g.drawImage(this.tiles[tile / this.tilesPerImage], x - xTileSource, y - yTileSource, Graphics.TOP | Graphics.LEFT);
      }
    }
    
    // Restore clip after tile drawing
    GameUtil.applyClip(g, clipState);
  }

}
