/*
 * Loads one level from the /t.bin resource into the shared Scene and holds race state that other
 * screens read through static fields. loadLevel reads a header, segment triples and a point path,
 * spawns sprites from the segments, then hands generated (tag, x, y) triples to spawnSprites: from
 * the outline, route, line and track builders, or from the border and marker builders when level
 * is 15 or more. buildOutline sets startX and endX for buildLine, and the collecting spawn fills
 * markers for buildMarkers, so these calls must keep their order. Three DiceLane units get
 * proximity steering and depth keys, and four MIDI players are created, started and released on
 * demand.
 */
package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameUtil;
import fensaro.game.Scene;
import fensaro.game.Sprite;
import fensaro.game.TileMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Per-load geometry lives in instance fields, while race and sound state is static and shared by
 * all instances.
 */
public final class GameLevel {



  /**
   * Set on the first initUnits call and never cleared here, so later calls leave units,
   * finishOrder and standings as they are, whatever their arguments.
   */
  private static boolean initialized;

  public static long elapsed;
  public static Scene scene;
  /**
   * The 2 by 3 TileMap that loadLevel builds from image 18 and adds to the scene last.
   */
  public static TileMap animation;

  /**
   * One more than the mapRows header byte; buildBorder uses (rows - 1) * 64, so the border runs at
   * mapRows * 64 plus its margin.
   */
  public int rows;
  public int cols;
  /**
   * Static; the branches in loadLevel, spawnSprites and buildBorder compare this with 15, not the
   * levelIndex argument.
   */
  public static int level;

  public static boolean paused;
  public static boolean muted;

  /**
   * Flat x, y pairs, two shorts per point, read as 12-bit values. The outline, route and track
   * builders start at index 6, so the first three points are left out of the closed path they
   * walk.
   */
  public static short[] points;
  /**
   * One 2-bit value (0..3) per point; buildOutline multiplies it by 4, and spawnSprites reads it
   * as directions[cursor + 4] to pick a frame.
   */
  public static byte[] directions;
  /**
   * Allocated with one flag per point alongside directions; loadLevel leaves every entry false.
   */
  public static boolean[] visited;

  public static boolean selected;
  public static boolean timeBonusPending;
  public static boolean tripleNextLanding;
  public static boolean doublePending;
  public static boolean lastLandingTripled;

  /**
   * Set by a successful hitTest to the index of the matched hitbox triple, which also indexes
   * items and times.
   */
  public static int hitIndex;

  /**
   * Filled once per load by the collecting spawnSprites call with the scene sprites of kinds 5 to
   * 7, in the same order as hitboxes.
   */
  public AnimatedSprite[] items;

  /**
   * Reallocated to one zeroed entry per hitbox by each collecting spawn when level is 15 or more.
   */
  public long[] times;

  public static int itemCount;

  /**
   * Reset by loadLevel and advanced once per kind-8 sprite built while level is below 15, so
   * successive such sprites read successive direction entries from index 4 on.
   */
  public int cursor;


  public static boolean raceSeasonDone;

  public static boolean freestyleSeasonDone;
  public static boolean resumeAfterStinger;

  /**
   * Set by buildOutline from the first point of outline[1]; buildLine runs from here to endX,
   * endY, which come from outline[0].
   */
  public static int startX;
  public static int startY;

  public static int endX;
  public static int endY;

  /**
   * order[i] holds the current slot in units of the lane built at index i; rotateUnits reads and
   * rewrites it, so it must only change together with units.
   */
  private static int[] order = {0, 1, 2};

  public int rampFlags;
  public int rampIndex;



  /**
   * Looping MIDI player; it is non-null from playMusic until stopMusic, which lets playMusic build
   * a new one.
   */
  public static Player musicPlayer;
  /**
   * sfxPlayer and stingerPlayer are play-once players made by playEffect and released by
   * stopEffect, which one being chosen by its stinger flag.
   */
  public static Player sfxPlayer;
  public static Player stingerPlayer;
  /**
   * Second looping player; it is paused and resumed without being rebuilt and released only by
   * stopAmbient.
   */
  public static Player ambientPlayer;

  public static boolean soundReady;
  public static boolean singleRace;
  public static boolean optionFlag;
  /**
   * Must be true for playMusic, playAmbient, the resume methods, pauseAmbient, playSfx and
   * playStinger to act, and for playEffect to build a stinger; the stop methods release players
   * whatever its value.
   */
  public static boolean soundEnabled;

  /**
   * The initUnits parameter of the same name shadows this field, so initUnits does not read it.
   */
  static int difficulty = 5;

  /**
   * Sixteen directions, two signed bytes each (x then y); directionFor scans them at dir * 2 and
   * dir * 2 + 1 and returns the index that best matches a displacement.
   */
  public static final byte[] directionDeltas = new byte[] {
      1, 0, 4, -1, 2, -1, 4, -7,
      0, -1, -4, -7, -2, -1, -4, -1,
      -1, 0, -4, 1, -2, 1, -4, 7,
      0, 1, 4, 7, 2, 1, 4, 1};

  public static final byte[] pathData = new byte[] {
      -3, 11, -3, 14, 1, 18, 7, 23, 18, 23, 29, 22, 35, 20, 37, 18,
      37, 14, 36, 8, 35, 0, 28, -2, 17, -5, 9, -3, 0, 2, -3, 6,
      0, 11, 0, 11, 0, 11, 0, 11, 0, 11, 0, 11, 0, 11
  };

  public static final int[] angles = new int[] {
      GameUtil.fixedFromParts(1, 1, 0), 0, GameUtil.fixedFromParts(1, 0, 9701), GameUtil.fixedFromParts(-1, 0, 2425),
      GameUtil.fixedFromParts(1, 0, 8944), GameUtil.fixedFromParts(-1, 0, 4472), GameUtil.fixedFromParts(1, 0, 4961), GameUtil.fixedFromParts(-1, 0, 8682),
      0, GameUtil.fixedFromParts(-1, 1, 0), GameUtil.fixedFromParts(-1, 0, 4961), GameUtil.fixedFromParts(-1, 0, 8682),
      GameUtil.fixedFromParts(-1, 0, 8944), GameUtil.fixedFromParts(-1, 0, 4472), GameUtil.fixedFromParts(-1, 0, 9701), GameUtil.fixedFromParts(-1, 0, 2425),
      GameUtil.fixedFromParts(-1, 1, 0), 0, GameUtil.fixedFromParts(-1, 0, 9701), GameUtil.fixedFromParts(1, 0, 2425),
      GameUtil.fixedFromParts(-1, 0, 8944), GameUtil.fixedFromParts(1, 0, 4472), GameUtil.fixedFromParts(-1, 0, 4961), GameUtil.fixedFromParts(1, 0, 8682),
      0, GameUtil.fixedFromParts(1, 1, 0), GameUtil.fixedFromParts(1, 0, 4961), GameUtil.fixedFromParts(1, 0, 8682),
      GameUtil.fixedFromParts(1, 0, 8944), GameUtil.fixedFromParts(1, 0, 4472), GameUtil.fixedFromParts(1, 0, 9701), GameUtil.fixedFromParts(1, 0, 2425)
  };

  /**
   * Triples (kind 0 or 1, x, y) of sprite positions captured by the collecting spawn when level is
   * 15 or more; buildMarkers turns each into a short run of sprites.
   */
  public short[] markers;

  /**
   * Triples (kind - 5, x, y) for sprites of kinds 5 to 7; hitTest returns the first value of the
   * triple it matches.
   */
  public short[] hitboxes;

  public static DiceLane firstUnit;
  public static DiceLane secondUnit;
  public static DiceLane thirdUnit;

  /**
   * Current race order of the three lanes; rotateUnits reorders it, while firstUnit, secondUnit
   * and thirdUnit keep pointing at the lanes as first built.
   */
  public static DiceLane[] units;
  public static DiceLane[] finishOrder;
  public static DiceLane[] standings;

  /**
   * Builds lanes 0, 1 and 2, passing the first, second and third argument respectively as each
   * lane's second constructor argument. Only the first call in the class's lifetime does anything.
   */
  public static void initUnits(int difficulty, int maxActive, int hitDelay) {
    if (!initialized) {
      initialized = true;
      units = new DiceLane[3];
      units[0] = new DiceLane(0, difficulty);
      units[1] = new DiceLane(1, maxActive);
      units[2] = new DiceLane(2, hitDelay);
      finishOrder = new DiceLane[3];
      standings = new DiceLane[3];
      firstUnit = units[0];
      secondUnit = units[1];
      thirdUnit = units[2];
    }
  }



  /**
   * Replaces the static scene, points, directions and visited on each call, so references taken
   * from an earlier load go stale. Sprite and tile images are read from MainScreen.images.
   */
  public void loadLevel(int levelIndex, int variant) {
    scene = new Scene(300);
    this.cursor = 0;
    InputStream stream = this.getClass().getResourceAsStream("/t.bin");
    DataInputStream in = new DataInputStream(stream);
    Object pairBlob = null;
    if (stream != null) {
      try {
        // offset table: one entry per level, skip to the requested one
        short[] skipTable = new short[in.readByte()];
        for (int idx = 0; idx < skipTable.length; ++idx) {
          skipTable[idx] = in.readShort();
        }
        // skip counts from the current position, just past the table, so each offset is relative
        // to the table's end: with three entries the stream sits at byte 7 and moves
        // skipTable[levelIndex] bytes further.
        stream.skip((long) skipTable[levelIndex]);
      } catch (IOException ignored) {
      }
    }
    Object boundsBlob = null;
    byte[] boundsTag = new byte[4];
    if (stream != null) {
      try {
        stream.read(boundsTag);
      } catch (IOException ignored) {
      }
    }
    // Header bytes are mapColumns, mapRows, segment count and point count. They are signed, so
    // each must stay within 0..127. The 6-bit grid is read only to advance the stream.
    int mapColumns = boundsTag[0];
    int mapRows = boundsTag[1];
    GameUtil.readPackedBytes(stream, new byte[mapColumns * mapRows], mapColumns * mapRows, 6);
    rows = mapRows + 1;
    cols = mapColumns + 1;
    // Each segment is an 8-bit tag followed by two 12-bit coordinates; a header count of 2 gives 6
    // shorts laid out tag, x, y, tag, x, y.
    short[] segments = new short[boundsTag[2] * 3];
    byte[] tag = new byte[1];
    short[] pair = new short[2];
    for (int s = 0; s < boundsTag[2]; ++s) {
      // tag and pair are reused buffers; each pass overwrites them before copying into segments.
      GameUtil.readPackedBytes(stream, tag, 1, 8);
      GameUtil.readPackedShorts(stream, pair, 2, 12);
      segments[s * 3] = (short) tag[0];
      segments[s * 3 + 1] = pair[0];
      segments[s * 3 + 2] = pair[1];
    }
    // This collecting call must precede buildMarkers, which reads the markers it fills. Nulling
    // first lets a new level refill them, with its hitboxes and items.
    if (boundsTag[2] > 0) {
      this.markers = null;
      this.hitboxes = null;
      this.items = null;
      this.spawnSprites(scene, segments, mapColumns, mapRows, true, true);
    }
    Object bright = null;
    // The header gives the point count; two shorts per point are read, then one 2-bit direction
    // each, so a count of 10 reads 20 coordinate shorts and 10 directions.
    int pointCount = boundsTag[3] * 2;
    points = new short[pointCount];
    directions = new byte[pointCount / 2];
    visited = new boolean[pointCount / 2];
    if (boundsTag[3] > 0) {
      GameUtil.readPackedShorts(stream, points, pointCount, 12);
      GameUtil.readPackedBytes(stream, directions, pointCount / 2, 2);
      for (int k = 0; k < points.length; ++k) {
      }
    }
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
    // Tests the static level, not levelIndex. buildOutline must run first because it sets startX,
    // startY, endX and endY, which buildLine reads. Each builder returns tag, x, y triples passed
    // to a non-collecting spawnSprites, which only adds sprites.
    if (level < 15) {
      short[][] outline = this.buildOutline();
      short[] part0 = this.buildRoute(outline[0], true);
      this.spawnSprites(scene, part0, mapColumns, mapRows, false, false);
      short[] part1 = this.buildRoute(outline[1], false);
      this.spawnSprites(scene, part1, mapColumns, mapRows, false, false);
      short[] lineRoute = this.buildLine();
      this.spawnSprites(scene, lineRoute, mapColumns, mapRows, false, false);
      short[] trackRoute = this.buildTrack();
      this.spawnSprites(scene, trackRoute, mapColumns, mapRows, false, false);
    } else {
      short[] borderRoute = this.buildBorder();
      this.spawnSprites(scene, borderRoute, mapColumns, mapRows, false, false);
      // buildMarkers reads the markers filled by the collecting spawn above.
      short[] markerRouteA = this.buildMarkers(true);
      this.spawnSprites(scene, markerRouteA, mapColumns, mapRows, false, false);
      short[] markerRouteB = this.buildMarkers(false);
      this.spawnSprites(scene, markerRouteB, mapColumns, mapRows, false, false);
    }
    Image[] images = new Image[1];
    images[0] = MainScreen.images[18];
    // Tiles are numbered 1 to 6 row by row: at column 1, row 2 the value is 2 * 2 + 1 + 1 = 6.
    animation = new TileMap(2, 3, images, 64, 64);
    for (int y = 0; y < 3; ++y) {
      for (int x = 0; x < 2; ++x) {
        animation.setTile(x, y, (byte) (y * 2 + x + 1));
      }
    }
    Object noiseBias = null;
    // Buckets are built from the sprites added so far; the tile map is added only after this call.
    scene.buildBuckets(Scene.screenWidth, Scene.screenHeight);
    scene.add(animation);
  }

  /**
   * Returns the index 0..15 into directionDeltas that best matches (dx, dy). Input and table
   * entries are reduced to one integer scale, a negative quotient -|x / y| when x dominates and a
   * positive |y / x| otherwise, so the loop can compare them by simple difference.
   */
  public static int directionFor(int dx, int dy) {
    int signX = dx > 0 ? 1 : -1;
    int signY = dy > 0 ? 1 : -1;
    int bestDiff = 1000000;
    int bestIndex = 0;
    int ratio = 1000000;
    // Steep cases skip the table: dx = 12, dy = 2 gives ratio -6, below -5, so 0 is returned for
    // positive dx; dx = -2, dy = 12 gives ratio 6, above 5, so 12 is returned for positive dy.
    // When either component is 0 the ratio stays 1000000.
    if (dy != 0 && dx != 0) {
      if (Math.abs(dx) > Math.abs(dy)) {
        ratio = -Math.abs(dx / dy);
        if (ratio < -5) {
          return dx > 0 ? 0 : 8;
        }
      } else {
        ratio = Math.abs(dy / dx);
        if (ratio > 5) {
          return dy > 0 ? 12 : 4;
        }
      }
    }
    for (int dir = 0; dir < 16; ++dir) {
      byte deltaX = directionDeltas[dir * 2];
      byte deltaY = directionDeltas[dir * 2 + 1];
      // A zero component counts as negative, so dx = 0 only passes entries whose x delta is 0 or
      // below.
      if (signX != (deltaX > 0 ? 1 : -1) || signY != (deltaY > 0 ? 1 : -1)) {
        continue;
      }
      // An axis-aligned input returns the first sign-matching entry that is zero on the same axis,
      // before any ratio comparison.
      if (dy == 0 && deltaY == 0 || dx == 0 && deltaX == 0) {
        return dir;
      }
      if (deltaY == 0 || deltaX == 0) {
        continue;
      }
      int absX = Math.abs(deltaX);
      int absY = Math.abs(deltaY);
      // Integer division truncates, so several entries can share a candidate value; the first one
      // reached keeps the slot, since only a strictly smaller difference replaces it.
      int candidate = absX > absY ? -absX / absY : absY / absX;
      int diff = Math.abs(candidate - ratio);
      if (diff < bestDiff) {
        bestDiff = diff;
        bestIndex = dir;
      }
    }
    return bestIndex;
  }

  /**
   * Builds two offset copies of the closed point path, one on each side. Each point from index 6
   * is pushed along the miter of its incoming and outgoing edges, scaled so the band keeps its
   * width through turns; the first point gets half the offset. At a point flagged by the direction
   * test, one copy is placed back on the point itself.
   */
  private short[][] buildOutline() {
    int length = points.length;
    short[][] outline = new short[2][];
    outline[0] = new short[length];
    outline[1] = new short[length];
    int turnLeftMask = 0;
    int turnRightMask = 0;
    for (int idx = 6; idx < length; idx += 2) {
      // 192 / 8 = 24 for the first point and 192 / 4 = 48 for the rest, converted to fixed point.
      int scale = GameUtil.toFixed(192 / (idx == 6 ? 8 : 4));
      int cur = idx;
      // prev and next wrap within indices 6..length-1: with length 12, index 6 gets prev 10 and
      // next 8, and index 10 gets prev 8 and next 6, so the path is treated as a closed loop.
      int prev = (GameUtil.floorMod(idx - 8, length - 6) + 6) % length;
      int next = (GameUtil.floorMod(idx - 4, length - 6) + 6) % length;
      int dxPrev = points[cur] - points[prev];
      int dyPrev = points[cur + 1] - points[prev + 1];
      int dxNext = points[next] - points[cur];
      int dyNext = points[next + 1] - points[cur + 1];
      int fxPrev = GameUtil.toFixed(dxPrev);
      int fyPrev = GameUtil.toFixed(dyPrev);
      int lenPrev = GameUtil.toFixed(GameUtil.approxDistance(dxPrev, dyPrev));
      int nxPrev = GameUtil.fixedDiv(fxPrev, lenPrev);
      int nyPrev = GameUtil.fixedDiv(fyPrev, lenPrev);
      int fxNext = GameUtil.toFixed(dxNext);
      int fyNext = GameUtil.toFixed(dyNext);
      int lenNext = GameUtil.toFixed(GameUtil.approxDistance(dxNext, dyNext));
      int nxNext = GameUtil.fixedDiv(fxNext, lenNext);
      // Dividing scale by the cross product of the two unit edge vectors lengthens the offset as
      // the turn sharpens; at a right angle the cross product is ±1 and the offset equals ±scale.
      int offset = GameUtil.fixedDiv(scale, GameUtil.fixedMul(nxPrev, GameUtil.fixedDiv(fyNext, lenNext)) - GameUtil.fixedMul(nyPrev, nxNext));
      int offX1 = GameUtil.fixedMul(GameUtil.fixedDiv(fxPrev, lenPrev), offset);
      int offY1 = GameUtil.fixedMul(GameUtil.fixedDiv(fyPrev, lenPrev), offset);
      int offX2 = GameUtil.fixedMul(GameUtil.fixedDiv(fxNext, lenNext), offset);
      int offY2 = GameUtil.fixedMul(GameUtil.fixedDiv(fyNext, lenNext), offset);
      int dX = offX2 - offX1;
      int dY = offY2 - offY1;
      int stepX = GameUtil.fixedToInt(dX);
      int stepY = GameUtil.fixedToInt(dY);
      // Direction values 0..3 become 0, 4, 8 or 12; 0 and 8 give an x test vector of -1 or 1, 4
      // and 12 a y test vector of -1 or 1, and side is the step projected on it.
      int dirAngle = directions[cur / 2] * 4;
      int mx = 0;
      int my = 0;
      if (dirAngle % 8 == 0) {
        mx = dirAngle == 0 ? -1 : 1;
      } else {
        my = dirAngle == 4 ? -1 : 1;
      }
      int side = (stepX * mx + stepY * my);
      // The point at index 6 is never flagged, so both of its copies keep their offset.
      if (idx != 6 && side > 0) {
        turnLeftMask |= 1 << idx;
      }
      outline[0][idx] = (short) (-2 * stepX);
      outline[0][idx + 1] = (short) (-2 * stepY);
      if (idx != 6 && side < 0) {
        turnRightMask |= 1 << idx;
      }
      outline[1][idx] = (short) (2 * stepX);
      outline[1][idx + 1] = (short) (2 * stepY);
    }
    // Second pass: a flagged point has one side's offset zeroed, so that copy sits exactly on the
    // path point, then both copies turn from offsets into absolute coordinates by adding the
    // point.
    for (int idx = 6; idx < length; idx += 2) {
      short savedX = outline[1][idx];
      short savedY = outline[1][idx + 1];
      if ((turnLeftMask & (1 << idx)) != 0) {
        outline[0][idx] = 0;
        outline[0][idx + 1] = 0;
      } else if ((turnRightMask & (1 << idx)) != 0) {
        outline[1][idx] = 0;
        outline[1][idx + 1] = 0;
      }
      outline[0][idx] += points[idx];
      outline[0][idx + 1] += points[idx + 1];
      outline[1][idx] += points[idx];
      outline[1][idx + 1] += points[idx + 1];
    }
    // The first point of each copy becomes one end of the line that buildLine lays between them.
    endX = outline[0][6];
    endY = outline[0][7];
    startX = outline[1][6];
    startY = outline[1][7];
    return outline;
  }

  /**
   * Spaces triples 32 apart between start and end. Sizing with distance / 32 - 1 matches
   * fillSegment, which writes count - 1 interior triples: a distance of 200 gives 6 - 1 = 5. Tag
   * -120 decodes in spawnSprites as -120 + 128 - 1 = kind 7.
   */
  private short[] buildLine() {
    int segCount = GameUtil.approxDistance(endX - startX, endY - startY) / 32 - 1;
    short[] line = new short[segCount * 3];
    this.fillSegment(line, 0, -120, 32, startX, startY, endX, endY);
    return line;
  }

  /**
   * Walks a rectangle around the map, widened by margin on every side, writing interior triples 42
   * apart plus one at each corner; tag 9 decodes to kind 8 and tag 7 to kind 6. With cols 5 and
   * margin 192 the top edge runs from -192 to 448, and a side measured at 640 gives 640 / 42 = 15
   * triples: 14 from fillSegment plus the corner.
   */
  private short[] buildBorder() {
    int[] bounds = new int[8];
    int margin = level >= 15 ? 192 : 64;
    bounds[0] = 0 - margin;
    bounds[1] = 0 - margin;
    bounds[2] = (cols - 1) * 64 + margin;
    bounds[3] = 0 - margin;
    bounds[4] = (cols - 1) * 64 + margin;
    bounds[5] = (rows - 1) * 64 + margin;
    bounds[6] = 0 - margin;
    bounds[7] = (rows - 1) * 64 + margin;
    int count = 0;
    // Starting from the last corner makes the first side close the loop back to the first corner,
    // so all four sides are covered.
    int px = bounds[6];
    int py = bounds[7];
    for (int k = 0; k < 8; k += 2) {
      int prevX = px;
      int prevY = py;
      px = bounds[k];
      py = bounds[k + 1];
      // Per side, distance / 42 equals fillSegment's count - 1 interior triples plus the corner,
      // so the second loop fills the array exactly.
      count += GameUtil.approxDistance(px - prevX, py - prevY) / 42;
    }
    short[] border = new short[3 * count];
    int writeIndex = 0;
    int curX = bounds[6];
    int curY = bounds[7];
    for (int k = 0; k < 8; k += 2) {
      int prevX = curX;
      int prevY = curY;
      curX = bounds[k];
      curY = bounds[k + 1];
      if (level >= 15) {
        writeIndex = this.fillSegment(border, writeIndex, 9, 42, prevX, prevY, curX, curY);
        border[3 * writeIndex] = 9;
      } else {
        writeIndex = this.fillSegment(border, writeIndex, 7, 42, prevX, prevY, curX, curY);
        border[3 * writeIndex] = 7;
      }
      border[3 * writeIndex + 1] = (short) curX;
      border[3 * writeIndex + 2] = (short) curY;
      ++writeIndex;
    }
    return border;
  }

  /**
   * For each marker lays a 64-pixel horizontal run at its y + 15, or y + 39 when upper is false:
   * leftward from the marker for kind 0, and from 58 to 122 pixels right of it for kind 1.
   * fillSegment places points 16 apart, then the run's start point is appended. Tag 9 decodes to
   * kind 8.
   */
  private short[] buildMarkers(boolean upper) {
    int markerCount = markers.length / 3;
    short[] out = new short[3 * markerCount * 3];
    int outIndex = 0;
    int yOffset;
    if (upper) {
      yOffset = 0;
    } else {
      yOffset = 24;
    }
    for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
      int base = 3 * markerIndex;
      int x0;
      int y0;
      int x1;
      int y1;
      if (markers[base] == 0) {
        x0 = markers[base + 1] - 64;
        y0 = markers[base + 2] + 15 + yOffset;
        x1 = markers[base + 1];
        y1 = markers[base + 2] + 15 + yOffset;
      } else {
        int offsetA = 58;
        int offsetB = 64;
        x0 = markers[base + 1] + offsetA;
        y0 = markers[base + 2] + 15 + yOffset;
        x1 = markers[base + 1] + offsetA + offsetB;
        y1 = markers[base + 2] + 15 + yOffset;
      }
      outIndex = this.fillSegment(out, outIndex, 9, 16, x0, y0, x1, y1);
      if (markers[base] == 0) {
        out[3 * outIndex] = 9;
        out[3 * outIndex + 1] = (short) (markers[base + 1] - 64);
        out[3 * outIndex + 2] = (short) (markers[base + 2] + 15 + yOffset);
      } else {
        out[3 * outIndex] = 9;
        out[3 * outIndex + 1] = (short) (markers[base + 1] + 58);
        out[3 * outIndex + 2] = (short) (markers[base + 2] + 15 + yOffset);
      }
      ++outIndex;
    }
    return out;
  }

  /**
   * Turns one outline copy into triples 42 apart along its closed loop, with a triple at each
   * vertex. The first loop only counts, as in buildBorder, and ends with prevX, prevY on the last
   * point, so the second loop starts on the same closing edge. Tags 7 and 71 both decode to kind 6
   * because spawnSprites strips the 64 bit; tag -126 marks the vertex at index 6 and decodes to
   * kind 1.
   */
  private short[] buildRoute(short[] path, boolean flag) {
    int length = points.length;
    int pairCount = 0;
    short prevX = path[length - 2];
    short prevY = path[length - 1];
    for (int k = 6; k < length; k += 2) {
      short oldX = prevX;
      short oldY = prevY;
      prevX = path[k];
      prevY = path[k + 1];
      pairCount += GameUtil.approxDistance(prevX - oldX, prevY - oldY) / 42;
    }
    short[] route = new short[3 * pairCount];
    int routeIndex = 0;
    for (int k = 6; k < length; k += 2) {
      short oldX = prevX;
      short oldY = prevY;
      prevX = path[k];
      prevY = path[k + 1];
      routeIndex = this.fillSegment(route, routeIndex, 7, 42, oldX, oldY, prevX, prevY);
      if (k != 6) {
        route[3 * routeIndex] = 71;
        route[3 * routeIndex + 1] = (short) prevX;
        route[3 * routeIndex + 2] = (short) prevY;
      } else {
        route[3 * routeIndex] = -126;
        route[3 * routeIndex + 1] = (short) prevX;
        route[3 * routeIndex + 2] = (short) prevY;
      }
      ++routeIndex;
    }
    return route;
  }

  /**
   * Stacks three triples on each point from index 8 on, with tags 73, 66 and 69 decoding to kinds
   * 8, 1 and 4. The array holds (length - 8) / 2 points times 3 triples: length 12 gives points at
   * 8 and 10, 6 triples, 18 shorts.
   */
  private short[] buildTrack() {
    int length = points.length;
    int count = 0;
    short prevX = points[length - 2];
    short prevY = points[length - 1];
    for (int k = 6; k < length; k += 2) {
      short oldX = prevX;
      short oldY = prevY;
      prevX = points[k];
      prevY = points[k + 1];
      count = count + GameUtil.approxDistance(prevX - oldX, prevY - oldY) / 42 + 2;
    }
    count -= 2;
    --count;
    short[] track = new short[3 * (3 * (length - 8) / 2)];
    int trackIndex = 0;
    for (int k = 6; k < length; k += 2) {
      short oldX = prevX;
      short oldY = prevY;
      prevX = points[k];
      prevY = points[k + 1];
      // The first path point, index 6, gets no triples.
      if (k != 6) {
        track[3 * trackIndex] = 73;
        track[3 * trackIndex + 1] = (short) prevX;
        track[3 * trackIndex + 2] = (short) prevY;
        ++trackIndex;
        track[3 * trackIndex] = 66;
        track[3 * trackIndex + 1] = (short) prevX;
        track[3 * trackIndex + 2] = (short) prevY;
        ++trackIndex;
        track[3 * trackIndex] = 69;
        track[3 * trackIndex + 1] = (short) prevX;
        track[3 * trackIndex + 2] = (short) prevY;
        ++trackIndex;
      }
    }
    return track;
  }

  // Writes (tag, x, y) triples at evenly spaced points strictly between the two ends.
  private int fillSegment(short[] out, int index, int tag, int step, int x0, int y0, int x1, int y1) {
    int dx = x1 - x0;
    int dy = y1 - y0;
    int minX = Math.min(x0, x1);
    int maxY = Math.max(y0, y1);
    // x always runs from minX upward, so y starts at the left end's y; for a vertical segment it
    // starts at the larger y.
    int baseY = x0 < x1 ? y0 : x0 > x1 ? y1 : maxY;
    int absDx = Math.abs(dx);
    // slope is +|dy| when x and y rise together and -|dy| otherwise; for a vertical segment dx *
    // dy is 0, so the walk goes from the larger y toward the smaller.
    int slope = (dx * dy > 0 ? 1 : -1) * Math.abs(dy);
    // s runs 1..count - 1 so neither end is written: a horizontal run measured at 126 with step 42
    // gives count 3 and points at minX + 42 and minX + 84. The returned index is the next free
    // triple, where callers write an end point.
    int count = GameUtil.approxDistance(dx, dy) / step;
    for (int s = 1; s < count; ++s) {
      int x = minX + absDx * s / count;
      int y = baseY + slope * s / count;
      out[index * 3] = (short) tag;
      out[index * 3 + 1] = (short) x;
      out[index * 3 + 2] = (short) y;
      ++index;
    }
    return index;
  }

  /**
   * Returns the first value of the first hitbox whose widened box holds (x, y), from stored x - 10
   * to x + 27 and y - 10 to y + 37, both exclusive, and records its index in hitIndex. A miss, or
   * null hitboxes, clears selected and returns -1; a hit leaves selected unchanged.
   */
  public int hitTest(int x, int y) {
    if (this.hitboxes != null) {
      int count = this.hitboxes.length / 3;
      for (int k = 0; k < count; ++k) {
        int base = k * 3;
        if (x > this.hitboxes[base + 1] - 10
            && x < this.hitboxes[base + 1] + 17 + 10
            && y > this.hitboxes[base + 2] - 10
            && y < this.hitboxes[base + 2] + 27 + 10) {
          hitIndex = k;
          return this.hitboxes[base];
        }
      }
    }
    selected = false;
    return -1;
  }

  /**
   * Marks lanes whose sprite centres lie within 15 pixels on both axes, checking pairs 0-1, 1-2
   * and 2-0, after clearing steering on all three. A lane in two close pairs is written twice and
   * keeps the later pair's values, so lane 1 keeps pair 1-2's over pair 0-1's.
   */
  public static void updateUnits() {
    units[0].steering = false;
    units[1].steering = false;
    units[2].steering = false;
    for (int k = 0; k < 3; ++k) {
      DiceLane laneA = units[k];
      DiceLane laneB = units[(k + 1) % 3];
      AnimatedSprite spriteA = laneA.sprite;
      AnimatedSprite spriteB = laneB.sprite;
      int dx = spriteB.centerX() - spriteA.centerX();
      int absDx = Math.abs(dx);
      if (absDx >= 16) {
        continue;
      }
      int dy = spriteB.centerY() - spriteA.centerY();
      int absDy = Math.abs(dy);
      if (absDx == 0 && absDy == 0 || absDy >= 16) {
        continue;
      }
      int courseA = laneA.getCourse();
      int courseB = laneB.getCourse();
      // dir points from A toward B and oppositeDir, half of the 16 directions round, from B toward
      // A; each tilt compares a lane's course with the direction to the other lane, and the two
      // leans are negatives of each other.
      int dir = directionFor(dx, dy);
      int oppositeDir = (dir + 8) % 16;
      int lean = GameUtil.wrappedDelta(courseA, courseB, 16);
      int negLean = -lean;
      int tiltA = GameUtil.wrappedDelta(courseA, dir, 16);
      int tiltB = GameUtil.wrappedDelta(courseB, oppositeDir, 16);
      laneA.steering = true;
      laneA.lean = lean;
      laneA.tilt = tiltA;
      laneB.steering = true;
      laneB.lean = negLean;
      laneB.tilt = tiltB;
    }
  }

  /**
   * Turns (tag, x, y) triples into AnimatedSprites in the scene. With collect true and level at
   * least 15 it also captures positions of kinds 0 and 1 into markers, and of kinds 5 to 7 into
   * hitboxes and items, sized to the counts found.
   */
  private void spawnSprites(Scene scene, short[] segments, int mapColumns, int mapRows, boolean flag, boolean collect) {
    short[] markerBuffer = null;
    short[] hitBuffer = null;
    short[] hitSceneIds = null;
    if (collect) {
      markerBuffer = new short[segments.length];
      hitBuffer = new short[segments.length];
      hitSceneIds = new short[10];
    }
    int markerCount = 0;
    int hitCount = 0;
    int segmentCount = segments.length / 3;
    for (int s = 0; s < segmentCount * 3; s += 3) {
      // the tag byte carries flag bits; strip them to get the sprite kind
      int rawKind = segments[s];
      // For example tag -126 becomes 2 and kind 1, tag 73 becomes 9 and kind 8, and tag 7 becomes
      // kind 6.
      if (rawKind < 0) {
        rawKind += 128;
      }
      if (rawKind >= 64) {
        rawKind -= 64;
      }
      --rawKind;
      int kind = rawKind;
      // At level 15 and above kinds 2, 3 and 4 are never spawned, and images come from index 19
      // plus kind instead of 28 plus kind.
      if (level >= 15) {
        if (kind == 2 || kind == 3 || kind == 4) {
          continue;
        }
      }
      int imageBase = level >= 15 ? 19 : 28;
      Image image = MainScreen.images[imageBase + kind];
      AnimatedSprite sprite;
      // Below level 15, kind 8 uses a four-frame strip; the point's direction value 0, 1, 2 or 3
      // selects frame 0, 3, 1 or 2.
      if (level < 15 && kind == 8) {
        int frameW = image.getWidth() / 4;
        int frameH = image.getHeight();
        short px = segments[s + 1];
        short py = segments[s + 2];
        sprite = new AnimatedSprite(image, frameW, frameH);
        switch (directions[this.cursor + 4]) {
          case 0:
            sprite.setCurrentFrame(0);
            sprite.setPosition(px - frameW / 2 - 2, py - frameH / 2 - 18);
            break;
          case 1:
            sprite.setCurrentFrame(3);
            sprite.setPosition(px - frameW / 2 + 2, py - frameH / 2 - 18);
            break;
          case 2:
            sprite.setCurrentFrame(1);
            sprite.setPosition(px - frameW / 2 + 2, py - frameH / 2 - 18);
            break;
          case 3:
            sprite.setCurrentFrame(2);
            sprite.setPosition(px - frameW / 2 + 2, py - frameH / 2 - 18);
            break;
          default:
            break;
        }
        ++this.cursor;
      } else {
        if ((kind == 2 || kind == 3 || kind == 4) && level > 14) {
          continue;
        }
        sprite = new AnimatedSprite(image, image.getWidth(), image.getHeight());
      }
      sprite.setPosition(segments[s + 1], segments[s + 2]);
      // Below level 15 the point is an anchor: kinds 1 and 7 sit with it at their bottom centre,
      // kinds 4 and 6 at their centre, and kind 8 is lifted further by the height of the kind 1
      // image.
      if (level < 15) {
        int moveX = 0;
        int moveY = 0;
        switch (kind) {
          case 1:
            moveX = -sprite.width / 2;
            moveY = -sprite.height;
            break;
          case 4:
          case 6:
            moveX = -sprite.width / 2;
            moveY = -sprite.height / 2;
            break;
          case 7:
            moveX = -sprite.width / 2;
            moveY = -sprite.height;
            break;
          case 8:
            moveX = -sprite.width / 2 + 1;
            moveY = -(MainScreen.images[imageBase + 1].getHeight() + sprite.height);
            break;
          default:
            break;
        }
        sprite.move(moveX, moveY);
      }
      scene.add(sprite);
      if (collect && level >= 15) {
        if (kind == 0 || kind == 1) {
          markerBuffer[markerCount * 3] = (short) kind;
          markerBuffer[markerCount * 3 + 1] = (short) sprite.x;
          markerBuffer[markerCount * 3 + 2] = (short) sprite.y;
          ++markerCount;
        }
        if (kind >= 5 && kind <= 7) {
          hitBuffer[hitCount * 3] = (short) (kind - 5);
          hitBuffer[hitCount * 3 + 1] = (short) sprite.x;
          hitBuffer[hitCount * 3 + 2] = (short) sprite.y;
          // Taken right after the scene.add above, before the second add; items later fetches each
          // sprite from the scene by these ids.
          hitSceneIds[hitCount] = (short) (scene.getSize() - 1);
          ++hitCount;
        }
      }
      // Kinds not listed keep -1. Below level 15 kind 1 uses 27, and kind 8 its own image height
      // (index 36 is 28 + 8) plus 27.
      int depthOffset = -1;
      if (level < 15) {
        switch (kind) {
          case 1:
            depthOffset = 27;
            break;
          case 4:
          case 6:
          case 7:
            depthOffset = -96;
            break;
          case 8:
            depthOffset = MainScreen.images[36].getHeight() + 27;
            break;
          default:
            break;
        }
      } else {
        switch (kind) {
          case 0:
          case 1:
            depthOffset = 40;
            break;
          case 5:
          case 6:
          case 7:
          case 8:
            depthOffset = -96;
            break;
          default:
            break;
        }
      }
      setSortKey(sprite, sprite.x, depthOffset);
      GameLevel.scene.add(sprite);
    }
    // A collecting call fills markers, hitboxes and items while they are null, which loadLevel
    // makes them first. Every collecting call resets times and itemCount.
    if (collect && level >= 15) {
      // Only a null array is filled, so later collecting calls in the same load do not replace the
      // first results; with no matching sprites the array stays null.
      if (this.markers == null && markerCount > 0) {
        this.markers = new short[markerCount * 3];
        for (int idx = 0; idx < markerCount * 3; ++idx) {
          this.markers[idx] = markerBuffer[idx];
        }
      }
      if (this.hitboxes == null && hitCount > 0) {
        this.hitboxes = new short[hitCount * 3];
        for (int idx = 0; idx < hitCount * 3; ++idx) {
          this.hitboxes[idx] = hitBuffer[idx];
        }
      }
      if (this.items == null && hitCount > 0) {
        this.items = new AnimatedSprite[hitCount];
        for (int idx = 0; idx < hitCount; ++idx) {
          this.items[idx] = (AnimatedSprite) GameLevel.scene.get(hitSceneIds[idx]);
        }
      }
      // times and itemCount follow this call's hitCount even when hitboxes was already set.
      this.times = new long[hitCount];
      itemCount = hitCount;
      hitSceneIds = null;
      hitBuffer = null;
      markerBuffer = null;
    }
  }

  // Draw order key: shifted vertical position plus x as tie-breaker.
  public static void setSortKey(AnimatedSprite sprite, int x, int depthOffset) {
    // Example: y = 100, depthOffset = -96, x = 50 gives (388 << 16) + 51 = 25428019; any sprite
    // with a larger y + depthOffset sorts after it, as long as x + 1 stays below 65536.
    sprite.depth = (sprite.y + depthOffset + 384 << 16) + x + 1;
  }

  public static void updateSortKey(DiceLane lane) {
    int course = lane.getCourse();
    byte bottomInset = DiceLane.bodyInsets[4 * course + 3];
    int yDiff = lane.sprite.height - bottomInset;
    // Bias is 384 for an active lane in state 0 and 448 otherwise. This key has no x part and is
    // clamped at 0. bodyInsets holds four bytes per course, and the fourth is used.
    int bias = (lane.state == 0 && lane.active ? 6 : 7) * 64;
    Sprite sprite = lane.sprite;
    // Example: y = 100, height 32, inset 4, active in state 0: (100 + 28 + 384) << 16 = 512 << 16
    // = 33554432.
    sprite.depth = Math.max(0, sprite.y + yDiff + bias << 16);
  }

  /**
   * Arguments name lanes by the slot they were built in; given a permutation of 0..2, the named
   * lanes move to slots 0, 1 and 2. From the start, rotateUnits(2, 0, 1) puts lane 2 first and
   * leaves order as {1, 2, 0}, so lane 0 is then found in slot 1.
   */
  public static void rotateUnits(int fromA, int fromB, int fromC) {
    DiceLane laneA = units[order[fromA]];
    DiceLane laneB = units[order[fromB]];
    DiceLane laneC = units[order[fromC]];
    order[fromA] = 0;
    order[fromB] = 1;
    order[fromC] = 2;
    units[0] = laneA;
    units[1] = laneB;
    units[2] = laneC;
  }

  /**
   * Builds the music player once, loading through String's class, so name must be an absolute
   * resource path. A failure is swallowed and can leave musicPlayer null, or set but not
   * prefetched; nothing plays until resumeMusic.
   */
  public static synchronized void playMusic(String name) {
    if (soundEnabled && musicPlayer == null) {
      try {
        musicPlayer = Manager.createPlayer(name.getClass().getResourceAsStream(name), "audio/midi");
        musicPlayer.realize();
        musicPlayer.prefetch();
        // A loop count of -1 repeats until stopped.
        musicPlayer.setLoopCount(-1);
      } catch (IOException ignored) {
      } catch (MediaException ignored) {
      }
    }
  }

  /**
   * Starts the player built by playMusic; before playMusic it does nothing.
   */
  public static synchronized void resumeMusic() {
    if (soundEnabled && musicPlayer != null) {
      try {
        musicPlayer.start();
      } catch (MediaException ignored) {
      }
    }
  }

  /**
   * Closing and dropping the player lets a later playMusic build a fresh one; if stop or close
   * throws, musicPlayer stays set.
   */
  public static synchronized void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        System.gc();
      } catch (MediaException ignored) {
      }
    }
  }

  /**
   * Same setup as playMusic for the ambient player; unlike the music methods, the ambient ones are
   * not synchronized.
   */
  public static void playAmbient(String name) {
    if (soundEnabled && ambientPlayer == null) {
      try {
        InputStream input = name.getClass().getResourceAsStream(name);
        input.available();
        ambientPlayer = Manager.createPlayer(input, "audio/midi");
        ambientPlayer.realize();
        ambientPlayer.prefetch();
        ambientPlayer.setLoopCount(-1);
      } catch (IOException ignored) {
      } catch (MediaException ignored) {
      }
    }
  }

  public static void resumeAmbient() {
    if (soundEnabled && ambientPlayer != null) {
      try {
        ambientPlayer.start();
      } catch (MediaException ignored) {
      }
    }
  }

  /**
   * Stops without closing, so resumeAmbient can start the same player again; any exception is
   * swallowed.
   */
  public static void pauseAmbient() {
    if (ambientPlayer != null && soundEnabled) {
      try {
        ambientPlayer.stop();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Works whatever soundEnabled is; if stop or close throws, ambientPlayer stays set.
   */
  public static void stopAmbient() {
    if (ambientPlayer != null) {
      try {
        ambientPlayer.stop();
        ambientPlayer.close();
        ambientPlayer = null;
        System.gc();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Starts the play-once player from playEffect; IllegalStateException and SecurityException are
   * swallowed along with MediaException.
   */
  public static void playSfx() {
    if (soundEnabled && sfxPlayer != null) {
      try {
        sfxPlayer.start();
      } catch (MediaException ignored) {
      } catch (IllegalStateException | SecurityException ignored) {
      }
    }
  }

  public static void playStinger() {
    if (soundEnabled && stingerPlayer != null) {
      try {
        stingerPlayer.start();
      } catch (MediaException ignored) {
      } catch (IllegalStateException | SecurityException ignored) {
      }
    }
  }

  public static void playEffect(String name, boolean stinger) {
    // && binds tighter than ||, so the method goes on when sound is enabled and a stinger is asked
    // for with none built, or when a plain effect is asked for with no sfxPlayer, whatever
    // soundEnabled is. Otherwise the existing player is kept and name is ignored.
    if (!(soundEnabled && stinger && stingerPlayer == null || !stinger && sfxPlayer == null)) {
      return;
    }
    try {
      if (!stinger) {
        InputStream input = name.getClass().getResourceAsStream(name);
        input.available();
        sfxPlayer = Manager.createPlayer(input, "audio/midi");
        sfxPlayer.realize();
        sfxPlayer.prefetch();
        // A loop count of 1 plays the effect once per start.
        sfxPlayer.setLoopCount(1);
      } else {
        InputStream input = name.getClass().getResourceAsStream(name);
        input.available();
        stingerPlayer = Manager.createPlayer(input, "audio/midi");
        stingerPlayer.realize();
        stingerPlayer.prefetch();
        stingerPlayer.setLoopCount(1);
      }
    } catch (IOException ignored) {
    } catch (MediaException ignored) {
    }
  }

  public static void stopEffect(boolean stinger) {
    // Returns when the player chosen by stinger does not exist; otherwise it stops that one.
    if ((stinger ? stingerPlayer : sfxPlayer) == null) {
      return;
    }
    try {
      if (!stinger) {
        sfxPlayer.stop();
        sfxPlayer.close();
        sfxPlayer = null;
      } else {
        stingerPlayer.stop();
        stingerPlayer.close();
        stingerPlayer = null;
      }
      System.gc();
    } catch (MediaException ignored) {
    }
  }
}
