package fensaro.game;

import javax.microedition.lcdui.Canvas;

/**
 * Queue of key presses and releases. Keys are converted to bit flags
 * and passed on to the {@link GameScreen} when the queue is flushed.
 */
public final class KeyInput {
  /** Bits that are handled as movement directions */
  public int directionMask = 0x000F;
  public int keyMask = 0x1540;

  private GameScreen screen;

  public void setScreen(GameScreen scene) {
    this.screen = scene;
  }

  /** Bit flags of the keys currently held down */
  private int heldKeys;

  private int queueCapacity = 30;
  private int[] queue = new int[queueCapacity];
  private int queueSize;

  /** Enqueue key-down state bitflag */
  public final void queuePress(int keyCode, int gameAction) {
    int bit = keyToBit(gameAction, keyCode);
    // The high bit marks a press. Once 30 events are queued, more are dropped until flush.
    if (queueSize < queueCapacity) queue[queueSize++] = 0x80000000 | bit;
  }

  /** Enqueue key-up state bitflag */
  public void queueRelease(int keyCode, int gameAction) {
    int bit = keyToBit(gameAction, keyCode);
    if (queueSize < queueCapacity) queue[queueSize++] = bit;
  }

  /** Apply key bits to game state and update player, then clear queue. */
  public void flush() {
    // For each queued key event in serial order:
    for (int i = 0; i < queueSize; ++i) {
      int bit = queue[i] & 0x7FFFFFFF;
      boolean down = (queue[i] & 0x80000000) != 0;

      // 0 comes from keys keyToBit does not map.
      if (bit == 0) {
        continue;
      }

      // Map some number keys onto the direction bits
      switch (bit) {
        // These are keys 0, 1, 3 and 8 as produced by keyToBit.
        case 0x0010: bit = 0x8; break;
        case 0x0020: bit = 0x4; break;
        case 0x0080: bit = 0x2; break;
        case 0x1000: bit = 0x1; break;
      }
      
      if (down) {
        heldKeys |= bit;
      }
      else {
        heldKeys &= ~bit;
      }

      // Apply down update to player movement direction:
      if ((bit & directionMask) != 0) {
        int dx = 0, dy = 0;
        // A release leaves dx and dy at 0, so the screen gets 0,0.
        if (down) {
          // 1 = up, 2 = down, 4 = left, 8 = right
          switch (bit & directionMask) {
            case 0x1: dy = -1; break;
            case 0x2: dy =  1; break;
            case 0x4: dx = -1; break;
            case 0x8: dx =  1; break;
          }
        }
        // Only a single direction bit hits a case. Combined bits report 0,0.
        screen.onKeyDown(dx, dy);
      }
      else {
        screen.onKeyState(bit, down);
      }
    }
    queueSize = 0;
  }

  private final int keyToBit(int gameAction, int keyCode) {
    if (keyCode >= -4 && keyCode <= -1) {
      // Codes -1..-4 become bits 0x1, 0x2, 0x4, 0x8, matching the up/down/left/right bits.
      return 1 << (-keyCode - 1);
    }
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      // KEY_NUM0..KEY_NUM9 map to bits 4..13. Key 5 gives 1 << 9 = 0x200.
      return 1 << (keyCode - Canvas.KEY_NUM0 + 4);
    }
    // * and # keys
    if (keyCode == Canvas.KEY_STAR ) {
      return 1 << 14;
    }
    else if (keyCode == Canvas.KEY_POUND ) {
      return 1 << 15;
    }
    if (keyCode == -7) return 1 << 22;
    if (keyCode == -6) return 1 << 21;

    if (Canvas.FIRE <= gameAction && gameAction <= Canvas.GAME_D) {
      // FIRE and GAME_A..GAME_D (8..12) become bits 16..20.
      return 1 << (gameAction + 8);
    }
    return 0;
  }

}
