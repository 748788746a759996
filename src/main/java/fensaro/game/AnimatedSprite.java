package fensaro.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite drawn from frames cut out of one or more Images, either as
 * uniform cells or as cells described by data in the game heap.
 * Uniform sprite sheets are read row by row (see
 * {@link TileMap#render(Graphics)} for layout).
 */
public class AnimatedSprite extends Sprite {
  protected static int[] clipState = new int[4];

  /** Pairs of [end time, frame] for the timed animation */
  private int[] frameDurations;
  /**
   * init sets 1. Bit 2 loops the timed animation, and bit 0x80 lets render advance it.
   */
  private int flags;
  private int elapsed;
  private int durationIndex;

  protected Image[] frames;
  protected int[] frameBounds;
  protected int totalFrames;
  protected int currentFrame;
  protected int dataOffset;

  /**
   * Cut uniform frames from an Image sheet.
   * @param width  width of cell in pixels
   * @param height height of cell in pixels
   */
  public AnimatedSprite(Image sheet, int width, int height) {
    super(width, height);
    // dataOffset -1 selects uniform cells cut by width and height.
    init(new Image[] { sheet }, -1, false);
  }

  /**
   * Cut uniform frames from an array of Images.
   * @param width  width of cell in pixels
   * @param height height of cell in pixels
   */
  public AnimatedSprite(Image[] sheets, int width, int height) {
    super(width, height);
    init(sheets, -1, false);
  }

  // Heap data at offset:
  // 0 width
  // 1 height
  // 2 cell count
  // 3 frame count
  // 5 cells, 7 bytes each: [image index, source x, source y, width, height, x shift, y shift]
  // then frames, 2 bytes each: [cell, flags]; flag 0x04 mirrors horizontally
  public AnimatedSprite(Image[] sheets, int offset) {
    // Heap bytes are signed, so a width or height above 127 reads negative.
    super(GameCanvas.getHeap(0)[offset], GameCanvas.getHeap(0)[offset + 1]);
    init(sheets, offset, false);
  }

  private void init(Image[] frames, int dataOffset, boolean exportSetup) {
    this.dataOffset = dataOffset;
    if (frames != null && !exportSetup) setFrames(frames);
    flags = 1;
  }

  public int centerX() { return x + width / 2; }
  public int centerY() { return y + height / 2; }

  public int getCurrentFrame() { return currentFrame; }

  public void setCurrentFrame(int frame) { this.currentFrame = frame; }

  public void setFrameDurations(int[] frames, int flags) {
    this.flags = flags;
    this.frameDurations = frames;
    this.elapsed = 0;
    this.durationIndex = 0;
  }
  
  public void reset() {
    this.elapsed = 0;
    this.durationIndex = 0;
  }
  
  public void advance(int delta) {
    // Pairs hold cumulative end times. {100,0,200,1} shows frame 0 until elapsed reaches 100, then
    // frame 1. The check runs before delta is added, so the switch lags one call.
    int t0 = this.frameDurations[this.durationIndex];
    if (this.elapsed >= t0) {
      // The last pair stops here, or restarts when flag 2 is set.
      if (this.frameDurations.length - this.durationIndex == 2) {
        // Flag 2 restarts the animation at the end
        if ((this.flags & 2) != 0) {
          reset();
        }
        return;
      }
      this.durationIndex += 2;
    }
    this.elapsed += delta;
  }

  /** The frames must be in horizontal order from left to right, top to bottom */
  public void setFrames(Image[] frames) {
    int sheetCount = frames.length;
    // Per sheet: [sheet width, cumulative frame end], or -1 as the end when frames come from the
    // heap.
    this.frameBounds = new int[2 * sheetCount];

    this.totalFrames = 0;
    for (int sheetIndex = 0; sheetIndex < sheetCount; ++ sheetIndex) {
      Image sheet = frames[sheetIndex];
      int sheetWidth = sheet.getWidth();
      int sheetHeight = sheet.getHeight();
      if (this.dataOffset == -1) {
        int framesPerRow = sheetWidth / this.width;
        int framesPerColumn = sheetHeight / this.height;
        // A 64x32 sheet of 16x16 cells adds 4 * 2 = 8, and a second such sheet gets the bound 16.
        this.totalFrames += framesPerRow * framesPerColumn;
        this.frameBounds[2 * sheetIndex + 1] = this.totalFrames;
      }
      else {
        this.frameBounds[2 * sheetIndex + 1] = -1;
      }

      this.frameBounds[2 * sheetIndex + 0] = sheetWidth;
    }

    if (this.dataOffset != -1) {
      this.totalFrames = GameCanvas.getHeap(0)[this.dataOffset + 3];
    }
    this.frames = frames;
  }

  /**
   * Render sprite frame to the given Graphics object.
   * Hide and show the sprite by setting this.visible to false and true.
   * */
  public final void render(Graphics g) {
    if (!this.visible) return;

    int xClip = g.getClipX();
    int yClip = g.getClipY();
    int wClip = GameUtil.getClipWidth(g);
    int hClip = GameUtil.getClipHeight(g);
    // Skips sprites wholly outside the clip. An edge exactly at the clip start still counts as
    // inside.
    if (this.x + this.width < xClip || this.y + this.height < yClip
        || this.x >= xClip + wClip || this.y >= yClip + hClip) {
      return;
    }

    if (this.frames != null) {
      // Take the frame from the timed animation and advance it (if enabled)
      if (this.frameDurations != null) {
        // The frame is read before advancing, so an advance shows on the next render.
        this.currentFrame = this.frameDurations[this.durationIndex + 1];
        if ((this.flags & 0x80) != 0) {
          advance(GameCanvas.frameDelta);
        }
      }

      int frame = this.currentFrame;

      int cellFrame;
      int imageIndex;
      // Transform passed to DirectGraphics when mirrored
      int alignmentMode = 0;

      if (this.dataOffset != -1) {
        byte[] heap = GameCanvas.getHeap(0);

        byte cellTotal = heap[this.dataOffset + 2];
        // The frame table follows 7 bytes per cell. At offset 0 with 3 cells, frame 2's entry is
        // at 5 + 21 + 4 = 30.
        int indexBase = this.dataOffset + 5 + 7 * cellTotal + 2 * frame;
        cellFrame = heap[indexBase];
        imageIndex = heap[this.dataOffset + 5 + 7 * cellFrame];
        if ((heap[indexBase + 1] & 0x04) != 0) { alignmentMode |= DirectGraphics.FLIP_HORIZONTAL; }
      }
      else { // uniform frames
        imageIndex = 0;
        int lastFrame = 0;
        // Walks cumulative bounds: with bounds 8 and 16, frame 10 is sheet 1, cell 2. frame must
        // stay below totalFrames.
        while (frame >= this.frameBounds[2 * imageIndex + 1]) {
          lastFrame = this.frameBounds[2 * imageIndex + 1];
          ++imageIndex;
        }
        cellFrame = frame - lastFrame;
      }

      // Saved before each frame narrows the clip, and restored at the end.
      GameUtil.getClip(g, clipState);
      int frameWidth = this.frameBounds[2 * imageIndex];
      if (this.dataOffset != -1) {
        byte[] heap = GameCanvas.getHeap(0);
        int p = this.dataOffset + 5 + 7 * cellFrame;
        // Masked so cell fields read 0..255.
        int offsetX = 0xFF & heap[p + 1];
        int offsetY = 0xFF & heap[p + 2];
        int cellWidth = 0xFF & heap[p + 3];
        int cellHeight = 0xFF & heap[p + 4];
        int trimX = 0xFF & heap[p + 5];
        int trimY = 0xFF & heap[p + 6];

        if (alignmentMode != 0) {
          // Source x of the cell within the mirrored image, and its shift within the sprite
          int xSource = frameWidth - offsetX - cellWidth;
          int xShift = this.width - cellWidth - trimX;
          // The clip is set with the origin moved to the clip corner
          g.translate(xClip, yClip);
          GameUtil.setClipRect(g, this.x + xShift - xClip, this.y + trimY - yClip, cellWidth, cellHeight);
          GameUtil.intersectClip(g, 0, 0, wClip, hClip);
          g.translate(-xClip, -yClip);
          DirectUtils.getDirectGraphics(g)
              .drawImage(this.frames[imageIndex], this.x - xSource + xShift, this.y - offsetY + trimY, Graphics.TOP|Graphics.LEFT, alignmentMode);
        }
        else {
          GameUtil.setClipRect(g, this.x + trimX, this.y + trimY, cellWidth, cellHeight);
          GameUtil.intersectClip(g, xClip, yClip, wClip, hClip);
          g.drawImage(this.frames[imageIndex], this.x - offsetX + trimX, this.y - offsetY + trimY, Graphics.TOP|Graphics.LEFT);
        }
      }
      else {
        // Cells run row by row. Width 16 on a 64 px sheet puts cell 5 at x = 80 % 64 = 16, y = 80
        // / 64 * 16 = 16.
        int x = cellFrame * this.width % frameWidth;
        int y = cellFrame * this.width / frameWidth * this.height;
        GameUtil.setClipRect(g, this.x, this.y, this.width, this.height);
        GameUtil.intersectClip(g, xClip, yClip, wClip, hClip);
        g.drawImage(this.frames[imageIndex], this.x - x, this.y - y, Graphics.TOP|Graphics.LEFT);
      }
    }
    
    GameUtil.applyClip(g, clipState);
  }

}
