package fensaro.game;

import javax.microedition.lcdui.Graphics;

/**
 * Sorted, bucketed array of {@link Sprite}s that can be rendered.
 *
 * BUCKET_COUNT is the number of buckets in each axis.
 */
public class Scene {
  /**
   * Static, so setCamera on any Scene moves every Scene.
   */
  public static int cameraX, cameraY;
  public static int screenHeight;
  public static int screenWidth;

  protected int[] clipState = new int[6];

  protected int capacity;
  protected int size;
  protected Sprite[] items;

  // Bucket width/height
  protected static int cellWidth, cellHeight;
  // Read position in each bucket while painting
  protected int[] bucketCursors;
  // Sprites of each bucket, sorted by depth
  protected Sprite[][] buckets;

  public Scene(int capacity) {
    this.capacity = capacity;
    items = new Sprite[this.capacity];
  }
  
  public int getSize() { return size; }

  public boolean contains(Sprite sprite) {
    boolean encountered = false;
    for (int i = 0; !encountered && i < size; ++i) {
      encountered = (items[i] == sprite);
    }
    return encountered;
  }

  public Sprite get(int i) { return items[i]; }

  /** Add sprite to end of Scene. */
  public void add(Sprite sprite) {
    insert(sprite, size);
  }

  /** Insert sprite before index given. */
  public void insert(Sprite s, int indexBefore) {
    // Duplicates are ignored. The linear contains makes each add O(size).
    if (contains(s)) return;
    // indexBefore must be in 0..size, and size below capacity, for items[size] to exist.
    for (int i = size; i > indexBefore; --i) {
      items[i] = items[i - 1];
    }
    items[indexBefore] = s;
    ++size;
  }

  /**
   * Sort sprites into ascending order according to depth,
   * using an exchange sort.
   */
  public void sortByDepth() {
    // depth is the key here and in paint. Order among equal depths is not kept: [a2,
    // b2, c1] becomes [c1, b2, a2].
    for (int i = 0; i < size; ++i) {
      for (int j = i + 1; j < size; ++j) {
        if (items[j].depth < items[i].depth) {
          Sprite tmp = items[i];
          items[i] = items[j];
          items[j] = tmp;
        }
      }
    }
  }

  /** Clear all sprite references. Does not destroy Sprites. */
  public void clear() {
    // Nulls every slot up to capacity, not just up to size.
    for (int i = 0; i < capacity; ++i) {
      items[i] = null;
    }
    size = 0;
  }

  public void setCamera(int x, int y) {
    Scene.cameraX = x;
    Scene.cameraY = y;
  }

  /**
   * Render scene to the given Graphics object.
   * Translates origin by -cameraX,-cameraY.
   */
  public void paint(Graphics g) {
    GameUtil.saveClip(g, this.clipState);

    // Translate to camera position
    g.translate(-cameraX, -cameraY);

    int x = g.getClipX();
    int y = g.getClipY();
    int w = GameUtil.getClipWidth(g);
    int h = GameUtil.getClipHeight(g);

    // Restrict to entire clip
    GameUtil.setClipRect(g, x, y, w, h);

    // Scene viewport
    final int minRow = Math.max(Scene.cameraY / Scene.cellHeight, 0);
    // Visible rows, clamped; the +1 makes the bound exclusive. cameraY 40, h 100, cellHeight 32
    // gives rows 1..4 (maxRow 5).
    final int maxRow = Math.min((Scene.cameraY + h) / Scene.cellHeight + 1, BUCKET_COUNT);
    final int minCol = Math.max(Scene.cameraX / Scene.cellWidth, 0);
    final int maxCol = Math.min((Scene.cameraX + w) / Scene.cellWidth + 1, BUCKET_COUNT);

    // Move cursors to start of buckets
    for (int i = this.bucketCursors.length - 1; i >= 0; --i) {
      // Buckets are built once, so the cursors restart on every paint.
      this.bucketCursors[i] = 0;
    }
    
    boolean drawing = true;
    // Each pass draws the smallest depth from lastDepth on. A sprite in several buckets is stored
    // in each, and copies below lastDepth, or of the sprite drawn last, are stepped past as drawn.
    int lastDepth = -1;
    Sprite lastDrawn = null;
    int index = 0;
    // Iterate over all buckets' frontmost sprite, choose smallest, draw it, in order
    while (drawing) {
      int thisDepth = Integer.MAX_VALUE;
      int sorti = -1;
      int sortj = -1;
      // Get the buckets' frontmost sprite covered by viewport, skipping sprites already drawn
      for (int j = minRow; j < maxRow; ++j) {
        for (int i = minCol; i < maxCol; ++i) {
          final int bucketIndex = i + j * BUCKET_COUNT;
          int cursor = this.bucketCursors[bucketIndex];
          final Sprite[] bucket = this.buckets[bucketIndex];
          if (bucket == null || cursor >= bucket.length) continue;
          int depth = bucket[cursor].depth;
          if (depth < lastDepth || bucket[cursor] == lastDrawn) {
            ++this.bucketCursors[bucketIndex];
            ++cursor;
            if (cursor >= bucket.length) continue;
            depth = bucket[cursor].depth;
          }
          // On equal depths the bucket scanned last is taken.
          if (depth <= thisDepth) {
            sorti = bucketIndex;
            sortj = cursor;
            thisDepth = depth;
          }
        }
      }
      // Nothing left
      if (sorti == -1) {
        drawing = false;
        continue;
      }

      // Draw any un-bucketed sprites with depth less than the sorted frontmost one from the buckets of the viewport
      for (; index < size && items[index].depth < thisDepth; ++index) {
        items[index].render(g);
      }
      buckets[sorti][sortj].render(g);
      lastDepth = thisDepth;
      lastDrawn = buckets[sorti][sortj];
    }

    // Draw any remaining un-bucketed sprites
    for (; index < size; ++index) {
      items[index].render(g);
    }

    // Restore translation
    g.translate(+cameraX, +cameraY);
    GameUtil.restoreClip(g, this.clipState);
  }

  private static final int BUCKET_COUNT = 16;
  
  /**
   * Sort the scene's sprites into depth-sorted buckets of the given size, then clear the scene.
   * @param width  bucket width
   * @param height bucket height
   * @see #paint(Graphics)
   */
  public void buildBuckets(int width, int height) {
    Scene.cellWidth = width;
    Scene.cellHeight = height;

    bucketCursors = new int[BUCKET_COUNT * BUCKET_COUNT];
    buckets = new Sprite[BUCKET_COUNT * BUCKET_COUNT][];
    for (int i = 0; i < size; ++i) {
      Sprite sprite = items[i];
      // Bit n is set on bucketMask if sprite occupies column n, bit 17 + n for row n
      sprite.bucketMask = 0;

      // Mask bits 0..16 hold columns and 17..31 hold rows. Columns past 16 or rows past 14 overlap
      // other bits. Example: cellWidth 32, x 40, width 30 sets column bits 1 and 2.
      int x0 = sprite.x / Scene.cellWidth;
      int y0 = sprite.y / Scene.cellHeight;
      int x1 = (sprite.x + sprite.width) / Scene.cellWidth;
      int y1 = (sprite.y + sprite.height) / Scene.cellHeight;

      for (int x = x0; x <= x1 ; ++x) { sprite.bucketMask |= 1 << (0 + x); }
      for (int y = y0; y <= y1 ; ++y) { sprite.bucketMask |= 1 << (17 + y); }
    }

    final int y0 = 17;
    for (int dx = 0; dx < BUCKET_COUNT; ++dx) {
      for (int dy = 0; dy < BUCKET_COUNT; ++dy) {
        // Calculate size for this bucket
        int bucketSize = 0;
        for (int i = 0; i < size; ++i) {
          if (items[i] == null) continue;
          // Test both masks to see if this sprite lies in this bucket
          if ((items[i].bucketMask & 1 << dx) != 0 &&
              (items[i].bucketMask & 1 << (y0 + dy)) != 0) {
            ++bucketSize;
          }
        }
        
        // Empty buckets stay null, and paint skips them.
        if (bucketSize > 0) {
          int bucketIndex = dx + dy * BUCKET_COUNT;
          Sprite[] bucket = new Sprite[bucketSize];
          buckets[bucketIndex] = bucket;
          int bucketc = 0;
          for (int i = 0; i < size; ++i) {
            if (items[i] == null) continue;
            if ((items[i].bucketMask & 1 << dx) != 0 &&
                (items[i].bucketMask & 1 << (y0 + dy)) != 0) {
              Sprite sprite = items[i];
              int bucketi = bucketc;
              // Insertion by depth; equal depths keep item order.
              while (bucketi > 0 && sprite.depth < bucket[bucketi - 1].depth) {
                bucket[bucketi] = bucket[bucketi - 1];
                --bucketi;
              }
              bucket[bucketi] = sprite;
              ++bucketc;
            }
          }
        }
      }
    }

    // From here on, paint draws these sprites from the buckets. Later adds are drawn unbucketed.
    clear(); // lose all references (but don't destroy sprites)
  }

}
