/*
 * Moves one racer around a looping path of x,y point pairs in GameLevel.points, turns speed into
 * whole steps of distance each tick, and runs a jump over a ramp whose landing scores the values
 * held in dice. Each tick, update builds speed and steps from baseSpeed, drag, bonus and steering.
 * updateHitRatio measures progress toward the current point and sets catch-up drag from the gap to
 * GameLevel.units[0]. advance or advanceWithHit then move the cursor to the next pair and count
 * passes over the start pair 6. render calls processFrame from level 15 up: it starts a jump when
 * GameLevel reports a ramp, and picks a lift and sprite frame from how far the sprite has crossed
 * the ramp line. On landing it adds to score, using the recent rolls in history and the time since
 * the last scored landing. setParams must run before anything that divides by unit, and dice and
 * history must be assigned before a scored landing.
 */
package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameUtil;

import javax.microedition.lcdui.Image;

public final class DiceLane {
   /**
    * Index into GameLevel.points of the x of the point pair being approached; its y sits at cursor
    * + 1. Advancing moves it by 2 and wraps it back to 6 past the end of the array.
    */
   private int cursor;
   /**
    * A second cursor over the same point pairs, moved only by bumpFrame, with the same wrap to 6.
    */
   private int frameCursor;
   public AnimatedSprite sprite;
   /**
    * Part of the travelled distance below 10 that carries from one update to the next.
    */
   private int distanceCarry;
   public boolean active;
   public boolean finished;
   public int variant;
   public int steps;
   public int speed;
   public Spawner track;
   public Spawner track2;
   public static final byte[] bodyInsets = new byte[]{7, 9, 19, 10, 7, 9, 19, 10, 7, 9, 16, 10, 11, 11, 15, 11, 13, 13, 13, 8, 11, 11, 15, 11, 9, 7, 16, 10, 9, 7, 19, 10, 9, 7, 19, 10, 9, 7, 19, 10, 9, 7, 19, 10, 11, 11, 16, 10, 13, 13, 10, 11, 11, 11, 16, 10, 7, 9, 19, 10, 7, 9, 19, 10};
   /**
    * Lift applied on the previous render; it is added back to y before the new lift is subtracted.
    */
   private int offset;
   /**
    * Jump bits: 2 and 1 select the two jump branches of processFrame, and 0 means on the ground.
    * While it is nonzero, update adds bonus to the speed limit and uses a fixed step of 2.
    */
   public int state;
   /**
    * Ramp line, compared with sprite x values; it is set when a jump starts and measured against
    * on every later processFrame call until landing.
    */
   private int hitY;
   public int score;
   public int turns;
   /**
    * Shared by all lanes. Holds the award kind of the latest landing: 0 when nothing scored,
    * pendingKind for scoreType 1, and 6 to 15 for scoreType 2 and up.
    */
   public static int lastKind = 0;
   /**
    * Assigned from outside. processFrame reads entries 0 to 5 and zeroes them after each landing,
    * so it needs at least six entries.
    */
   public int[] dice;
   public int pendingKind = 0;
   public int scoreType;
   public int round;
   public int elapsed;
   public boolean scored = false;
   /**
    * Five rows of six values, row-major, so at least 30 entries. Rows fill in order over the first
    * five scored landings, then shiftHistory drops the oldest row each landing.
    */
   public int[] history;
   /**
    * Number of history rows identical to the current dice. It is counted at landing and cleared
    * again after scoring.
    */
   public int matches;
   /**
    * Time of the previous scored landing, used to measure the interval that sets timeDivisor.
    */
   public long startTime;
   public long lastTick;
   /**
    * True from the first airborne processFrame call until the landing band clears it.
    */
   public boolean busy = false;
   /**
    * While true, repeated rolls no longer shrink the award.
    */
   public boolean doubled;
   public int moves;
   public int hits;
   public int lean;
   public int tilt;
   public boolean steering;
   public int phase;
   public int freestylePlace;
   public int percent;
   public int racePlace;
   /**
    * course and facing are headings on a ring of 16 * unit raw steps; dividing by unit gives the
    * heading index.
    */
   private int course;
   private int facing;
   /**
    * Ramp-up counter that grows by accelRate while below 4. On the ground the per-tick speed step
    * is accel / 4.
    */
   private int accel;
   private int baseSpeed;
   private int bonus;
   /**
    * Catch-up adjustment in the range -2 to 2, added to the speed limit. updateHitRatio sets it
    * for every lane called with isLeader false.
    */
   private int drag;
   private int accelRate;
   public int racePoints;
   public boolean pinned;
   public int rotation;
   public int boostTicks;
   /**
    * Raw steps per heading unit. It must be nonzero before getCourse, getFacing, or render from
    * level 15, because they divide by it.
    */
   private int unit;
   private final int initial;

   /**
    * variant picks the image block and sprite id. frameCount is how many consecutive images from
    * MainScreen.images make up the sprite.
    */
   public DiceLane(int variant, int frameCount) {
      this.initial = 1;
      this.setup(variant, frameCount);
   }

   /**
    * The variants start their image blocks at 41, 57 and 73, 16 entries apart, and the sprite
    * takes the first frameCount images of the block. track and track2 are created here and placed
    * later by updateHitBoxes.
    */
   private void setup(int variant, int frameCount) {
      this.variant = variant;
      int firstImage = -1;
      int spriteId = -1;
      switch(variant) {
      case 0:
         firstImage = 41;
         spriteId = 6669;
         break;
      case 1:
         firstImage = 57;
         spriteId = 6916;
         break;
      case 2:
         firstImage = 73;
         spriteId = 7163;
      }

      Image[] images = new Image[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         images[i] = MainScreen.images[firstImage + i];
      }

      this.sprite = new AnimatedSprite(images, spriteId);
      this.track = new Spawner(1);
      this.track2 = new Spawner(1);
   }

   /**
    * Restarts the lane at the first point pair, index 6. course, facing, accel, distanceCarry, dice
    * and history keep their values.
    */
   public void reset() {
      this.finished = false;
      this.state = 0;
      this.active = true;
      this.hits = 0;
      this.speed = 0;
      this.steps = 0;
      this.cursor = 6;
      this.phase = 1;
      this.moves = 0;
      this.percent = 0;
      this.elapsed = 0;
      this.drag = 0;
      this.score = this.scoreType = this.turns = this.round = this.matches = this.racePoints = 0;
      this.frameCursor = 6;
      this.track.resetTimers();
   }

   /**
    * Called once when a run begins, right after reset(): clears the motion that reset() keeps.
    */
   public void start() {
      this.course = this.facing = this.accel = this.distanceCarry = 0;
   }

   /**
    * percent is the distance still left to the cursor point as a share of the segment from the
    * previous pair (getLastIndex). It is measured on whichever axis has the larger remaining gap.
    * Example: dx 30, dy 10 and an x span of 60 give 100 * 30 / 60 = 50.
    */
   public void updateHitRatio(boolean isLeader) {
      int lastIndex = this.getLastIndex();
      int dx = Math.abs(this.sprite.centerX() - GameLevel.points[this.cursor]);
      int dy = Math.abs(this.sprite.centerY() - GameLevel.points[this.cursor + 1]);
      int spanX = Math.abs(GameLevel.points[lastIndex] - GameLevel.points[this.cursor]);
      int spanY = Math.abs(GameLevel.points[lastIndex + 1] - GameLevel.points[this.cursor + 1]);
      // A zero span would divide by zero, so it becomes 1; the result on that axis is then the raw
      // gap times 100.
      if (spanX == 0) {
         spanX = 1;
      }

      if (spanY == 0) {
         spanY = 1;
      }

      this.percent = dx > dy ? 100 * dx / spanX : 100 * dy / spanY;
      // A non-leader gets drag equal to minus its move lead over GameLevel.units[0], clamped to
      // plus or minus 2. Three moves ahead gives -2 and one behind gives +1. update adds drag to
      // the speed limit, so lanes ahead slow down and lanes behind speed up.
      if (!isLeader) {
         DiceLane first = GameLevel.units[0];
         int moveGap = this.moves - first.moves;
         int gapSign = GameUtil.sign(moveGap);
         // gapSign * moveGap is the absolute gap; a gap beyond 2 is pulled back to 2 with its sign
         // kept.
         if (gapSign * moveGap > 2) {
            moveGap = 2 * gapSign;
         }

         this.setDrag(-moveGap);
      }

   }

   public int getDrag() {
      return this.drag;
   }

   public void setDrag(int drag) {
      this.drag = drag;
   }

   /**
    * Stores the speed and heading values used by update, the heading getters and moveToward. Call
    * it before anything that divides by unit.
    */
   public void setParams(int baseSpeed, int bonus, int accelRate, int unit, int firstExtra, int secondExtra) {
      this.baseSpeed = baseSpeed;
      this.bonus = bonus;
      this.accelRate = accelRate;
      this.unit = unit;
   }

   public int getCursor() {
      return this.cursor;
   }

   public int getFrameCursor() {
      return this.frameCursor;
   }

   /**
    * Index of the previous point pair, which is cursor - 2, except at the first path pair 6, where
    * it wraps to the last pair, points.length - 2. Example: with 20 entries, cursor 6 gives 18 and
    * cursor 10 gives 8.
    */
   public int getLastIndex() {
      return (this.cursor < 8 ? GameLevel.points.length : this.cursor) - 2;
   }

   /**
    * Jumps to newCursor. A pass is counted only when that is pair 6 and both crossed and valid are
    * true. The second counted pass stores the run time since GameLevel.elapsed and sets finished.
    * The cursor then steps on to the following pair, and the result says whether this call counted
    * a pass.
    */
   public boolean advanceWithHit(int newCursor, boolean crossed, boolean valid) {
      this.cursor = newCursor;
      boolean lapCounted = false;
      if (this.cursor == 6 && crossed && valid) {
         ++this.hits;
         lapCounted = true;
         if (this.hits == 2) {
            this.elapsed = (int)(System.currentTimeMillis() - GameLevel.elapsed);
            this.finished = true;
         }
      }

      // Every call counts a move, whether or not a pass was counted; updateHitRatio compares these
      // counts between lanes.
      ++this.moves;
      // The wrap keeps the cursor on path pairs from 6 upward.
      this.cursor += 2;
      if (this.cursor >= GameLevel.points.length) {
         this.cursor = 6;
      }

      return lapCounted;
   }

   /**
    * Here the finish check runs before hits is incremented. So finished is set on the third call
    * made while the cursor is at 6 after reset: hits goes 0 to 1, then 1 to 2, then finishes and
    * becomes 3.
    */
   public void advance() {
      if (this.cursor == 6) {
         if (this.hits == 2) {
            this.elapsed = (int)(System.currentTimeMillis() - GameLevel.elapsed);
            this.finished = true;
         }

         ++this.hits;
      }

      ++this.moves;
      this.cursor += 2;
      if (this.cursor >= GameLevel.points.length) {
         this.cursor = 6;
      }

   }

   /**
    * Steps frameCursor to the next pair with the same wrap to 6, independent of cursor.
    */
   public void bumpFrame() {
      this.frameCursor += 2;
      if (this.frameCursor >= GameLevel.points.length) {
         this.frameCursor = 6;
      }

   }

   public int getElapsed() {
      return this.elapsed;
   }

   /**
    * Returns the length of GameLevel.points, not a count of sprite images.
    */
   public int getFrameCount() {
      return GameLevel.points.length;
   }

   /**
    * Integer division truncates, so raw course 27 with unit 10 reads as heading 2.
    */
   public int getCourse() {
      return this.course / this.unit;
   }

   public int getFacing() {
      return this.facing / this.unit;
   }

   /**
    * This puts facing and course on the same whole unit, so there is no lead.
    */
   public void setCourse(int units) {
      this.course = units * this.unit;
      this.facing = this.course;
   }

   /**
    * facing moves by (unit - 1) per step on a ring of 16 units but may lead course by at most 5
    * units. course then follows by one raw step per call toward facing. Example with unit 10: the
    * ring is 160 and the lead limit 50, and turn 3 adds 27. Starting from 0 and 0, the second call
    * already clamps facing to course + 50 while course gains 1 per call.
    */
   public void moveToward(int turn) {
      int range = 16 * this.unit;
      int maxLead = 5 * this.unit;
      int shift = (this.unit - 1) * turn;
      int direction = GameUtil.sign(turn);
      int newFacing = GameUtil.floorMod(this.facing + shift, range);
      int delta = GameUtil.wrappedDelta(this.course, newFacing, range);
      if (Math.abs(delta) > maxLead) {
         newFacing = GameUtil.floorMod(this.course + direction * maxLead, range);
         delta = GameUtil.wrappedDelta(this.course, newFacing, range);
      }

      this.facing = newFacing;
      if (delta != 0) {
         int deltaSign = GameUtil.sign(delta);
         this.course = GameUtil.floorMod(this.course + deltaSign * 1, range);
      }

   }

   /**
    * Builds a speed limit, raises speed toward it by one step, then splits the result into whole
    * steps and a carried remainder. Example: baseSpeed 6, drag -1, steer 0 and state 0 give a
    * limit of 5. With accel 4 the step is 1, so speed 4 becomes 5 and then stays at 5.
    */
   public void update() {
      int steer = 0;
      // With steering on, a tilt magnitude below 4 lowers the limit by 2 and one above 4 raises it
      // by 2. Exactly 4 leaves it unchanged.
      if (this.steering) {
         int tiltAbs = Math.abs(this.tilt);
         if (tiltAbs < 4) {
            steer = -1;
         } else if (tiltAbs > 4) {
            steer = 1;
         }

         int leanAbs = Math.abs(this.lean);
         steer *= 2;
         switch(leanAbs) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            GameUtil.floorMod(this.getCourse() + (8 - leanAbs), 16);
         }
      }

      // drag and steer can be negative, so the sum is floored at 0 below.
      int limit = this.baseSpeed + this.getDrag() + steer;
      if (this.state != 0) {
         limit += this.bonus;
      }

      if (limit < 0) {
         limit = 0;
      }

      // accel grows only while under 4, so it stops at the first value of 4 or more. With
      // accelRate 3 it goes 0, 3, 6, and ground steps are then 6 / 4 = 1; with accelRate 1 the
      // step stays 0 until accel reaches 4.
      if (this.accel < 4) {
         this.accel += this.accelRate;
      }

      // In a jump the step is a fixed 2. Speed never exceeds limit, and a lower limit pulls speed
      // straight down to it.
      int step = this.state != 0 ? 2 : this.accel / 4;
      step = Math.min(this.speed + step, limit);
      if (step <= limit) {
         this.speed = step;
      }

      // distanceCarry keeps the accumulated distance below 10, and steps holds the whole tens
      // passed this tick. Example: distanceCarry 7 and speed 5 give 12, so distanceCarry becomes 2
      // and steps 1.
      int previous = this.distanceCarry;
      this.distanceCarry = (this.speed + previous) % 10;
      this.steps = (this.speed + previous) / 10;
   }

   public int getOffset() {
      return this.offset;
   }

   /**
    * From level 15 up, processFrame supplies the jump lift; below that the lift stays 0. The
    * previous lift is added back to y and the new one subtracted: a previous 10 and new 14 pass y
    * - 4. offset keeps the new lift for the next call.
    */
   public void render(int x, int y, GameLevel game) {
      int lift = 0;
      if (GameLevel.level >= 15) {
         lift = this.processFrame(game, this.facing / this.unit);
      }

      this.sprite.move(x, y + this.offset - lift);
      this.offset = lift;
   }

   /**
    * Places track and track2 around the sprite centre, shifted by inset = track.width - 2 on axes
    * chosen by the current frame, then updates both. Example: width 10 gives inset 8, and frame 12
    * puts track 8 left of and above the centre and track2 8 above it.
    */
   public void updateHitBoxes(byte[] data) {
      int offsetX = 0;
      int offsetY = 0;
      int offsetX2 = 0;
      int offsetY2 = 0;
      int frame = this.sprite.getCurrentFrame();
      int inset = this.track.width;
      inset -= 2;
      switch(frame) {
      case 3:
      case 4:
      case 5:
         offsetX = -inset;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
         offsetY = -inset;
         break;
      case 11:
      case 12:
      case 13:
         offsetX = -inset;
         offsetY = -inset;
         offsetY2 = -inset;
         break;
      // Frames 0 to 2 and every other frame not listed above take this case.
      default:
         offsetX = -inset;
         offsetY = -inset;
         offsetX2 = -inset;
      }

      int centerX = this.sprite.centerX();
      int centerY = this.sprite.centerY();
      this.track.setPosition(centerX + offsetX, centerY + offsetY);
      this.track2.setPosition(centerX + offsetX2, centerY + offsetY2);
      this.track.update(-1);
      this.track2.update(-1);
   }

   public int getState() {
      return this.state;
   }

   public void setState(int state) {
      this.state = state;
   }

   /**
    * Resumes ambient sound after a stinger and starts a jump when GameLevel reports a ramp. While
    * a jump bit is set, it turns the distance past the ramp line into a lift and a sprite frame,
    * and it scores the roll on landing. Returns the lift in pixels for render.
    */
   public int processFrame(GameLevel game, int position) {
      // Clearing resumeAfterStinger makes ambient resume only once per stinger, even though this
      // check runs on every call.
      if (GameLevel.soundEnabled) {
         if (GameLevel.stingerPlayer.getState() == 300 && GameLevel.resumeAfterStinger) {
            GameLevel.resumeAmbient();
            GameLevel.resumeAfterStinger = false;
         }
      }

      // A jump starts only from the ground, with a ramp flagged and a positive speed. Flag 32 wins
      // over 16, and with neither set the state stays 0.
      if ((this.state & 3) == 0 && game.rampFlags != 0 && this.speed > 0) {
         int eventIndex = game.rampIndex;
         // markers holds three shorts per event. Only the second is used here, and the hit line
         // sits 29 pixels past it.
         short eventPos = game.markers[eventIndex * 3 + 1];
         this.hitY = eventPos + 29;
         boolean bit5Set = (game.rampFlags & 32) != 0;
         boolean bit4Set = (game.rampFlags & 16) != 0;
         if (bit5Set) {
            this.setState(2);
         } else if (bit4Set) {
            this.setState(1);
         }
      }

      int lift = 0;
      // distance is never negative in states 1 and 2. State 2 takes how far the right edge is past
      // hitY, or 0 before it. State 1 takes how far the left edge is short of hitY, made positive
      // by the negation below.
      if ((this.state & 3) != 0) {
         int distance;
         if ((this.state & 2) != 0) {
            if (this.sprite.x + this.sprite.width < this.hitY) {
               distance = 0;
            } else {
               distance = this.sprite.x + this.sprite.width - this.hitY;
            }
         } else if (this.sprite.x > this.hitY) {
            distance = 0;
         } else {
            distance = this.sprite.x - this.hitY;
         }

         if ((this.state & 1) != 0) {
            distance = -distance;
         }

         // busy stays true from here until the landing band clears it.
         this.busy = true;
         // Lift by distance band, the same for both states: 0 below 8, distance / 6 up to 3 below
         // 24, and 3 * distance / 4 - 14 from 4 to 27 below 56. It is 28 from 56 to 71, falls via
         // -7 * distance / 10 + 78 from 28 to 1 below 112, is 0 below 120, and is distance / 2 -
         // 60 from 0 to 7 below 136. From 136 the jump lands.
         if ((this.state & 2) != 0) {
            if (distance < 8) {
               lift = 0;
               this.sprite.setCurrentFrame(0);
            } else if (distance < 24) {
               lift = distance / 6;
               if (this.pendingKind != 5) {
                  this.sprite.setCurrentFrame(0);
               } else {
                  this.sprite.setCurrentFrame(35);
               }
            } else if (distance < 56) {
               lift = 3 * distance / 4 - 14;
               // pendingKind picks the frame for this band. Kinds 1 and 4 share a frame here but
               // split at the top of the jump.
               switch(this.pendingKind) {
               case 1:
               case 4:
                  this.sprite.setCurrentFrame(21);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(25);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(29);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(36);
                  break;
               default:
                  this.sprite.setCurrentFrame(16);
               }
            } else if (distance < 64) {
               lift = 28;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(22);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(26);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(30);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(33);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(37);
                  break;
               default:
                  this.sprite.setCurrentFrame(17);
               }
            } else if (distance < 72) {
               lift = 28;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(22);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(26);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(30);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(33);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(38);
                  break;
               default:
                  this.sprite.setCurrentFrame(17);
               }
            } else if (distance < 112) {
               // Descending frames match the top of the jump, except that kind 5 returns to 35.
               lift = -7 * distance / 10 + 78;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(22);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(26);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(30);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(33);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(35);
                  break;
               default:
                  this.sprite.setCurrentFrame(17);
               }
            } else if (distance < 120) {
               lift = 0;
               switch(this.pendingKind) {
               case 1:
               case 4:
                  this.sprite.setCurrentFrame(21);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(25);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(29);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(35);
                  break;
               default:
                  this.sprite.setCurrentFrame(16);
               }
            } else if (distance < 128) {
               lift = distance / 2 - 60;
               switch(this.pendingKind) {
               case 5:
                  this.sprite.setCurrentFrame(35);
                  break;
               default:
                  this.sprite.setCurrentFrame(0);
               }
            } else if (distance < 136) {
               lift = distance / 2 - 60;
               this.sprite.setCurrentFrame(0);
            } else {
               lift = 0;
               // Returning to state 0 ends the jump, so a later call can start a new one at the
               // ramp check.
               this.setState(0);
               // Setting resumeAfterStinger lets the check at the top of this method resume ambient
               // once the stinger player reports state 300.
               if (this.pendingKind != 0) {
                  GameLevel.playStinger();
                  GameLevel.resumeAfterStinger = true;
               }

               this.busy = false;
               // This is captured before the scoring below can clear GameLevel.tripleNextLanding.
               GameLevel.lastLandingTripled = GameLevel.tripleNextLanding;
               // Only a landing with a pending kind scores. With kind 0, the dice and counters
               // below are still cleared.
               if (this.pendingKind != 0) {
                  ++this.round;
                  long interval = 0L;
                  // The first scored landing only starts the clock, so its interval stays 0 and
                  // timeDivisor is 1.
                  if (this.round == 1) {
                     this.startTime = System.currentTimeMillis();
                  } else {
                     interval = System.currentTimeMillis() - this.startTime;
                     this.startTime = System.currentTimeMillis();
                  }

                  // For the first five rounds, storeRoll fills row round - 1. From round 6, the
                  // current roll is compared with the five stored rows before shiftHistory adds
                  // it, so it cannot match itself.
                  this.storeRoll(this.round);
                  // Count how many of the last five stored rolls equal the current one.
                  if (this.round > 5) {
                     int sameCount = 0;

                     for(int row = 0; row < 5; ++row) {
                        for(int col = 0; col < 6; ++col) {
                           if (this.history[col + row * 6] == this.dice[col]) {
                              ++sameCount;
                           }
                        }

                        // A row counts only when all six values agree; sameCount restarts for each
                        // row.
                        if (sameCount == 6) {
                           ++this.matches;
                        }

                        sameCount = 0;
                     }
                  }

                  // Once round passes 5, drops the oldest row and appends this roll; for earlier
                  // rounds storeRoll has already stored it.
                  this.shiftHistory(this.round);
                  int repeatDivisor = 1;
                  // Unless doubled is set, two identical recent rolls halve the award and three or
                  // four quarter it. Five make the divisor 100000000, which turns every award
                  // below into 0. Zero or one match leave it whole.
                  if (!this.doubled) {
                     switch(this.matches) {
                     case 2:
                        repeatDivisor = 2;
                        break;
                     case 3:
                     case 4:
                        repeatDivisor = 4;
                        break;
                     case 5:
                        repeatDivisor = 100000000;
                        break;
                     default:
                        repeatDivisor = 1;
                     }
                  }

                  int timeDivisor = 1;
                  // interval is milliseconds between scored landings: up to 5000 keeps the award,
                  // up to 10000 halves it, and anything longer quarters it.
                  if (interval <= 5000L) {
                     timeDivisor = 1;
                  } else if (interval > 5000L && interval <= 10000L) {
                     timeDivisor = 2;
                  } else if (interval > 10000L) {
                     timeDivisor = 4;
                  }

                  // While GameLevel.tripleNextLanding is set, one landing earns three times the
                  // normal value and clears the flag, so only the first landing after it is set
                  // gets the larger award. Awards divide left to right in integers, so 10 / 4 / 4
                  // is 0.
                  switch(this.scoreType) {
                  case 0:
                     lastKind = 0;
                     break;
                  // scoreType 1 awards a flat 10, or 30 when tripled, and reports pendingKind
                  // itself as lastKind.
                  case 1:
                     if (GameLevel.tripleNextLanding) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        GameLevel.tripleNextLanding = false;
                     } else {
                        this.score += 10 / repeatDivisor / timeDivisor;
                     }

                     lastKind = this.pendingKind;
                     this.scored = true;
                     break;
                  // scoreType 2 checks dice 0 and 1 against three pairs, each needing dice[2] to
                  // be 0. A listed pair earns 30 (90 tripled) with lastKind 6, 7 or 8; any other
                  // roll earns 20 (60) with lastKind 15.
                  case 2:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 2 && this.dice[1] == 1 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 6;
                        } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 7;
                        } else if (this.dice[0] == 5 && this.dice[1] == 1 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 8;
                        } else {
                           this.score += 60 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 2 && this.dice[1] == 1 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 6;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 7;
                     } else if (this.dice[0] == 5 && this.dice[1] == 1 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 8;
                     } else {
                        this.score += 20 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  // scoreType 3 checks three dice with dice[3] at 0. The two listed sequences earn
                  // 80 (240 tripled) with lastKind 9 or 10; anything else earns 40 (120) with
                  // lastKind 15.
                  case 3:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 3 && this.dice[1] == 2 && this.dice[2] == 4 && this.dice[3] == 0) {
                           this.score += 240 / repeatDivisor / timeDivisor;
                           lastKind = 9;
                        } else if (this.dice[0] == 1 && this.dice[1] == 5 && this.dice[2] == 4 && this.dice[3] == 0) {
                           this.score += 240 / repeatDivisor / timeDivisor;
                           lastKind = 10;
                        } else {
                           this.score += 120 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 3 && this.dice[1] == 2 && this.dice[2] == 4 && this.dice[3] == 0) {
                        this.score += 80 / repeatDivisor / timeDivisor;
                        lastKind = 9;
                     } else if (this.dice[0] == 1 && this.dice[1] == 5 && this.dice[2] == 4 && this.dice[3] == 0) {
                        this.score += 80 / repeatDivisor / timeDivisor;
                        lastKind = 10;
                     } else {
                        this.score += 40 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  // scoreType 4 checks four dice with dice[4] at 0. The three sequences earn 200,
                  // 180 and 250 (tripled 600, 540, 750) with lastKind 11 to 13, otherwise 100
                  // (300). Example: the first sequence with 2 matches and a 7000 ms interval adds
                  // 200 / 2 / 2 = 50.
                  case 4:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 2 && this.dice[1] == 3 && this.dice[2] == 1 && this.dice[3] == 4 && this.dice[4] == 0) {
                           this.score += 600 / repeatDivisor / timeDivisor;
                           lastKind = 11;
                        } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 4 && this.dice[3] == 3 && this.dice[4] == 0) {
                           this.score += 540 / repeatDivisor / timeDivisor;
                           lastKind = 12;
                        } else if (this.dice[0] == 2 && this.dice[1] == 5 && this.dice[2] == 2 && this.dice[3] == 5 && this.dice[4] == 0) {
                           this.score += 750 / repeatDivisor / timeDivisor;
                           lastKind = 13;
                        } else {
                           this.score += 300 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 2 && this.dice[1] == 3 && this.dice[2] == 1 && this.dice[3] == 4 && this.dice[4] == 0) {
                        this.score += 200 / repeatDivisor / timeDivisor;
                        lastKind = 11;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 4 && this.dice[3] == 3 && this.dice[4] == 0) {
                        this.score += 180 / repeatDivisor / timeDivisor;
                        lastKind = 12;
                     } else if (this.dice[0] == 2 && this.dice[1] == 5 && this.dice[2] == 2 && this.dice[3] == 5 && this.dice[4] == 0) {
                        this.score += 250 / repeatDivisor / timeDivisor;
                        lastKind = 13;
                     } else {
                        this.score += 100 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  // scoreType 5 and any higher value check five dice with dice[5] at 0. The one
                  // sequence earns 300 (900 tripled) with lastKind 14; anything else earns 200
                  // (600) with lastKind 15.
                  default:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 2 && this.dice[3] == 1 && this.dice[4] == 5 && this.dice[5] == 0) {
                           this.score += 900 / repeatDivisor / timeDivisor;
                           lastKind = 14;
                        } else {
                           this.score += 600 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 2 && this.dice[3] == 1 && this.dice[4] == 5 && this.dice[5] == 0) {
                        this.score += 300 / repeatDivisor / timeDivisor;
                        lastKind = 14;
                     } else {
                        this.score += 200 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                  }
               }

               // Clearing the roll state readies the lane for its next jump. matches is recounted
               // from history at each landing rather than carried over.
               this.scoreType = 0;
               this.pendingKind = 0;
               this.turns = 0;
               this.matches = 0;

               for(int index = 0; index < 6; ++index) {
                  this.dice[index] = 0;
               }
            }
         } else if ((this.state & 1) != 0) {
            if (distance < 8) {
               lift = 0;
               this.sprite.setCurrentFrame(8);
            } else if (distance < 24) {
               lift = distance / 6;
               if (this.pendingKind != 5) {
                  this.sprite.setCurrentFrame(8);
               } else {
                  this.sprite.setCurrentFrame(39);
               }
            } else if (distance < 56) {
               lift = 3 * distance / 4 - 14;
               // As in state 2, kinds 1 and 4 share a frame in this band and split at the top.
               switch(this.pendingKind) {
               case 1:
               case 4:
                  this.sprite.setCurrentFrame(23);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(27);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(31);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(40);
                  break;
               default:
                  this.sprite.setCurrentFrame(18);
               }
            } else if (distance < 64) {
               lift = 28;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(24);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(28);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(32);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(34);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(41);
                  break;
               default:
                  this.sprite.setCurrentFrame(19);
               }
            } else if (distance < 72) {
               lift = 28;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(24);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(28);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(32);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(34);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(42);
                  break;
               default:
                  this.sprite.setCurrentFrame(19);
               }
            } else if (distance < 112) {
               lift = -7 * distance / 10 + 78;
               switch(this.pendingKind) {
               case 1:
                  this.sprite.setCurrentFrame(24);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(28);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(32);
                  break;
               case 4:
                  this.sprite.setCurrentFrame(34);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(39);
                  break;
               default:
                  this.sprite.setCurrentFrame(19);
               }
            } else if (distance < 120) {
               lift = 0;
               switch(this.pendingKind) {
               case 1:
               case 4:
                  this.sprite.setCurrentFrame(23);
                  break;
               case 2:
                  this.sprite.setCurrentFrame(27);
                  break;
               case 3:
                  this.sprite.setCurrentFrame(31);
                  break;
               case 5:
                  this.sprite.setCurrentFrame(39);
                  break;
               default:
                  this.sprite.setCurrentFrame(18);
               }
            } else if (distance < 128) {
               lift = distance / 2 - 60;
               switch(this.pendingKind) {
               case 5:
                  this.sprite.setCurrentFrame(39);
                  break;
               default:
                  this.sprite.setCurrentFrame(8);
               }
            } else if (distance < 136) {
               lift = distance / 2 - 60;
               this.sprite.setCurrentFrame(8);
            } else {
               // Landing for state 1: the stinger, busy and scoring steps run in the same order as
               // in the state 2 landing.
               lift = 0;
               this.setState(0);
               if (this.pendingKind != 0) {
                  GameLevel.playStinger();
                  GameLevel.resumeAfterStinger = true;
               }

               this.busy = false;
               // Captured before the scoring below can clear tripleNextLanding.
               GameLevel.lastLandingTripled = GameLevel.tripleNextLanding;
               if (this.pendingKind != 0) {
                  ++this.round;
                  long interval = 0L;
                  if (this.round == 1) {
                     this.startTime = System.currentTimeMillis();
                  } else {
                     interval = System.currentTimeMillis() - this.startTime;
                     this.startTime = System.currentTimeMillis();
                  }

                  this.storeRoll(this.round);
                  // Compares the five stored rows with the current roll before shiftHistory
                  // appends it.
                  if (this.round > 5) {
                     int sameCount = 0;

                     for(int row = 0; row < 5; ++row) {
                        for(int col = 0; col < 6; ++col) {
                           if (this.history[col + row * 6] == this.dice[col]) {
                              ++sameCount;
                           }
                        }

                        if (sameCount == 6) {
                           ++this.matches;
                        }

                        sameCount = 0;
                     }
                  }

                  this.shiftHistory(this.round);
                  int repeatDivisor = 1;
                  // When doubled is set, 0 is switched on, which takes the default divisor of 1.
                  switch(this.doubled ? 0 : this.matches) {
                  case 2:
                     repeatDivisor = 2;
                     break;
                  case 3:
                  case 4:
                     repeatDivisor = 4;
                     break;
                  case 5:
                     repeatDivisor = 100000000;
                     break;
                  default:
                     repeatDivisor = 1;
                  }

                  int timeDivisor = 1;
                  // Same interval bands: up to 5000 ms keeps the award, up to 10000 halves it, and
                  // longer quarters it.
                  if (interval <= 5000L) {
                     timeDivisor = 1;
                  } else if (interval > 5000L && interval <= 10000L) {
                     timeDivisor = 2;
                  } else if (interval > 10000L) {
                     timeDivisor = 4;
                  }

                  // Same award table as the state 2 landing, with the same tripling and
                  // left-to-right integer division.
                  switch(this.scoreType) {
                  case 0:
                     lastKind = 0;
                     break;
                  case 1:
                     if (GameLevel.tripleNextLanding) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        GameLevel.tripleNextLanding = false;
                     } else {
                        this.score += 10 / repeatDivisor / timeDivisor;
                     }

                     lastKind = this.pendingKind;
                     this.scored = true;
                     break;
                  case 2:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 2 && this.dice[1] == 1 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 6;
                        } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 7;
                        } else if (this.dice[0] == 5 && this.dice[1] == 1 && this.dice[2] == 0) {
                           this.score += 90 / repeatDivisor / timeDivisor;
                           lastKind = 8;
                        } else {
                           this.score += 60 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 2 && this.dice[1] == 1 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 6;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 7;
                     } else if (this.dice[0] == 5 && this.dice[1] == 1 && this.dice[2] == 0) {
                        this.score += 30 / repeatDivisor / timeDivisor;
                        lastKind = 8;
                     } else {
                        this.score += 20 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  case 3:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 3 && this.dice[1] == 2 && this.dice[2] == 4 && this.dice[3] == 0) {
                           this.score += 240 / repeatDivisor / timeDivisor;
                           lastKind = 9;
                        } else if (this.dice[0] == 1 && this.dice[1] == 5 && this.dice[2] == 4 && this.dice[3] == 0) {
                           this.score += 240 / repeatDivisor / timeDivisor;
                           lastKind = 10;
                        } else {
                           this.score += 120 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 3 && this.dice[1] == 2 && this.dice[2] == 4 && this.dice[3] == 0) {
                        this.score += 80 / repeatDivisor / timeDivisor;
                        lastKind = 9;
                     } else if (this.dice[0] == 1 && this.dice[1] == 5 && this.dice[2] == 4 && this.dice[3] == 0) {
                        this.score += 80 / repeatDivisor / timeDivisor;
                        lastKind = 10;
                     } else {
                        this.score += 40 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  case 4:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 2 && this.dice[1] == 3 && this.dice[2] == 1 && this.dice[3] == 4 && this.dice[4] == 0) {
                           this.score += 600 / repeatDivisor / timeDivisor;
                           lastKind = 11;
                        } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 4 && this.dice[3] == 3 && this.dice[4] == 0) {
                           this.score += 540 / repeatDivisor / timeDivisor;
                           lastKind = 12;
                        } else if (this.dice[0] == 2 && this.dice[1] == 5 && this.dice[2] == 2 && this.dice[3] == 5 && this.dice[4] == 0) {
                           this.score += 750 / repeatDivisor / timeDivisor;
                           lastKind = 13;
                        } else {
                           this.score += 300 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 2 && this.dice[1] == 3 && this.dice[2] == 1 && this.dice[3] == 4 && this.dice[4] == 0) {
                        this.score += 200 / repeatDivisor / timeDivisor;
                        lastKind = 11;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 4 && this.dice[3] == 3 && this.dice[4] == 0) {
                        this.score += 180 / repeatDivisor / timeDivisor;
                        lastKind = 12;
                     } else if (this.dice[0] == 2 && this.dice[1] == 5 && this.dice[2] == 2 && this.dice[3] == 5 && this.dice[4] == 0) {
                        this.score += 250 / repeatDivisor / timeDivisor;
                        lastKind = 13;
                     } else {
                        this.score += 100 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                     break;
                  default:
                     if (GameLevel.tripleNextLanding) {
                        if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 2 && this.dice[3] == 1 && this.dice[4] == 5 && this.dice[5] == 0) {
                           this.score += 900 / repeatDivisor / timeDivisor;
                           lastKind = 14;
                        } else {
                           this.score += 600 / repeatDivisor / timeDivisor;
                           lastKind = 15;
                        }

                        GameLevel.tripleNextLanding = false;
                     } else if (this.dice[0] == 4 && this.dice[1] == 3 && this.dice[2] == 2 && this.dice[3] == 1 && this.dice[4] == 5 && this.dice[5] == 0) {
                        this.score += 300 / repeatDivisor / timeDivisor;
                        lastKind = 14;
                     } else {
                        this.score += 200 / repeatDivisor / timeDivisor;
                        lastKind = 15;
                     }

                     this.scored = true;
                  }
               }

               // Clears the roll state so the next jump starts with empty dice and no matches.
               this.scoreType = 0;
               this.pendingKind = 0;
               this.turns = 0;
               this.matches = 0;

               for(int index = 0; index < 6; ++index) {
                  this.dice[index] = 0;
               }
            }
         }
      }

      // 0 on the ground and at landing; render subtracts it from y.
      return lift;
   }

   /**
    * Copies dice[0] to dice[5] into row round - 1 of history for rounds 1 to 5; round 3 writes
    * indices 12 to 17. Later rounds leave history to shiftHistory.
    */
   private void storeRoll(int round) {
      int index;
      if (round <= 5) {
         for(index = (round - 1) * 6; index < (round - 1) * 6 + 6; ++index) {
            this.history[index] = this.dice[index - 6 * (round - 1)];
         }
      }

   }

   /**
    * Moves rows 1 to 4 up into rows 0 to 3 and writes the current dice into row 4, indices 24 to
    * 29. history then holds the five most recent rolls, oldest first. Copying upward from index 0
    * reads each source before it is overwritten.
    */
   private void shiftHistory(int round) {
      if (round > 5) {
         int index;
         for(index = 0; index < 24; ++index) {
            this.history[index] = this.history[index + 6];
         }

         for(index = 0; index < 6; ++index) {
            this.history[index + 24] = this.dice[index];
         }
      }

   }
}
