/*
 * Runs one play session as a GameScreen: isDone advances the game by one frame and render draws
 * it, and both branch on the shared state and phase fields. Levels below 15 are races, where units
 * 1 and 2 steer toward path points and the three units are ranked by hits, moves and distance.
 * Levels 15 and up are timed, with pickup items, a countdown clock and key presses recorded into
 * unit 0's dice array. The state 0 frame loads the level, then a countdown of 1000 ms steps moves
 * the wait state to running, and slowing then finishing settles the results and hands over to a
 * new MainScreen. Key handlers and setVisible switch into a paused state and restore the saved
 * state afterwards, with pauseOffset carrying the paused time back into the timed clock.
 */
package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameCanvas;
import fensaro.game.GameScreen;
import fensaro.game.GameUtil;
import fensaro.game.Scene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayScene implements GameScreen {
    /**
     * Set after each gate hit to -1 when the next path point has a larger x than the one just
     * passed, otherwise 1; starts at -2.
     */
    private int heading = -2;
    private boolean stalled = false;
    /**
     * Segment tested against the gates: indices 0 and 1 hold where unit 0's center will be after
     * this frame's move, 2 and 3 its current center.
     */
    private int[] pathPoints;
    /**
     * Five records of six ints, rebuilt for each gate in updatePlayer and passed with pathPoints
     * to GameUtil.classifyPoint.
     */
    private int[] hitPolygon;
    /**
     * points index of the gate crossed most recently; updatePlayer's gate scan skips it, so one
     * crossing is not tested again on the following frames. It starts at 0, which matches no gate,
     * since gates start at index 6.
     */
    private int lastHitIndex;
    /**
     * Minus the sign of the last horizontal key input; fed to unit 0's moveToward while the unit's
     * low two state bits are clear.
     */
    private int steerInput;
    /**
     * Offsets kept within plus or minus maxScrollX and maxScrollY by scrollCamera; placeRadarArrow
     * adds them to the player's position.
     */
    private int scrollX;
    private int scrollY;
    /**
     * A quarter of the screen size, set in initialize: a width of 176 gives 176 * 50 / 100 / 2 =
     * 44.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * This frame's movement of unit 0 from advanceAlongPath; cleared before each fill because the
     * diagonal branch adds into it.
     */
    private int[] moveDelta;
    /**
     * Same as moveDelta for the computer units, reused for each of them in turn.
     */
    private int[] tempDelta;
    private int lastX;
    private int lastY;
    private AnimatedSprite radar;
    public GameLevel track;
    /**
     * One of 0 (not loaded), stateWait, stateRun, stateSlowing, stateFinished or statePaused;
     * isDone and render test its bits as well as its value.
     */
    private int state;
    /**
     * State to go back to when the pause ends.
     */
    private int savedState;
    private boolean firstRun = true;
    private boolean skipMove;
    private boolean resetRequested = false;
    /**
     * In race levels this counts up from the start of running; in levels 15 and up it holds the
     * remaining time, counting down from timeLimitMs.
     */
    private int elapsedMs;
    private int timeLimitMs;
    private long messageUntil;
    /**
     * Score gained since the previous scoring message, computed in checkTimers and shown by
     * drawScore.
     */
    private int bonus;
    private int prevScore;
    /**
     * Counts highlighted frames of the HUD message box; 3 means no highlight is left, which is
     * where resetTimers leaves it.
     */
    private int messageStep;
    private int blinkCount;
    private boolean showMessage;
    private boolean blinkPending;
    private boolean blinkDone;
    private boolean raceStartPending;
    /**
     * Counts rendered frames while the border flash is active.
     */
    private int flashTicks;
    private boolean flashActive;
    /**
     * Holds the time the pause began while paused, then the paused duration after
     * setVisible(false), until isDone folds it into GameLevel.elapsed.
     */
    private long pauseOffset;
    private int lastMessageId;
    private boolean messageShowing;
    private long messageStart;
    private int lastSteer;
    private Random random;
    /**
     * Aim offsets for unit 1 (offsetX, offsetY) and unit 2 (offsetX2, offsetY2), added to each
     * unit's path point so the two aim at different spots.
     */
    private int offsetX;
    private int offsetY;
    private int offsetX2;
    private int offsetY2;
    private boolean promptShown;
    private boolean sceneStarted;
    /**
     * Side chosen for sliding along a marker; canSteer blocks a new choice until 900 ms after
     * lastSteerTime.
     */
    private boolean preferLeft;
    private boolean canSteer;
    private long lastSteerTime;
    /**
     * Time at which a computer unit first reported a non-zero getElapsed; 30000 ms later
     * updateCars switches to stateSlowing.
     */
    private long hitTime;
    private boolean hitFlag;
    /**
     * Gates counted by unit 0 since the last advanceWithHit that returned true; at half the gate
     * count it is passed as that call's finished argument.
     */
    private int hitCount;
    /**
     * Set when unit 0 crosses the last gate in points; cleared together with hitCount.
     */
    private boolean finished;
    /**
     * Countdown step: -1 before the first isDone, 0 to 3 while the countdown text shows, 4
     * afterwards (radar shown in race levels), 5 once finished.
     */
    private int phase;
    private long phaseDeadline;
    /**
     * Tile size in pixels, used for the computers' aim shift and for the track's pixel bounds from
     * cols and rows.
     */
    private final int tileSize;
    /**
     * Margin past the tile grid that unit 0 may travel in levels 15 and up; race levels use 64.
     */
    private final int maxSpan;
    /**
     * Bit 0x40 is set in stateWait (65), stateRun (194), stateSlowing (195) and statePaused (197),
     * and render tests it to decide whether to paint the scene. The last three also carry bit
     * 0x80, so all of them pass isDone's update test (state & 0xC0) == 192.
     */
    private final int stateWait;
    private final int stateRun;
    private final int stateSlowing;
    private final int stateFinished;
    private final int statePaused;
    private final int noIndex;
    /**
     * pauseNone while playing; pauseMenu and pauseConfirm pick the prompt render draws while
     * paused; pauseQuit once a quit is confirmed or start() runs.
     */
    private final int pauseNone;
    private final int pauseMenu;
    private final int pauseConfirm;
    private final int pauseQuit;
    private int pauseMode;
    
    /**
     * The constants are assigned before initialize, which reads pauseNone.
     */
    public PlayScene() {
        this.pathPoints = new int[4];
        this.hitPolygon = new int[30];
        this.canSteer = true;
        this.moveDelta = new int[2];
        this.tempDelta = new int[2];
        this.tileSize = 64;
        this.maxSpan = 192;
        this.stateWait = 65;
        this.stateRun = 194;
        this.stateSlowing = 195;
        this.stateFinished = 4;
        this.statePaused = 197;
        this.noIndex = -1;
        this.pauseNone = 0;
        this.pauseMenu = 1;
        this.pauseConfirm = 2;
        this.pauseQuit = 3;
        this.initialize();
    }
    
    /**
     * Creates the GameLevel and returns to state 0 with phase -1, so the next isDone loads the
     * level and starts the countdown.
     */
    private void initialize() {
        this.track = new GameLevel();
        this.state = 0;
        this.phase = -1;
        this.pauseMode = this.pauseNone;
        this.steerInput = 0;
        this.maxScrollX = Scene.screenWidth * 50 / 100 / 2;
        this.maxScrollY = Scene.screenHeight * 50 / 100 / 2;
        this.resetTimers();
    }
    
    /**
     * Called from isDone in state 0. Loads images and sounds, places unit 0 on points 0 and 1 and,
     * in race levels, units 1 and 2 on points 2 to 5, adds the sprites to the scene and centers
     * the camera on unit 0.
     */
    private void loadLevel(final int levelIndex) {
        this.loadImages();
        GameLevel.playAmbient("/Wb.bin");
        GameLevel.resumeAmbient();
        // Race levels start one effect with false and timed levels another with true; render
        // passes the same boolean to stopEffect at the finish.
        if (levelIndex < 15) {
            GameLevel.playEffect("/Wd.bin", false);
        }
        else {
            GameLevel.playEffect("/Wc.bin", true);
        }
        GameLevel.muted = false;
        // The radar uses image slot 37, which loadImages fills from /radar.png, so loadImages has
        // to run first.
        this.radar = new AnimatedSprite(MainScreen.images[37], 20, 20);
        this.track.loadLevel(levelIndex, 0);
        final DiceLane unit = GameLevel.units[0];
        unit.reset();
        // Centers the sprite on the start point by subtracting half its size.
        unit.sprite.setPosition(GameLevel.points[0] - unit.sprite.width / 2, GameLevel.points[1] - unit.sprite.height / 2);
        unit.start();
        // Race levels face unit 0 along the line from the first gate (points 6 and 7) to the next
        // point (8 and 9); timed levels use course 8.
        if (GameLevel.level < 15) {
            unit.setCourse(GameLevel.directionFor(GameLevel.points[8] - GameLevel.points[6], GameLevel.points[9] - GameLevel.points[7]));
        }
        else {
            unit.setCourse(8);
        }
        unit.sprite.setCurrentFrame(unit.getFacing());
        GameLevel.updateSortKey(unit);
        if (GameLevel.level < 15) {
            final DiceLane[] computers = new DiceLane[2];
            // Seeded from the frame time; the generator supplies the aim jitter in updateCars.
            this.random = new Random();
            this.random.setSeed(GameCanvas.lastFrameTime);
            for (int i = 0; i < 2; ++i) {
                computers[i] = GameLevel.units[i + 1];
                computers[i].reset();
                // Each computer starts one hit below what reset gives it, and hits are the first
                // thing rankCars compares.
                computers[i].hits--;
                final AnimatedSprite sprite = computers[i].sprite;
                // The computers' two track layers go into the scene before their sprites;
                // updateSortKey and sortByDepth reorder by depth on each running frame.
                GameLevel.scene.add(computers[i].track);
                GameLevel.scene.add(computers[i].track2);
                computers[i].speed = 0;
                computers[i].bumpFrame();
                // Computers copy unit 0's course and use it as their sprite frame.
                computers[i].setCourse(unit.getCourse());
                sprite.setPosition(GameLevel.points[2 * i + 2] - (sprite.width >> 1), GameLevel.points[2 * i + 3] - (sprite.height >> 1));
                sprite.setCurrentFrame(unit.getCourse());
                GameLevel.updateSortKey(computers[i]);
            }
            GameLevel.scene.add(computers[0].sprite);
            GameLevel.scene.add(computers[1].sprite);
        }
        GameLevel.scene.add(unit.track);
        GameLevel.scene.add(unit.track2);
        GameLevel.scene.add(unit.sprite);
        // On the first load tempDelta and the scroll offsets are zero, so the offsets stay zero
        // and the camera is centered on unit 0.
        this.scrollCamera(unit, this.tempDelta);
    }
    
    /**
     * Runs one frame of game logic and always returns true. States passing the 0xC0 test move
     * units, state 0 loads, stateWait waits for the countdown, and stateFinished settles places
     * and scores and schedules a new MainScreen. The phase countdown and checkTimers run on every
     * call whatever the state.
     */
    public boolean isDone() {
        if ((this.state & 0xC0) == 192) {
            GameLevel.updateUnits();
            if (GameLevel.level < 15) {
                // Race time counts up from GameLevel.elapsed, which is stamped with the frame time
                // when running starts.
                this.elapsedMs = (int)(System.currentTimeMillis() - GameLevel.elapsed);
            }
            else if (this.pauseMode == this.pauseNone) {
                // Remaining time is the limit minus the time since start, with the paused duration
                // in pauseOffset added to the start. Example: limit 120000, 30000 ms since start,
                // 5000 of them paused, gives 95000. Adding the offset into elapsed and clearing it
                // keeps later frames from subtracting it twice.
                this.elapsedMs = (int)(this.timeLimitMs - (System.currentTimeMillis() - (GameLevel.elapsed + this.pauseOffset)));
                if (this.pauseOffset != 0L) {
                    GameLevel.elapsed += this.pauseOffset;
                    this.pauseOffset = 0L;
                }
            }
            if (GameLevel.level < 15) {
                // Computers move before the player and ranking follows both moves, so places
                // reflect this frame's positions.
                this.updateCars();
            }
            this.updatePlayer();
            if (GameLevel.level < 15) {
                this.rankCars(false);
            }
            // Sort keys are refreshed for all three units on every frame, in both modes.
            for (int i = 0; i <= 2; ++i) {
                GameLevel.updateSortKey(GameLevel.units[i]);
            }
            // sortByDepth runs on the keys just refreshed, so the draw order matches this frame's
            // positions.
            GameLevel.scene.sortByDepth();
        }
        else if (this.state == 0) {
            this.loadLevel(GameLevel.level);
            // Overwrites six bytes of the digit buffer whose offset is stored at 4415, the same
            // buffer drawPanel writes the score into, with the value 32.
            final byte[] heap = GameCanvas.getHeap(0);
            for (int j = 0; j < 6; ++j) {
                heap[GameUtil.readShort(heap, 4415) + j] = 32;
            }
            if (GameLevel.level > 14) {
                // Level 15 and up runs for 120000 ms, plus 10000 each time updatePlayer sees
                // GameLevel.timeBonusPending. Units 1 and 2 get fixed scores of 1500 and 1000 to
                // rank against.
                this.timeLimitMs = 120000;
                GameLevel.units[0].scoreType = 0;
                GameLevel.units[0].turns = 0;
                // dice has six slots, matching the scoreType <= 5 checks in the key handlers.
                GameLevel.units[0].dice = new int[6];
                GameLevel.units[0].history = new int[30];
                GameLevel.units[0].round = 0;
                this.track.cursor = 0;
                GameLevel.units[0].score = 0;
                GameLevel.units[1].score = 1500;
                GameLevel.units[2].score = 1000;
                this.sceneStarted = false;
            }
            else {
                // Race levels reset the player's racePoints, the border flash, the pause offset
                // and the gate counters.
                GameLevel.units[0].racePoints = 0;
                this.flashTicks = 0;
                this.flashActive = false;
                this.pauseOffset = 0L;
                this.hitFlag = false;
                this.hitCount = 0;
                this.finished = false;
            }
            // The phase switch below runs on this same call, so the countdown starts on the frame
            // the level loads.
            this.state = this.stateWait;
        }
        else if (this.state == this.stateWait) {
            // phase reaches 3 about three seconds after the first isDone: 0 at once, then one step
            // per 1000 ms. elapsed is stamped here, so race time leaves the countdown out.
            if (this.phase >= 3) {
                this.state = this.stateRun;
                GameLevel.elapsed = GameCanvas.lastFrameTime;
            }
        }
        else if (this.state == this.stateFinished) {
            // phase 5 stops the countdown switch and the radar. Computer racePoints come from the
            // gate count: with points.length 27, gateCount is 12, unit 1 gets 85 * 12 / 100 * 10 =
            // 100 and unit 2 gets 90.
            this.phase = 5;
            MainScreen.soundEnabled = true;
            final int gateCount = (GameLevel.points.length - 3) / 2;
            GameLevel.units[1].racePoints = 85 * gateCount / 100 * 10;
            GameLevel.units[2].racePoints = 75 * gateCount / 100 * 10;
            if (GameLevel.level < 15) {
                // rankCars(true) recomputes places even when unit 0's finished flag is set; places
                // 0, 1 and 2 then earn 150, 100 and 50 points.
                this.rankCars(true);
                for (int k = 0; k < 3; ++k) {
                    switch (GameLevel.units[k].phase) {
                        case 0: {
                            GameLevel.units[k].racePoints += 150;
                            break;
                        }
                        case 1: {
                            GameLevel.units[k].racePoints += 100;
                            break;
                        }
                        case 2: {
                            GameLevel.units[k].racePoints += 50;
                            break;
                        }
                    }
                }
            }
            // phase is cleared and reused for the final order, by racePoints in race levels and by
            // score in timed levels, replacing the rank from rankCars.
            GameLevel.units[0].phase = 0;
            GameLevel.units[1].phase = 0;
            GameLevel.units[2].phase = 0;
            if (GameLevel.level < 15) {
                // Each of the pairs (0,1), (1,2) and (2,0) adds one to the loser's phase, so phase
                // ends as the number of units ahead: 0, 1 or 2. Ties go to the lower index. That
                // makes every rank distinct, so finishOrder below gets one unit per slot.
                for (int l = 0; l <= 2; ++l) {
                    final int next = (l + 1) % 3;
                    final DiceLane unit = GameLevel.units[l];
                    final DiceLane nextUnit = GameLevel.units[next];
                    if (unit.racePoints > nextUnit.racePoints || (unit.racePoints == nextUnit.racePoints && l < next)) {
                        nextUnit.phase++;
                    }
                    else {
                        unit.phase++;
                    }
                }
            }
            else {
                // Same pairwise ranking as above, but by score instead of racePoints.
                for (int l = 0; l <= 2; ++l) {
                    final int next = (l + 1) % 3;
                    final DiceLane unit = GameLevel.units[l];
                    final DiceLane nextUnit = GameLevel.units[next];
                    if (unit.score > nextUnit.score || (unit.score == nextUnit.score && l < next)) {
                        nextUnit.phase++;
                    }
                    else {
                        unit.phase++;
                    }
                }
            }
            for (int i = 0; i < 3; ++i) {
                GameLevel.finishOrder[GameLevel.units[i].phase] = GameLevel.units[i];
            }
            Splashdown.gameCanvas.setNextScene(new MainScreen(false));
        }
        // Each countdown step lasts 1000 ms from the frame that started it, and phases 4 and 5 are
        // left alone. Example: a first call at 0 sets the deadline to 1000; the first frame after
        // 1000 moves to phase 1 with a deadline 1000 past that frame.
        switch (this.phase) {
            case -1: {
                this.phaseDeadline = GameCanvas.lastFrameTime + 1000;
                this.phase = 0;
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.phaseDeadline < GameCanvas.lastFrameTime) {
                    ++this.phase;
                    this.phaseDeadline = GameCanvas.lastFrameTime + 1000;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs on every call, so score messages and timer blinks are scheduled even before the
        // level is running.
        this.checkTimers();
        return true;
    }
    
    /**
     * Clears to a solid color, then paints the scene and HUD in states with bit 0x40, the finish
     * message in stateFinished, the countdown text or the radar by phase, and the pause prompts by
     * pauseMode.
     */
    public void render(final Graphics graphics) {
        graphics.setColor(2450357);
        graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        if ((this.state & 0x40) != 0x0) {
            GameUtil.setClipRect(graphics, 0, 0, Scene.screenWidth, Scene.screenHeight);
            GameLevel.scene.paint(graphics);
            // While paused, the pause prompts below draw their own soft keys instead of 56 and 57.
            if (this.state != this.statePaused) {
                MainScreen.drawSoftKeys(graphics, 56, 57, false);
                MainScreen.onTransition(56, 57, false);
            }
            GameUtil.setCurrentFont(1);
            graphics.setColor(65280);
            // flashTicks goes up once per rendered frame while the flash is active. Odd ticks up
            // to 11 draw six nested one-pixel rectangles, a border six pixels thick, so the border
            // shows six times, and tick 13 ends the flash.
            if (this.flashActive) {
                ++this.flashTicks;
            }
            if (this.flashActive && this.flashTicks % 2 == 1 && this.flashTicks <= 12) {
                graphics.setColor(13434880);
                graphics.drawRect(0, 0, Scene.screenWidth - 1, Scene.screenHeight - 1);
                graphics.drawRect(1, 1, Scene.screenWidth - 3, Scene.screenHeight - 3);
                graphics.drawRect(2, 2, Scene.screenWidth - 5, Scene.screenHeight - 5);
                graphics.drawRect(3, 3, Scene.screenWidth - 7, Scene.screenHeight - 7);
                graphics.drawRect(4, 4, Scene.screenWidth - 9, Scene.screenHeight - 9);
                graphics.drawRect(5, 5, Scene.screenWidth - 11, Scene.screenHeight - 11);
            }
            else if (this.flashTicks > 12) {
                this.flashActive = false;
                this.flashTicks = 0;
            }
            this.drawHud(graphics);
        }
        // In race levels, once a gate sound has set promptShown and the effect player reports
        // state 300, the ambient track resumes once.
        if (GameLevel.level < 15 && GameLevel.soundEnabled && !this.sceneStarted && GameLevel.sfxPlayer.getState() == 300 && this.promptShown) {
            GameLevel.resumeAmbient();
            this.promptShown = false;
        }
        // The boolean passed to stopEffect matches the one loadLevel gave playEffect for the same
        // mode.
        if (this.state == this.stateFinished) {
            GameUtil.setCurrentFont(0);
            MainScreen.drawMessage(graphics, 55, true);
            GameLevel.stopAmbient();
            if (GameLevel.level < 15) {
                GameLevel.stopEffect(false);
                this.sceneStarted = true;
            }
            else {
                GameLevel.stopEffect(true);
                this.sceneStarted = true;
            }
        }
        switch (this.phase) {
            case 0:
            case 1:
            case 2:
            case 3: {
                final byte[] heap = GameCanvas.getHeap(0);
                GameUtil.setCurrentFont(0);
                // Text table entries are two-byte offsets at 4329 + 2 * index. Phases 0 and 1 both
                // show entry 63, phase 2 entry 64 and phase 3 entry 65, centered on the screen.
                final int textOffset = GameUtil.readShort(heap, 4329 + 2 * (63 + Math.max(1, this.phase) - 1));
                GameUtil.drawText(graphics, heap, textOffset, (Scene.screenWidth - GameUtil.textWidth(heap, textOffset)) / 2, (Scene.screenHeight - GameUtil.getFontHeight(0)) / 2, 0, 0);
                break;
            }
            case 4: {
                if (GameLevel.level < 15) {
                    // The radar arrow shows only after the countdown and only in race levels;
                    // placeRadarArrow positions it in updatePlayer.
                    this.radar.render(graphics);
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.state == this.statePaused) {
            switch (this.pauseMode) {
                case 1: {
                    GameUtil.setCurrentFont(0);
                    MainScreen.drawMessage(graphics, 56, false);
                    MainScreen.drawSoftKeys(graphics, 58, 57, false);
                    MainScreen.onTransition(58, 57, false);
                    break;
                }
                case 2: {
                    GameUtil.setCurrentFont(0);
                    MainScreen.drawMessage(graphics, 57, false);
                    MainScreen.drawSoftKeys(graphics, 34, 33, false);
                    MainScreen.onTransition(34, 33, false);
                    break;
                }
            }
        }
    }
    
    /**
     * Drives units 1 and 2 each frame in race levels. It detects gate passes with a box test, aims
     * at the current path point plus an offset, turns one heading step toward the aim and moves
     * along the new heading. A unit advances its path cursor when it comes within 21 px of its
     * aim.
     */
    private void updateCars() {
        for (int i = 0; i < 2; ++i) {
            final DiceLane diceLane = GameLevel.units[i + 1];
            final int centerX = diceLane.sprite.centerX();
            final int centerY = diceLane.sprite.centerY();
            final int cursor = diceLane.getCursor();
            final int pathX = GameLevel.points[cursor];
            final int pathY = GameLevel.points[cursor + 1];
            final int gateX = GameLevel.points[diceLane.getFrameCursor()];
            final int gateY = GameLevel.points[diceLane.getFrameCursor() + 1];
            final int prevGateX = GameLevel.points[diceLane.getFrameCursor() - 2];
            final int prevGateY = GameLevel.points[diceLane.getFrameCursor() - 1];
            // directions holds one entry per point pair, so a point index divided by 2 gives that
            // gate's direction.
            final byte gateDirection = GameLevel.directions[diceLane.getFrameCursor() / 2];
            boolean passed = false;
            // Gate index 6, the start line, is tested separately below with a line-side test.
            if (diceLane.getFrameCursor() != 6) {
                int boxLeft = gateX;
                int boxRight = gateX;
                int boxTop = gateY;
                int boxBottom = gateY;
                int approachSign = 0;
                int gateOffset = 0;
                // Directions 0 and 2 build a band 512 px wide around the gate's x that runs to
                // plus or minus 9999999 in y on the side away from the previous gate; directions 1
                // and 3 do the same with x and y swapped.
                switch (gateDirection) {
                    case 0:
                    case 2: {
                        boxLeft -= 256;
                        boxRight += 256;
                        approachSign = (gateDirection == 0) ? -1 : 1;
                        gateOffset = centerX - gateX;
                        if (prevGateY < gateY) {
                            boxBottom = 9999999;
                            break;
                        }
                        boxTop = -9999999;
                        break;
                    }
                    case 1:
                    case 3: {
                        boxTop -= 256;
                        boxBottom += 256;
                        approachSign = (gateDirection == 1) ? -1 : 1;
                        gateOffset = centerY - gateY;
                        if (prevGateX < gateX) {
                            boxRight = 9999999;
                            break;
                        }
                        boxLeft = -9999999;
                        break;
                    }
                }
                if (boxLeft <= centerX && centerX <= boxRight && boxTop <= centerY && centerY <= boxBottom) {
                    passed = true;
                    // approachSign is -1 for directions 0 and 1 and +1 for 2 and 3. When the unit's
                    // offset from the gate has the opposite sign or is zero, the unit gets 20 ticks
                    // at speed 15.
                    if (gateOffset * approachSign <= 0) {
                        diceLane.boostTicks = 20;
                    }
                }
            }
            // While boostTicks lasts, the unit's speed is forced to 15 on each frame.
            if (diceLane.boostTicks != 0) {
                diceLane.speed = 15;
                diceLane.boostTicks--;
            }
            // Start line: within 64 px of the gate on both axes and on the positive side of the
            // line from (startX, startY) to (endX, endY), by the sign of the cross product.
            if (diceLane.getFrameCursor() == 6 && Math.abs(gateX - centerX) <= 64 && Math.abs(gateY - centerY) <= 64 && (centerY - GameLevel.startY) * (GameLevel.endX - GameLevel.startX) > (GameLevel.endY - GameLevel.startY) * (centerX - GameLevel.startX)) {
                passed = true;
            }
            if (passed) {
                diceLane.bumpFrame();
            }
            // Even directions shift x by direction - 1 (0 gives -1, 2 gives +1); odd ones shift y
            // by direction - 2. The aim moves 2 * 64 / 3 = 42 px that way, and Java's truncation
            // toward zero makes the negative shift -42.
            final byte pathDirection = GameLevel.directions[cursor / 2];
            int shiftX = 0;
            int shiftY = 0;
            if (pathDirection % 2 == 0) {
                shiftX = pathDirection - 1;
            }
            else {
                shiftY = pathDirection - 2;
            }
            int aimX = pathX + shiftX * 2 * this.tileSize / 3;
            int aimY = pathY + shiftY * 2 * this.tileSize / 3;
            // Within 21 px of the offset aim on both axes, unit 1 advances its cursor and targets
            // the next point without the shift. One axis of the new offset gets 32 and the other
            // the jitter; nextInt() % 64 ranges from -63 to 63.
            if (i == 0 && Math.abs(aimX + this.offsetX - centerX) <= 21 && Math.abs(aimY + this.offsetY - centerY) <= 21) {
                diceLane.advance();
                final int nextCursor = diceLane.getCursor();
                aimX = GameLevel.points[nextCursor];
                aimY = GameLevel.points[nextCursor + 1];
                final byte nextDirection = GameLevel.directions[nextCursor / 2];
                final int jitter = this.random.nextInt();
                if (nextDirection % 2 == 0) {
                    this.offsetX = jitter % 64;
                    this.offsetY = 32;
                    // The 32 px offset takes the sign pointing from the unit toward the new
                    // point's y.
                    if (aimY < centerY) {
                        this.offsetY *= -1;
                    }
                }
                else {
                    this.offsetX = 32;
                    if (this.offsetX < centerX) {
                        this.offsetX *= -1;
                    }
                    this.offsetY = jitter % 64;
                }
            }
            else if (i == 1 && Math.abs(aimX + this.offsetX2 - centerX) <= 21 && Math.abs(aimY + this.offsetY2 - centerY) <= 21) {
                diceLane.advance();
                final int nextCursor = diceLane.getCursor();
                aimX = GameLevel.points[nextCursor];
                aimY = GameLevel.points[nextCursor + 1];
                final byte nextDirection = GameLevel.directions[nextCursor / 2];
                final int jitter = this.random.nextInt();
                if (nextDirection % 2 == 0) {
                    this.offsetX2 = jitter % 64;
                    this.offsetY2 = 32;
                    if (aimY < centerY) {
                        this.offsetY2 *= -1;
                    }
                }
                else {
                    this.offsetX2 = 32;
                    if (this.offsetX2 < centerX) {
                        this.offsetX2 *= -1;
                    }
                    this.offsetY2 = jitter % 64;
                }
            }
            // The 30-second timer starts on the first frame either computer reports a non-zero
            // getElapsed and is never restarted while hitFlag stays set.
            if (diceLane.getElapsed() != 0 && !this.hitFlag) {
                this.hitTime = System.currentTimeMillis();
                this.hitFlag = true;
            }
            if (this.hitFlag && System.currentTimeMillis() - this.hitTime > 30000L) {
                this.state = this.stateSlowing;
            }
            final int course = diceLane.getCourse();
            int toAimX;
            int toAimY;
            if (i == 0) {
                toAimX = aimX + this.offsetX - centerX;
                toAimY = aimY + this.offsetY - centerY;
            }
            else {
                toAimX = aimX + this.offsetX2 - centerX;
                toAimY = aimY + this.offsetY2 - centerY;
            }
            // angleTo turns by at most one of 16 heading steps per frame, so the computers curve
            // toward their aim.
            final int newHeading = this.angleTo(GameLevel.directionFor(toAimX, toAimY), course);
            diceLane.setCourse(newHeading);
            diceLane.sprite.setCurrentFrame(newHeading);
            // directionDeltas holds an (x, y) pair per heading; advanceAlongPath spreads it over
            // diceLane.steps pixels.
            final byte stepX = GameLevel.directionDeltas[newHeading * 2];
            final byte stepY = GameLevel.directionDeltas[newHeading * 2 + 1];
            diceLane.updateHitRatio(false);
            this.tempDelta[0] = 0;
            this.tempDelta[1] = 0;
            advanceAlongPath(stepX, stepY, diceLane.sprite, diceLane.steps, this.tempDelta);
            // Only a moving unit is rendered with the delta and has its hit boxes refreshed.
            if (diceLane.speed > 0) {
                diceLane.update();
                diceLane.render(this.tempDelta[0], this.tempDelta[1], this.track);
                diceLane.updateHitBoxes(GameLevel.pathData);
            }
            else if (this.state == this.stateSlowing) {
                diceLane.speed -= 10;
            }
            else {
                diceLane.update();
            }
        }
    }
    
    /**
     * Sets phase to each unit's place. More hits ranks first, then more moves, then the shorter
     * approximate distance to the unit's current path point. Each of the three pairs decides one
     * loser, whose phase goes up by one. While unit 0's finished flag is set, places stay as they
     * are unless forceRecount forces a recount.
     */
    public void rankCars(final boolean forceRecount) {
        if (!GameLevel.units[0].finished || forceRecount) {
            GameLevel.units[0].phase = 0;
            GameLevel.units[1].phase = 0;
            GameLevel.units[2].phase = 0;
            for (int i = 0; i < 3; ++i) {
                final DiceLane unit = GameLevel.units[i];
                final DiceLane nextUnit = GameLevel.units[(i + 1) % 3];
                if (unit.hits > nextUnit.hits) {
                    nextUnit.phase++;
                }
                else if (unit.hits < nextUnit.hits) {
                    unit.phase++;
                }
                else if (unit.moves > nextUnit.moves) {
                    nextUnit.phase++;
                }
                else if (unit.moves < nextUnit.moves) {
                    unit.phase++;
                }
                else {
                    // Equal hits and moves: the unit nearer its own current path point wins, and a
                    // distance tie goes to the first unit of the pair.
                    final int cursor = unit.getCursor();
                    final int nextCursor = nextUnit.getCursor();
                    final int pathX = GameLevel.points[cursor];
                    final int pathY = GameLevel.points[cursor + 1];
                    final int nextPathX = GameLevel.points[nextCursor];
                    final int nextPathY = GameLevel.points[nextCursor + 1];
                    final int toPathX = pathX - unit.sprite.centerX();
                    final int toPathY = pathY - unit.sprite.centerY();
                    final int nextToPathX = nextPathX - nextUnit.sprite.centerX();
                    final int nextToPathY = nextPathY - nextUnit.sprite.centerY();
                    if (GameUtil.approxDistance(toPathX, toPathY) <= GameUtil.approxDistance(nextToPathX, nextToPathY)) {
                        nextUnit.phase++;
                    }
                    else {
                        unit.phase++;
                    }
                }
            }
        }
    }
    
    /**
     * Moves unit 0 by one frame. It computes the intended move, tests that segment against every
     * gate in race levels, handles items and the clock in timed levels and applies slowing. It
     * then resolves the track bounds and, in timed levels, the markers before rendering the move
     * and scrolling the camera. Gate tests use the move before clipping, and the bounds and marker
     * code may zero or restore moveX and moveY before render applies them.
     */
    private void updatePlayer() {
        final DiceLane diceLane = GameLevel.units[0];
        final int course = diceLane.getCourse();
        final byte stepX = GameLevel.directionDeltas[2 * course];
        final byte stepY = GameLevel.directionDeltas[2 * course + 1];
        this.moveDelta[0] = 0;
        this.moveDelta[1] = 0;
        advanceAlongPath(stepX, stepY, diceLane.sprite, diceLane.steps, this.moveDelta);
        final int centerX = diceLane.sprite.centerX();
        final int centerY = diceLane.sprite.centerY();
        final int nextX = centerX + this.moveDelta[0];
        final int nextY = centerY + this.moveDelta[1];
        this.pathPoints[0] = nextX;
        this.pathPoints[1] = nextY;
        this.pathPoints[2] = centerX;
        this.pathPoints[3] = centerY;
        if (GameLevel.level < 15) {
            final int cursor = diceLane.getCursor();
            final int pathX = GameLevel.points[cursor];
            final int pathY = GameLevel.points[cursor + 1];
            int hitPoint = this.noIndex;
            // Gate pairs start at index 6; indices 0 to 5 hold the three start positions used by
            // loadLevel.
            for (int i = 6; i < GameLevel.points.length; i += 2) {
                if (i != this.lastHitIndex) {
                    final int gateX = GameLevel.points[i];
                    final int gateY = GameLevel.points[i + 1];
                    int halfLength;
                    int gateAngle;
                    // The start line takes its angle and half its length from its own end points.
                    if (i == 6) {
                        final int lineDx = GameLevel.endX - GameLevel.startX;
                        final int lineDy = GameLevel.endY - GameLevel.startY;
                        halfLength = GameUtil.approxDistance(lineDx, lineDy) / 2;
                        gateAngle = GameLevel.directionFor(lineDx, lineDy);
                    }
                    else {
                        // Other gates take a 16-step angle of 0, 4, 8 or 12 from their direction,
                        // with 0 and 8 swapped by 8 - angle, and a fixed half length of 128.
                        gateAngle = 4 * GameLevel.directions[i / 2];
                        if (gateAngle % 8 == 0) {
                            gateAngle = 8 - gateAngle;
                        }
                        halfLength = 128;
                    }
                    // The fixed-point length times the angles entry for gateAngle gives the vector
                    // from the gate point to one end, converted back to whole pixels.
                    final int fixedLength = GameUtil.toFixed(halfLength);
                    final int fixedAlongX = GameUtil.fixedMul(fixedLength, GameLevel.angles[2 * gateAngle]);
                    final int fixedAlongY = GameUtil.fixedMul(fixedLength, GameLevel.angles[2 * gateAngle + 1]);
                    final int alongX = GameUtil.fixedToInt(fixedAlongX);
                    final int alongY = GameUtil.fixedToInt(fixedAlongY);
                    // side is a quarter turn (4 of 16 steps) back from the gate angle, and its
                    // unit delta offsets records three to five. The nudge is a step of one pixel
                    // perpendicular to the gate vector and gives records one and two their spread.
                    final int side = GameUtil.floorMod(gateAngle - 4, 16);
                    final byte sideX = GameLevel.directionDeltas[2 * side];
                    final byte sideY = GameLevel.directionDeltas[2 * side + 1];
                    final int nudgeY = -GameUtil.sign(alongX);
                    final int nudgeX = GameUtil.sign(alongY);
                    // Records one and two are the gate segment moved by minus and plus the nudge.
                    // Records three and four run from the two ends of the gate toward side, and
                    // record five runs from the gate point toward side, ending with 1 and then 1
                    // for the start line or 2 otherwise.
                    this.hitPolygon[0] = gateX + alongX - nudgeX;
                    this.hitPolygon[1] = gateY + alongY - nudgeY;
                    this.hitPolygon[2] = gateX - nudgeX;
                    this.hitPolygon[3] = gateY - nudgeY;
                    this.hitPolygon[4] = 128;
                    this.hitPolygon[5] = 0;
                    this.hitPolygon[6] = gateX + alongX + nudgeX;
                    this.hitPolygon[7] = gateY + alongY + nudgeY;
                    this.hitPolygon[8] = gateX + nudgeX;
                    this.hitPolygon[9] = gateY + nudgeY;
                    this.hitPolygon[10] = 0;
                    this.hitPolygon[11] = 128;
                    this.hitPolygon[12] = gateX + alongX + sideX;
                    this.hitPolygon[13] = gateY + alongY + sideY;
                    this.hitPolygon[14] = gateX + alongX;
                    this.hitPolygon[15] = gateY + alongY;
                    this.hitPolygon[16] = 0;
                    this.hitPolygon[17] = 128;
                    this.hitPolygon[18] = gateX - alongX + sideX;
                    this.hitPolygon[19] = gateY - alongY + sideY;
                    this.hitPolygon[20] = gateX - alongX;
                    this.hitPolygon[21] = gateY - alongY;
                    this.hitPolygon[22] = 128;
                    this.hitPolygon[23] = 0;
                    this.hitPolygon[24] = gateX + sideX;
                    this.hitPolygon[25] = gateY + sideY;
                    this.hitPolygon[26] = gateX;
                    this.hitPolygon[27] = gateY;
                    this.hitPolygon[28] = 1;
                    this.hitPolygon[29] = ((i == 6) ? 1 : 2);
                    // A zero result means no crossing for the code below; bit 0x1 of a non-zero
                    // result picks between the two scoring paths.
                    final int crossing = GameUtil.classifyPoint(this.pathPoints, this.hitPolygon);
                    // The start line counts only when the move's cross product with the line
                    // vector is positive. It then clears every visited flag, so each gate can
                    // score once again, and ends the scan.
                    if (crossing != 0 && i == 6) {
                        this.lastHitIndex = i;
                        if ((GameLevel.endX - GameLevel.startX) * (nextY - centerY) - (nextX - centerX) * (GameLevel.endY - GameLevel.startY) > 0) {
                            for (int j = 0; j < GameLevel.visited.length; ++j) {
                                GameLevel.visited[j] = false;
                            }
                            hitPoint = i;
                            break;
                        }
                    }
                    else if (crossing != 0 && !GameLevel.visited[i / 2]) {
                        this.lastHitIndex = i;
                        GameLevel.visited[i / 2] = true;
                        hitPoint = i;
                        if (i == GameLevel.points.length - 2) {
                            this.finished = true;
                        }
                        // Crossings with bit 0x1 set add 10 racePoints and end the scan. The rest
                        // play the effect, start the border flash and give five frames at speed
                        // 20, and the scan goes on.
                        if ((crossing & 0x1) != 0x0) {
                            GameLevel.units[0].racePoints += 10;
                            ++this.hitCount;
                            break;
                        }
                        GameLevel.playSfx();
                        this.promptShown = true;
                        this.flashActive = true;
                        ++this.hitCount;
                        diceLane.boostTicks = 5;
                    }
                }
            }
            // While boostTicks lasts, unit 0 runs at speed 20.
            if (diceLane.boostTicks != 0) {
                diceLane.speed = 20;
                diceLane.boostTicks--;
            }
            if (hitPoint != this.noIndex) {
                boolean finished = false;
                // (points.length - 6) / 2 / 2 is half the number of gates: 26 points give 10 gates
                // and a threshold of 5.
                if (this.hitCount >= (GameLevel.points.length - 6) / 2 / 2) {
                    finished = true;
                }
                // When advanceWithHit returns true, the gate counters start over.
                if (diceLane.advanceWithHit(hitPoint, finished, this.finished)) {
                    this.hitCount = 0;
                    this.finished = false;
                }
                if (diceLane.getElapsed() != 0) {
                    this.state = this.stateSlowing;
                }
                this.lastX = pathX;
                this.lastY = pathY;
                final int nextCursor = diceLane.getCursor();
                this.heading = ((pathX < GameLevel.points[nextCursor]) ? -1 : 1);
            }
            else {
                GameLevel.directionFor(pathX - centerX, pathY - centerY);
                // Frames without a gate hit point the radar arrow at the current path point.
                this.placeRadarArrow(centerX, centerY, pathX, pathY);
            }
            diceLane.updateHitRatio(true);
        }
        // Steering input applies only while the low two bits of the unit's state are clear.
        if ((diceLane.getState() & 0x3) == 0x0) {
            diceLane.moveToward(this.steerInput);
            diceLane.sprite.setCurrentFrame(diceLane.getFacing());
        }
        if (GameLevel.level >= 15) {
            // An item counts only when hitTest returns an id, GameLevel.selected is clear and the
            // item at GameLevel.hitIndex is visible. Its stamp is the remaining time, because
            // elapsedMs counts down in these levels.
            final int hitTest = this.track.hitTest(diceLane.sprite.centerX(), diceLane.sprite.centerY());
            if (hitTest != this.noIndex && !GameLevel.selected && this.track.items[GameLevel.hitIndex].visible) {
                this.lastMessageId = hitTest;
                this.triggerEvent(this.lastMessageId);
                this.track.items[GameLevel.hitIndex].visible = false;
                this.track.times[GameLevel.hitIndex] = this.elapsedMs;
                GameLevel.selected = true;
            }
            // timeBonusPending adds 10 seconds both to the limit and to the picked item's stamp, so
            // the clock jump does not shorten that item's hide.
            if (GameLevel.timeBonusPending) {
                this.timeLimitMs += 10000;
                this.track.times[GameLevel.hitIndex] += 10000L;
                GameLevel.timeBonusPending = false;
            }
            if (GameLevel.doublePending) {
                GameLevel.units[0].lastTick = this.elapsedMs;
                GameLevel.doublePending = false;
            }
            // doubled holds while the clock is within 20000 ms below the stamp in lastTick: a
            // stamp at 80000 keeps it true until the clock drops below 60000.
            if (GameLevel.units[0].lastTick - this.elapsedMs <= 20000) {
                GameLevel.units[0].doubled = true;
            }
            else {
                GameLevel.units[0].doubled = false;
            }
            // Hidden items come back once the clock has run 20000 ms past their stamp: an item
            // picked at 90000 is visible again at 70000.
            for (int k = 0; k < GameLevel.itemCount; ++k) {
                if (this.track.times[k] - this.elapsedMs >= 20000L) {
                    this.track.items[k].visible = true;
                }
            }
            // With 500 ms or less remaining, the session starts slowing.
            if (this.elapsedMs <= 500) {
                this.state = this.stateSlowing;
            }
        }
        // While slowing, speed drops by 10 per frame and snaps to 0 below 10: 25 becomes 15, then
        // 5, then 0.
        if (diceLane.speed > 0) {
            if (this.state == this.stateSlowing) {
                if (diceLane.speed < 10) {
                    diceLane.speed = 0;
                }
                else {
                    diceLane.speed -= 10;
                }
            }
            else {
                diceLane.update();
                this.stalled = false;
            }
        }
        else {
            diceLane.update();
        }
        // Once unit 0 has stopped, slowing becomes stateFinished, and the next isDone settles the
        // results.
        if (diceLane.speed == 0 && this.state == this.stateSlowing) {
            this.state = this.stateFinished;
            GameLevel.muted = false;
        }
        if (this.skipMove) {
            diceLane.speed = 0;
            this.skipMove = false;
        }
        else {
            int moveX = this.moveDelta[0];
            int moveY = this.moveDelta[1];
            int turning = (diceLane.rotation != 0) ? 1 : 0;
            final AnimatedSprite sprite = diceLane.sprite;
            final int bodyHeading = diceLane.getCourse();
            // DiceLane.bodyInsets holds four bytes per direction that shrink the sprite box to the
            // unit's body: left, right, top, bottom.
            final byte insetLeft = DiceLane.bodyInsets[4 * bodyHeading + 0];
            final byte insetRight = DiceLane.bodyInsets[4 * bodyHeading + 1];
            final byte insetTop = DiceLane.bodyInsets[4 * bodyHeading + 2];
            final byte insetBottom = DiceLane.bodyInsets[4 * bodyHeading + 3];
            // The body box is taken after this frame's move, so the bounds and marker tests see
            // where the unit would end up.
            final int bodyLeft = sprite.x + moveX + insetLeft;
            final int bodyTop = sprite.y + moveY + insetTop;
            final int bodyRight = sprite.x + moveX + sprite.width - insetRight;
            final int bodyBottom = sprite.y + moveY + sprite.height - insetBottom;
            int rotating = 0;
            final int edgeHeading = GameLevel.units[0].getCourse();
            int margin;
            if (GameLevel.level >= 15) {
                margin = this.maxSpan;
            }
            else {
                margin = 64;
            }
            // With 20 columns and the race margin of 64, minX is -64 and maxX is 19 * 64 + 64 =
            // 1280.
            final int minX = -margin;
            final int maxX = (this.track.cols - 1) * this.tileSize + margin;
            final int minY = -margin;
            final int maxY = (this.track.rows - 1) * this.tileSize + margin;
            final int innerMinX = minX + 20;
            final int innerMinY = minY + 20;
            final int innerMaxX = maxX - 20;
            final int innerMaxY = maxY - 20;
            int inCorner = 0;
            // inCorner marks a corner, meaning the box is within 20 px of both an x limit and a y
            // limit.
            if ((bodyLeft < innerMinX && (bodyTop < innerMinY || bodyBottom > innerMaxY)) || (bodyRight > innerMaxX && (bodyTop < innerMinY || bodyBottom > innerMaxY))) {
                inCorner = 1;
            }
            int edgeHit = 0;
            // collision with the track bounds
            // Horizontal (left + right)
            if ((bodyRight >= maxX && (edgeHeading < 4 || edgeHeading > 12))
            	|| (bodyLeft <= minX && edgeHeading > 4 && edgeHeading < 12)) {
                edgeHit |= 0x1;
            } 
            // Vertical (top + bottom)
            else if ((bodyTop <= minY && edgeHeading > 0 && edgeHeading < 8)
            	|| (bodyBottom >= maxY && edgeHeading > 8 && edgeHeading < 16)) {
                edgeHit |= 0x2;
            }
            // Against a single limit, chooseTurn bends the heading one step within its quarter,
            // with an x-limit hit passed as turnLeft. In a corner the heading reverses by 8 of 16
            // steps. Either way this frame's move is dropped.
            if (edgeHit != 0 && inCorner == 0) {
                final int turnHeading = this.chooseTurn(edgeHeading, edgeHit == 1);
                GameLevel.units[0].setCourse(turnHeading);
                moveX = 0;
                moveY = 0;
            }
            else if (edgeHit != 0 && inCorner != 0) {
                GameLevel.units[0].setCourse((edgeHeading + 8) % 16);
                moveX = 0;
                moveY = 0;
            }
            // Markers are triples of kind, x and y. Each gives a box from y + 15 to y + 40,
            // spanning x to x + 47 for kind 0 and x + 15 to x + 62 otherwise. The loop stops at
            // the first marker the body overlaps, so only that one affects this frame.
            if (GameLevel.level >= 15) {
                int contactEdges = 0;
                int overlapWidth = 0;
                int overlapHeight = 0;
                this.track.rampFlags = 0;
                final boolean pinned = diceLane.pinned;
                // Marker tests run only while the unit has no rotation in progress, and
                // diceLane.active is set back to true each time they run.
                if (this.track.markers != null && turning == 0) {
                    final int markerCount = this.track.markers.length / 3;
                    diceLane.active = true;
                    for (int l = 0; l < markerCount; ++l) {
                        final int markerIndex = 3 * l;
                        final short kind = this.track.markers[markerIndex];
                        int rightInset;
                        int leftInset;
                        if (kind == 0) {
                            rightInset = -15;
                            leftInset = 0;
                        }
                        else {
                            rightInset = 0;
                            leftInset = 15;
                        }
                        final int markerLeft = this.track.markers[markerIndex + 1] + leftInset;
                        final int markerTop = this.track.markers[markerIndex + 2] + 15;
                        final int markerRight = this.track.markers[markerIndex + 1] + 62 + rightInset;
                        final int markerBottom = this.track.markers[markerIndex + 2] + 40;
                        final int overlapLeft = Math.max(markerLeft, bodyLeft);
                        final int overlapTop = Math.max(markerTop, bodyTop);
                        final int overlapRight = Math.min(markerRight, bodyRight);
                        final int overlapBottom = Math.min(markerBottom, bodyBottom);
                        // A negative overlapWidth or overlapHeight means no overlap.
                        overlapWidth = overlapRight - overlapLeft;
                        overlapHeight = overlapBottom - overlapTop;
                        if (overlapWidth < 0 || overlapHeight < 0) {
                            continue;
                        }
                        // active is cleared when the body reaches past the marker's top corner on
                        // the open side: top-left for kind 0, top-right for other kinds.
                        if ((kind == 0 && bodyLeft < markerLeft && bodyTop < markerTop) || (kind != 0 && bodyRight > markerRight && bodyTop < markerTop)) {
                            diceLane.active = false;
                        }
                        rotating = 1;
                        // contactEdges records which marker edges bound the overlap: 1 left, 2
                        // right, 4 top, 8 bottom.
                        contactEdges = contactEdges | ((overlapLeft == markerLeft) ? 1 : 0) | ((overlapRight == markerRight) ? 2 : 0) | ((overlapTop == markerTop) ? 4 : 0) | ((overlapBottom == markerBottom) ? 8 : 0);
                        final int posUnits = GameLevel.units[0].getFacing();
                        if (contactEdges != 0) {
                            if (this.track.markers[markerIndex] == 0) {
                                // Kind 0 starts a turn on left contact when the overlap is
                                // narrower than it is tall, more than 6 px high, and the unit
                                // faces 14 to 2. Other kinds start one on right contact facing 6
                                // to 10. The track receives rampFlags 32 or 16 and the marker index
                                // in rampIndex.
                                if ((contactEdges & 0x3) == 0x1 && overlapWidth <= overlapHeight && overlapHeight > 6 && (posUnits >= 14 || posUnits <= 2)) {
                                    turning = 1;
                                    rotating = 0;
                                    this.track.rampFlags = 32;
                                    this.track.rampIndex = l;
                                }
                                break;
                            }
                            if ((contactEdges & 0x3) == 0x2 && overlapWidth <= overlapHeight && (posUnits == 7 || posUnits == 8 || posUnits == 9 || posUnits == 6 || posUnits == 10)) {
                                turning = 1;
                                rotating = 0;
                                this.track.rampFlags = 16;
                                this.track.rampIndex = l;
                            }
                        }
                        break;
                    }
                }
                // An overlap that did not start a turn makes the unit slide. Top or bottom contact
                // with an overlap at least as wide as it is high picks one side, anything else the
                // other except at heading 12, and a new side is picked only when canSteer allows
                // it. The move is restored from moveDelta, undoing any zeroing by the bounds
                // check.
                final int markerHeading = GameLevel.units[0].getCourse();
                if (rotating != 0 && !pinned && (turning == 0 || (contactEdges & 0xF) != 0x0)) {
                    if ((contactEdges & 0xC) != 0x0 && overlapWidth >= overlapHeight) {
                        if (this.canSteer) {
                            this.preferLeft = false;
                            this.lastSteerTime = System.currentTimeMillis();
                        }
                    }
                    else if (this.canSteer) {
                        this.preferLeft = true;
                        this.lastSteerTime = System.currentTimeMillis();
                        if (markerHeading == 12) {
                            this.preferLeft = false;
                        }
                    }
                    final int turnHeading = this.chooseTurn(markerHeading, this.preferLeft);
                    moveX = this.moveDelta[0];
                    moveY = this.moveDelta[1];
                    GameLevel.units[0].setCourse(turnHeading);
                }
                // pinned is set when a turn starts and cleared only once the unit is pinned and no
                // longer overlaps a marker; the slide above is skipped while it is set.
                if (turning != 0) {
                    diceLane.pinned = true;
                }
                else if (pinned && rotating == 0) {
                    diceLane.pinned = false;
                }
                // canSteer stays false for 900 ms after the last side choice, which keeps the
                // slide side steady across frames.
                if (System.currentTimeMillis() - this.lastSteerTime < 900L) {
                    this.canSteer = false;
                }
                else {
                    this.canSteer = true;
                }
            }
            // render applies the final move, while scrollCamera gets the unclipped moveDelta.
            diceLane.render(moveX, moveY, this.track);
            diceLane.updateHitBoxes(GameLevel.pathData);
            this.scrollCamera(diceLane, this.moveDelta);
        }
    }
    
    /**
     * Event ids come from hitTest. Id 0 adds time through timeBonusPending and starts the timer
     * blink, 1 sets GameLevel.tripleNextLanding, and 2 stamps lastTick through doublePending. Each
     * one also shows its message for 1500 ms.
     */
    private void triggerEvent(final int eventId) {
        switch (eventId) {
            case 0: {
                GameLevel.timeBonusPending = true;
                this.raceStartPending = true;
                this.messageShowing = true;
                this.messageStart = System.currentTimeMillis();
                break;
            }
            case 1: {
                GameLevel.tripleNextLanding = true;
                this.messageShowing = true;
                this.messageStart = System.currentTimeMillis();
                break;
            }
            case 2: {
                GameLevel.doublePending = true;
                this.messageShowing = true;
                this.messageStart = System.currentTimeMillis();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns current moved one step of 16 toward target. floorMod wraps 0 - 1 to 15, and a zero
     * delta leaves current unchanged.
     */
    private int angleTo(final int target, final int current) {
        return GameUtil.floorMod(current - GameUtil.sign(GameUtil.wrappedDelta(target, current, 16)), 16);
    }
    
    /**
     * Places the edge arrow where the line from the player, shifted by scrollX and scrollY, toward
     * (targetX, targetY) leaves the screen. Frames are 0 right, 1 top, 2 left, 3 bottom. Vertical
     * and horizontal lines return early, which keeps both divisors below non-zero.
     */
    private void placeRadarArrow(final int playerX, final int playerY, final int targetX, final int targetY) {
        // width doubles as the arrow's height in the edge offsets below, since the radar frames
        // are 20 by 20.
        final int width = this.radar.width;
        final int fromX = playerX + this.scrollX;
        final int fromY = playerY + this.scrollY;
        final int cameraX = Scene.cameraX;
        final int cameraY = Scene.cameraY;
        if (targetX == fromX) {
            if (targetY < fromY) {
                this.radar.setPosition(fromX - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                this.radar.setPosition(fromX - cameraX, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
            return;
        }
        if (targetY == fromY) {
            if (targetX > fromX) {
                this.radar.setPosition(Scene.screenWidth - width, fromY - cameraY);
                this.radar.setCurrentFrame(0);
            }
            else {
                this.radar.setPosition(0, fromY - cameraY);
                this.radar.setCurrentFrame(2);
            }
            return;
        }
        // interceptY is the line's y at x 0.
        final int interceptY = fromY - (targetY - fromY) * fromX / (targetX - fromX);
        if (fromX > targetX) {
            // Left edge: the line's y at the camera's left x, in screen coordinates; used when it
            // lies at or below the top and above screenHeight - width / 2.
            final int leftEdgeY = (targetY - fromY) * cameraX / (targetX - fromX) + interceptY - cameraY;
            if (leftEdgeY < Scene.screenHeight - width / 2 && leftEdgeY >= 0) {
                this.radar.setPosition(0, leftEdgeY);
                this.radar.setCurrentFrame(2);
            }
            else if (fromY > targetY) {
                final int topEdgeX = (interceptY - cameraY) * (fromX - targetX) / (targetY - fromY);
                this.radar.setPosition(topEdgeX - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                final int bottomEdgeX = Math.max(0, Math.min((interceptY - Scene.screenHeight - width - cameraY) * (fromX - targetX) / (targetY - fromY) - cameraX, Scene.screenWidth - width));
                this.radar.setPosition(bottomEdgeX, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
        }
        else {
            // Right edge: the line's y at the x where the arrow's left side would sit, screenWidth
            // - width from the camera's left.
            final int rightEdgeY = (targetY - fromY) * (cameraX + Scene.screenWidth - width) / (targetX - fromX) + interceptY - cameraY;
            if (rightEdgeY < Scene.screenHeight - width / 2 && rightEdgeY >= 0) {
                this.radar.setPosition(Scene.screenWidth - width, rightEdgeY);
                this.radar.setCurrentFrame(0);
            }
            else if (fromY > targetY) {
                final int topEdgeX = (interceptY - cameraY) * (fromX - targetX) / (targetY - fromY);
                this.radar.setPosition(topEdgeX - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                final int bottomEdgeX = Math.max(0, Math.min((interceptY - Scene.screenHeight - width - cameraY) * (fromX - targetX) / (targetY - fromY) - cameraX, Scene.screenWidth - width));
                this.radar.setPosition(bottomEdgeX, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
        }
    }
    
    /**
     * Eases the scroll offsets by one step per call, 4 while getOffset is non-zero and 1
     * otherwise: against the move on each axis, or back toward zero on an axis that did not move.
     * A step that crosses zero lands on 0, and the result is clamped to the max. Example: scrollX
     * 3, no x move, step 4 gives -1, which flips the sign and becomes 0. The camera itself is
     * centered on the sprite.
     */
    private void scrollCamera(final DiceLane diceLane, final int[] delta) {
        final int deltaX = delta[0];
        final int deltaY = delta[1];
        int step;
        if (diceLane.getOffset() != 0) {
            step = 4;
        }
        else {
            step = 1;
        }
        final int oldScrollX = this.scrollX;
        final int oldScrollY = this.scrollY;
        this.scrollX -= GameUtil.sign((deltaX == 0) ? this.scrollX : deltaX) * step;
        this.scrollY -= GameUtil.sign((deltaY == 0) ? this.scrollY : deltaY) * step;
        if (oldScrollX * this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (oldScrollY * this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollX < -this.maxScrollX) {
            this.scrollX = -this.maxScrollX;
        }
        if (this.scrollX > this.maxScrollX) {
            this.scrollX = this.maxScrollX;
        }
        if (this.scrollY < -this.maxScrollY) {
            this.scrollY = -this.maxScrollY;
        }
        if (this.scrollY > this.maxScrollY) {
            this.scrollY = this.maxScrollY;
        }
        final int cameraLeft = diceLane.sprite.centerX() - (Scene.screenWidth >> 1);
        GameLevel.scene.setCamera(cameraLeft, diceLane.sprite.centerY() - (Scene.screenHeight >> 1));
    }
    
    /**
     * Turns heading current one step inside its quarter, where quarterStart is current rounded
     * down to a multiple of 4. In quarters 0 and 2, turnLeft steps up to (current + 1) % 16 and
     * !turnLeft steps down, but never below quarterStart. Quarters 1 and 3 swap the two. Since
     * current never equals (quarterStart + 4) % 16, the step up always happens. Example: current
     * 13 with turnLeft false gives 14; current 4 with turnLeft true stays 4.
     */
    private int chooseTurn(final int current, final boolean turnLeft) {
        final int quarterStart = current / 4 * 4;
        switch (quarterStart / 4 % 2) {
            case 0: {
                if (turnLeft) {
                    this.lastSteer = (quarterStart + 4) % 16;
                    if (current != (quarterStart + 4) % 16) {
                        this.lastSteer = (current + 1) % 16;
                    }
                    break;
                }
                this.lastSteer = quarterStart;
                if (current != quarterStart) {
                    // current is above quarterStart here, which is at least 0, so current - 1 is
                    // never negative.
                    this.lastSteer = (current - 1) % 16;
                }
                break;
            }
            case 1: {
                if (turnLeft) {
                    this.lastSteer = quarterStart;
                    if (current != quarterStart) {
                        this.lastSteer = (current - 1) % 16;
                    }
                    break;
                }
                this.lastSteer = (quarterStart + 4) % 16;
                if (current != (quarterStart + 4) % 16) {
                    this.lastSteer = (current + 1) % 16;
                }
                break;
            }
            default: {
                break;
            }
        }
        return this.lastSteer;
    }
    
    /**
     * Adds steps moves along direction (dx, dy) into delta. When both components are non-zero, it
     * steps one pixel along the longer axis and spreads the shorter one by integer division
     * against the sprite's absolute position, so the rounding pattern stays the same wherever a
     * move starts. Example with dx 1, dy 3, starting at y 0: the x offsets per step are 0, 0, 1.
     * With a zero component it overwrites delta with dx * steps and dy * steps instead of adding
     * to it.
     */
    public static void advanceAlongPath(final int dx, final int dy, final AnimatedSprite sprite, final int steps, final int[] delta) {
        if (dx != 0 && dy != 0) {
            // Squares compare the magnitudes, so equal magnitudes take the x-major branch.
            if (dx * dx < dy * dy) {
                for (int i = 0; i < steps; ++i) {
                    final int posY = sprite.y + delta[1];
                    final int absDy = Math.abs(dy);
                    final int nextStep = (posY + 1) % dy;
                    final int before = dx * (posY % dy) / absDy;
                    int after;
                    // Landing on a multiple of dy credits the full dx, which closes the cycle; in
                    // the example above that is the third step's 1.
                    if (nextStep == 0) {
                        after = dx;
                    }
                    else {
                        after = dx * nextStep / absDy;
                    }
                    delta[0] += after - before;
                    delta[1] += GameUtil.sign(dy);
                }
            }
            else {
                for (int j = 0; j < steps; ++j) {
                    final int posX = sprite.x + delta[0];
                    final int absDx = Math.abs(dx);
                    final int nextStep = (posX + 1) % dx;
                    final int before = dy * (posX % dx) / absDx;
                    int after;
                    if (nextStep == 0) {
                        after = dy;
                    }
                    else {
                        after = dy * nextStep / absDx;
                    }
                    delta[0] += GameUtil.sign(dx);
                    delta[1] += after - before;
                }
            }
        }
        else {
            delta[0] = dx * steps;
            delta[1] = dy * steps;
        }
    }
    
    public void update() {
    }
    
    /**
     * Sets pauseMode to pauseQuit, for which neither soft-key switch in onKeyState has a case,
     * then calls MainScreen.onLoad.
     */
    public void start() {
        this.pauseMode = this.pauseQuit;
        MainScreen.onLoad();
    }
    
    public void pause() {
        // Steering input is cleared so unit 0 does not keep turning on a key held when the pause
        // began.
        this.steerInput = 0;
        Splashdown.gameCanvas.updateFlags(false, true);
    }
    
    public void resume() {
        Splashdown.gameCanvas.updateFlags(true, true);
        Splashdown.gameCanvas.updateFlags(true, false);
    }
    
    /**
     * Showing enters statePaused with the pause menu and stamps the pause start; the check keeps a
     * repeated call from overwriting savedState with statePaused. Hiding restores the saved state
     * and restarts the ambient track.
     */
    public void setVisible(final boolean visible) {
        if (visible) {
            if (this.state != this.statePaused) {
                this.savedState = this.state;
                this.state = this.statePaused;
                this.pauseMode = this.pauseMenu;
                this.pauseOffset = System.currentTimeMillis();
                GameLevel.pauseAmbient();
            }
        }
        else {
            this.state = this.savedState;
            this.pauseMode = this.pauseNone;
            // pauseOffset becomes the paused duration: paused at 50000 and resumed at 53000 gives
            // 3000, which isDone adds to the timed clock's start.
            this.pauseOffset = System.currentTimeMillis() - this.pauseOffset;
            GameLevel.playAmbient("/Wb.bin");
            GameLevel.resumeAmbient();
        }
    }
    
    /**
     * Ignored until the level has loaded (state 0). In level 15 and up, while unit 0 is busy, the
     * dx/dy combinations pick kinds 1 to 4; onKeyState picks kind 5.
     */
    public void onKeyDown(final int dx, final int dy) {
        if (this.state == 0) {
            return;
        }
        // A press to one side gives the opposite sign; moveToward consumes it in updatePlayer.
        this.steerInput = -GameUtil.sign(dx);
        final DiceLane diceLane = GameLevel.units[0];
        if (dy == 0 || GameLevel.units[0].busy) {
            if (GameLevel.units[0].busy && GameLevel.level > 14) {
                switch (dx) {
                    case 0: {
                        switch (dy) {
                            case -1: {
                                GameLevel.units[0].pendingKind = 2;
                                // A kind is recorded only when it differs from the last one in
                                // turns, and dice stops taking entries past index 5 while
                                // scoreType keeps counting. Example: kinds 2, 2, 3 store dice[0] =
                                // 2 and dice[1] = 3 and leave scoreType at 2.
                                if (GameLevel.units[0].pendingKind != GameLevel.units[0].turns) {
                                    if (GameLevel.units[0].scoreType <= 5) {
                                        GameLevel.units[0].dice[GameLevel.units[0].scoreType] = 2;
                                    }
                                    GameLevel.units[0].scoreType++;
                                }
                                GameLevel.units[0].turns = 2;
                                break;
                            }
                            case 1: {
                                GameLevel.units[0].pendingKind = 1;
                                if (GameLevel.units[0].pendingKind != GameLevel.units[0].turns) {
                                    if (GameLevel.units[0].scoreType <= 5) {
                                        GameLevel.units[0].dice[GameLevel.units[0].scoreType] = 1;
                                    }
                                    GameLevel.units[0].scoreType++;
                                }
                                GameLevel.units[0].turns = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (dy == 0) {
                            GameLevel.units[0].pendingKind = 3;
                            if (GameLevel.units[0].pendingKind != GameLevel.units[0].turns) {
                                if (GameLevel.units[0].scoreType <= 5) {
                                    GameLevel.units[0].dice[GameLevel.units[0].scoreType] = 3;
                                }
                                GameLevel.units[0].scoreType++;
                            }
                            GameLevel.units[0].turns = 3;
                        }
                        break;
                    }
                    case -1: {
                        if (dy == 0) {
                            GameLevel.units[0].pendingKind = 4;
                            if (GameLevel.units[0].pendingKind != GameLevel.units[0].turns) {
                                if (GameLevel.units[0].scoreType <= 5) {
                                    GameLevel.units[0].dice[GameLevel.units[0].scoreType] = 4;
                                }
                                GameLevel.units[0].scoreType++;
                            }
                            GameLevel.units[0].turns = 4;
                        }
                        break;
                    }
                }
            }
            return;
        }
        // Outside that case, a negative dy clears drag and a positive one lowers it by 20 per
        // press.
        if (-GameUtil.sign(dy) > 0) {
            diceLane.setDrag(0);
            return;
        }
        diceLane.setDrag(diceLane.getDrag() - 20);
    }
    
    /**
     * Handles key bits on press only. The first pair of bits moves the pause flow forward: playing
     * to the confirm prompt, menu to confirm, confirm to finishing with pauseQuit. The second pair
     * moves back from confirm to menu and otherwise calls setActive. Bit 65536 records kind 5 in
     * levels 15 and up, the same way onKeyDown records the others.
     */
    public void onKeyState(final int bit, final boolean down) {
        if (this.state == 0) {
            return;
        }
        if (down) {
            switch (bit) {
                case 16384: 
                case 2097152: {
                    switch (this.pauseMode) {
                        case 0: {
                            this.savedState = this.state;
                            this.state = this.statePaused;
                            this.pauseMode = this.pauseConfirm;
                            this.pauseOffset = System.currentTimeMillis();
                            GameLevel.pauseAmbient();
                            Splashdown.gameCanvas.setActive(true);
                            break;
                        }
                        case 1: {
                            this.pauseMode = this.pauseConfirm;
                            break;
                        }
                        case 2: {
                            Splashdown.gameCanvas.setActive(false);
                            GameLevel.muted = true;
                            this.savedState = this.state;
                            // Quitting jumps straight to stateFinished, so isDone settles places
                            // and scores and switches to MainScreen as at a normal finish.
                            this.state = this.stateFinished;
                            this.pauseMode = this.pauseQuit;
                            break;
                        }
                    }
                    break;
                }
                case 32768: 
                case 4194304: {
                    switch (this.pauseMode) {
                        case 0: {
                            Splashdown.gameCanvas.setActive(true);
                            break;
                        }
                        case 1: {
                            Splashdown.gameCanvas.setActive(false);
                            break;
                        }
                        case 2: {
                            this.pauseMode = this.pauseMenu;
                            break;
                        }
                    }
                    break;
                }
                case 65536: {
                    if (GameLevel.level > 14) {
                        GameLevel.units[0].pendingKind = 5;
                        if (GameLevel.units[0].pendingKind != GameLevel.units[0].turns) {
                            if (GameLevel.units[0].scoreType <= 5) {
                                GameLevel.units[0].dice[GameLevel.units[0].scoreType] = 5;
                            }
                            GameLevel.units[0].scoreType++;
                        }
                        GameLevel.units[0].turns = 5;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Puts the HUD messages at rest: the message window has already expired, no highlight frames
     * are left and no blink is pending.
     */
    public void resetTimers() {
        this.messageUntil = GameCanvas.lastFrameTime - 1;
        GameLevel.units[0].scored = false;
        this.showMessage = false;
        this.blinkPending = false;
        this.messageStep = 3;
        this.prevScore = 0;
    }
    
    /**
     * Starts a 3000 ms score message when unit 0 sets scored, with bonus as the gain since the
     * last one: scores 400 then 650 give 250. It also requests a timer blink while an event's
     * blink is pending or, in levels 15 and up, while under 10000 ms remain.
     */
    public void checkTimers() {
        if (GameLevel.units[0].scored) {
            this.messageUntil = GameCanvas.lastFrameTime + 3000;
            this.showMessage = true;
            this.blinkPending = false;
            this.blinkDone = false;
            this.messageStep = 0;
            this.blinkCount = 0;
            GameLevel.units[0].scored = false;
            this.bonus = GameLevel.units[0].score - this.prevScore;
            this.prevScore = GameLevel.units[0].score;
        }
        // Outside an event blink, blinkCount is reset each time, so the blink in the last seconds
        // never reaches the 10-frame limit.
        if (this.raceStartPending || (this.elapsedMs < 10000 && GameLevel.level > 14 && !this.blinkDone)) {
            this.blinkPending = true;
            if (!this.raceStartPending) {
                this.blinkCount = 0;
            }
        }
    }
    
    /**
     * Draws the HUD boxes and their text. In levels 15 and up the top-left box alternates
     * highlight and normal colors for three highlighted frames after a score, and shows the start
     * banner for the first 1500 ms of the message window, then the bonus, with an event message
     * taking over for 1500 ms. Race levels draw place, hits and racePoints; both modes draw a
     * score panel.
     */
    public void drawHud(final Graphics graphics) {
        final int boxTop = 1;
        final int boxLeft = 1;
        final int boxWidth = 94;
        final int boxHeight = 17;
        final int outerColor = 214957;
        final int topBottomColor = 26367;
        final int sideColor = 4690172;
        final int innerColor = 86643;
        GameUtil.setCurrentFont(1);
        if (this.showMessage && this.messageStep < 3) {
            this.drawBeveledBox(graphics, boxLeft, boxTop, boxWidth, boxHeight, 13395459, 16750848, 16564253, 5964801);
            this.showMessage = false;
            ++this.messageStep;
        }
        else if (GameLevel.level > 14) {
            this.drawBeveledBox(graphics, boxLeft, boxTop, boxWidth, boxHeight, outerColor, topBottomColor, sideColor, innerColor);
            if (this.messageStep < 3) {
                this.showMessage = true;
            }
            if (this.messageUntil - 1500 > GameCanvas.lastFrameTime && !this.messageShowing) {
                this.drawStartBanner(graphics);
            }
            else if (this.messageUntil > GameCanvas.lastFrameTime && !this.messageShowing) {
                this.drawScore(graphics, GameLevel.lastLandingTripled);
            }
            else if (this.messageShowing) {
                if (GameCanvas.lastFrameTime - this.messageStart < 1500) {
                    this.drawMessage(graphics, this.lastMessageId);
                }
                else {
                    this.messageShowing = false;
                }
            }
        }
        if (GameLevel.level > 14) {
            final int scoreLeft = 1;
            final int scoreTop = 20;
            final int scoreWidth = 68;
            this.drawBeveledBox(graphics, scoreLeft, scoreTop, scoreWidth, boxHeight, outerColor, topBottomColor, sideColor, innerColor);
            this.drawPanel(graphics, GameLevel.units[0].score, scoreLeft, scoreTop, scoreWidth);
        }
        else {
            this.drawBeveledBox(graphics, Scene.screenWidth - 21, boxTop, 19, boxHeight, outerColor, topBottomColor, sideColor, innerColor);
            // The race HUD shows place as phase + 1, then hits + 1, then racePoints as the score.
            this.drawLabelValue(graphics, GameLevel.units[0].phase + 1, Scene.screenWidth - 20, 7);
            final int hitsLeft = Scene.screenWidth - 62;
            this.drawBeveledBox(graphics, hitsLeft, boxTop, 38, boxHeight, outerColor, topBottomColor, sideColor, innerColor);
            this.drawPosition(graphics, GameLevel.units[0].hits + 1, hitsLeft, 7);
            final int scoreLeft = 1;
            final int scoreTop = 1;
            final int scoreWidth = 68;
            this.drawBeveledBox(graphics, scoreLeft, scoreTop, scoreWidth, boxHeight, outerColor, topBottomColor, sideColor, innerColor);
            this.drawPanel(graphics, GameLevel.units[0].racePoints, scoreLeft, scoreTop, scoreWidth);
        }
        if (GameLevel.level > 14) {
            final int timerLeft = Scene.screenWidth - 70 - 9;
            final int timerTop = 1;
            final int timerWidth = 78;
            final int timerHeight = 17;
            // The highlight sets blinkDone, so the next frame draws the normal box and clears it,
            // and the timer box alternates. The fifth highlight ends an event blink.
            if (this.blinkPending && this.blinkCount < 10 && !this.blinkDone) {
                this.drawBeveledBox(graphics, timerLeft, timerTop, timerWidth, timerHeight, 13395459, 16750848, 16564253, 5964801);
                this.blinkPending = false;
                this.blinkDone = true;
                ++this.blinkCount;
                if (this.blinkCount == 5) {
                    this.raceStartPending = false;
                }
            }
            else {
                this.drawBeveledBox(graphics, timerLeft, timerTop, timerWidth, timerHeight, outerColor, topBottomColor, sideColor, innerColor);
                this.blinkDone = false;
            }
            this.drawTimer(graphics, this.elapsedMs, timerLeft, timerTop);
        }
    }
    
    /**
     * Formats ms milliseconds into the buffer at the offset read from 4423: minutes at 0, seconds
     * at 4 and 5, hundredths at 9 and 10, with a leading 0 under 10. Example: 83450 gives 1, 23,
     * 45.
     */
    private void drawTimer(final Graphics graphics, final int ms, final int x, final int y) {
        final int msInMinute = ms % 60000;
        final int minutes = ms / 60000 % 60;
        final int seconds = msInMinute / 1000;
        final int hundredths = msInMinute % 1000 / 10;
        final byte[] heap = GameCanvas.getHeap(0);
        final int minutesAt = GameUtil.readShort(heap, 4423);
        final int secondsAt = GameUtil.readShort(heap, 4423) + 4;
        final int secondsOnesAt = GameUtil.readShort(heap, 4423) + 5;
        final int hundredthsAt = GameUtil.readShort(heap, 4423) + 9;
        final int hundredthsOnesAt = GameUtil.readShort(heap, 4423) + 10;
        GameUtil.writeDecimal(minutes, heap, minutesAt);
        if (seconds < 10) {
            if (ms <= 0) {
                GameUtil.writeDecimal(0, heap, secondsAt);
                GameUtil.writeDecimal(0, heap, secondsOnesAt);
            }
            else {
                GameUtil.writeDecimal(0, heap, secondsAt);
                GameUtil.writeDecimal(seconds, heap, secondsOnesAt);
            }
        }
        else {
            GameUtil.writeDecimal(seconds, heap, secondsAt);
        }
        if (hundredths < 10) {
            if (ms <= 0) {
                GameUtil.writeDecimal(0, heap, hundredthsAt);
                GameUtil.writeDecimal(0, heap, hundredthsOnesAt);
            }
            else {
                GameUtil.writeDecimal(0, heap, hundredthsAt);
                GameUtil.writeDecimal(hundredths, heap, hundredthsOnesAt);
            }
        }
        else {
            GameUtil.writeDecimal(hundredths, heap, hundredthsAt);
        }
        final int labelOffset = GameUtil.readShort(heap, 4421);
        GameUtil.drawText(graphics, heap, labelOffset, x + 3, y + 6, 0, 0);
        GameUtil.rawLength(heap, labelOffset);
        GameUtil.drawText(graphics, heap, minutesAt, x + 36, y + 6, 0, 0);
    }
    
    /**
     * Draws the label whose offset is at 4413 at x 6, writes value into the digit buffer whose
     * offset is at 4415 (the buffer isDone overwrites on load) and draws it at x 47.
     */
    private void drawPanel(final Graphics graphics, final int value, final int x, final int y, final int width) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int digitsAt = GameUtil.readShort(heap, 4415);
        GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4413), 6, y + 6, 0, 0);
        GameUtil.writeDecimal(value, heap, digitsAt);
        GameUtil.drawText(graphics, heap, digitsAt, 47, y + 6, 0, 0);
    }
    
    /**
     * Paints four layers, each outlined and filled: the full box, one inset 2 px at the sides and
     * 1 px top and bottom, one inset 1 px at the sides and 2 px top and bottom, then an inner
     * rectangle.
     */
    private void drawBeveledBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int outerColor, final int topBottomColor, final int sideColor, final int innerColor) {
        graphics.setColor(outerColor);
        graphics.drawRect(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(topBottomColor);
        graphics.drawRect(x + 2, y + 1, width - 4, height - 2);
        graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
        graphics.setColor(sideColor);
        graphics.drawRect(x + 1, y + 2, width - 2, height - 4);
        graphics.fillRect(x + 1, y + 2, width - 2, height - 4);
        graphics.setColor(innerColor);
        graphics.drawRect(x + 2, y + 3, width - 5, height - 6);
        graphics.fillRect(x + 2, y + 3, width - 5, height - 6);
    }
    
    /**
     * Centers text entry 109 + variant - 1 in the 89 px area starting at x 4, the same centering
     * drawMessage and drawScore use.
     */
    private void drawStartBanner(final Graphics graphics) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int textY = 7;
        final int textOffset = GameUtil.readShort(heap, 4329 + 2 * (109 + GameLevel.units[0].variant - 1));
        GameUtil.drawText(graphics, heap, textOffset, 4 + (89 - GameUtil.textWidth(heap, textOffset)) / 2, textY, 0, 0);
    }
    
    /**
     * Uses text entry 135 + messageId, so event ids 0 to 2 from triggerEvent show entries 135 to
     * 137.
     */
    private void drawMessage(final Graphics graphics, final int messageId) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int textY = 7;
        final int textOffset = GameUtil.readShort(heap, 4329 + 2 * (135 + messageId));
        GameUtil.drawText(graphics, heap, textOffset, 4 + (89 - GameUtil.textWidth(heap, textOffset)) / 2, textY, 0, 0);
    }
    
    /**
     * Writes the value one byte past the label's start and draws label and value as one string.
     */
    private void drawLabelValue(final Graphics graphics, final int value, final int x, final int y) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int textOffset = GameUtil.readShort(heap, 4425);
        GameUtil.writeDecimal(value, heap, textOffset + 1);
        GameUtil.drawText(graphics, heap, textOffset, x + 4, y, 0, 0);
    }
    
    /**
     * Pads value to four places with leading zeros: 7 writes 0, 0, 0, 7 and 42 writes 0, 0, 42.
     * When showThird is set, a third of value is shown, with the label from 4419 drawn to its left.
     */
    private void drawScore(final Graphics graphics, final boolean showThird) {
        final byte[] heap = GameCanvas.getHeap(0);
        int value = this.bonus;
        if (showThird) {
            value = this.bonus / 3;
        }
        final int digitsAt = GameUtil.readShort(GameCanvas.getHeap(0), 4417);
        if (value < 10) {
            GameUtil.writeDecimal(0, heap, digitsAt);
            GameUtil.writeDecimal(0, heap, digitsAt + 1);
            GameUtil.writeDecimal(0, heap, digitsAt + 2);
            GameUtil.writeDecimal(value, heap, digitsAt + 3);
        }
        else if (value < 100 && value >= 10) {
            GameUtil.writeDecimal(0, heap, digitsAt + 0);
            GameUtil.writeDecimal(0, heap, digitsAt + 1);
            GameUtil.writeDecimal(value, heap, digitsAt + 2);
        }
        else if (value < 1000 && value >= 100) {
            GameUtil.writeDecimal(0, heap, digitsAt + 0);
            GameUtil.writeDecimal(value, heap, digitsAt + 1);
        }
        else {
            GameUtil.writeDecimal(value, heap, digitsAt);
        }
        final int panelLeft = 4;
        final int panelWidth = 89;
        final int textY = 7;
        if (showThird) {
            final int labelOffset = GameUtil.readShort(GameCanvas.getHeap(0), 4419);
            GameUtil.drawText(graphics, heap, labelOffset, panelLeft + (panelWidth - GameUtil.textWidth(heap, digitsAt)) / 2 - GameUtil.textWidth(heap, labelOffset), textY, 0, 0);
        }
        GameUtil.drawText(graphics, heap, digitsAt, panelLeft + (panelWidth - GameUtil.textWidth(heap, digitsAt)) / 2, textY, 0, 0);
    }
    
    /**
     * value is capped at 2 before it is written, so drawHud's hits + 1 shows as at most 2.
     */
    private void drawPosition(final Graphics graphics, final int value, final int x, final int y) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int shown = Math.min(value, 2);
        GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4427), x + 4, y, 0, 0);
        final int digitsAt = GameUtil.readShort(heap, 4429);
        GameUtil.writeDecimal(shown, heap, digitsAt);
        GameUtil.drawText(graphics, heap, digitsAt, x + 32, y, 0, 0);
    }
    
    /**
     * Fills image slots for the mode. Levels 15 and up load /E-i.png for i of 0, 1, 5, 6 and 7
     * into slots 19 + i and /O-6.png into 27; race levels load /O-j.png for j of 1, 4, 6, 7 and 8
     * into slots 28 + j. Slot 18 and the radar's slot 37 load in both modes.
     */
    private void loadImages() {
        MainScreen.loadImage(18, "/B.png");
        System.gc();
        if (GameLevel.level >= 15) {
            for (int i = 0; i < 8; ++i) {
                switch (i) {
                    case 2:
                    case 3:
                    case 4: {
                        break;
                    }
                    default: {
                        MainScreen.loadImage(19 + i, new StringBuffer("/E-").append(i).append(".png").toString());
                        break;
                    }
                }
            }
            MainScreen.loadImage(27, "/O-6.png");
        }
        else {
            for (int j = 0; j < 9; ++j) {
                switch (j) {
                    case 0:
                    case 2:
                    case 3:
                    case 5: {
                        break;
                    }
                    default: {
                        MainScreen.loadImage(28 + j, new StringBuffer("/O-").append(j).append(".png").toString());
                        break;
                    }
                }
            }
        }
        MainScreen.loadImage(37, "/radar.png");
    }
}
