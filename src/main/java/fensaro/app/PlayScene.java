package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameCanvas;
import fensaro.game.GameScreen;
import fensaro.game.GameUtil;
import fensaro.game.Scene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayScene implements GameScreen {
    private int heading = -2;
    private boolean stalled = false;
    private int[] pathPoints;
    private int[] hitPolygon;
    private int lastHitIndex;
    private byte[] scratchBuffer;
    private int steerInput;
    private int scrollX;
    private int scrollY;
    private int maxScrollX;
    private int maxScrollY;
    private int[] moveDelta;
    private int[] tempDelta;
    private int lastX;
    private int lastY;
    private AnimatedSprite radar;
    public GameLevel track;
    private int state;
    private int savedState;
    private boolean firstRun = true;
    private boolean skipMove;
    private boolean resetRequested = false;
    private int elapsedMs;
    private int timeLimitMs;
    private long messageUntil;
    private int bonus;
    private int prevScore;
    private int messageStep;
    private int blinkCount;
    private boolean showMessage;
    private boolean blinkPending;
    private boolean blinkDone;
    private boolean raceStartPending;
    private int flashTicks;
    private boolean flashActive;
    private long pauseOffset;
    private int lastMessageId;
    private boolean messageShowing;
    private long messageStart;
    private int lastSteer;
    private Random random;
    private int offsetX;
    private int offsetY;
    private int offsetX2;
    private int offsetY2;
    private boolean promptShown;
    private boolean sceneStarted;
    private boolean preferLeft;
    private boolean canSteer;
    private long lastSteerTime;
    private long hitTime;
    private boolean hitFlag;
    private int hitCount;
    private boolean finished;
    private int phase;
    private long phaseDeadline;
    private final int tileSize;
    private final int maxSpan;
    private final int minIndex;
    private final int stateWait;
    private final int stateRun;
    private final int stateRestart;
    private final int stateCountdown;
    private final int statePaused;
    private final int noIndex;
    private final int modeNone;
    private final int modeFirst;
    private final int modeSecond;
    private final int modeThird;
    private final int modeFourth;
    private final int modeFifth;
    private final int pauseNone;
    private final int pauseMenu;
    private final int pauseHelp;
    private final int pauseOptions;
    private int pauseMode;
    private int[] scoreTable;
    
    public PlayScene() {
        this.pathPoints = new int[4];
        this.hitPolygon = new int[30];
        this.scratchBuffer = new byte[97];
        this.canSteer = true;
        this.moveDelta = new int[2];
        this.tempDelta = new int[2];
        this.tileSize = 64;
        this.maxSpan = 192;
        this.minIndex = 0;
        this.stateWait = 65;
        this.stateRun = 194;
        this.stateRestart = 195;
        this.stateCountdown = 4;
        this.statePaused = 197;
        this.noIndex = -1;
        this.modeNone = 0;
        this.modeFirst = 1;
        this.modeSecond = 2;
        this.modeThird = 3;
        this.modeFourth = 4;
        this.modeFifth = 5;
        this.pauseNone = 0;
        this.pauseMenu = 1;
        this.pauseHelp = 2;
        this.pauseOptions = 3;
        this.scoreTable = new int[4];
        this.initialize();
    }
    
    private void initialize() {
        this.track = new GameLevel();
        this.state = 0;
        this.phase = -1;
        this.pauseMode = 0;
        this.steerInput = 0;
        // The drift limit is a quarter of the screen span: 176 gives 176 * 50 / 100 / 2 = 44.
        this.maxScrollX = Scene.screenWidth * 50 / 100 / 2;
        this.maxScrollY = Scene.screenHeight * 50 / 100 / 2;
        this.resetTimers();
    }
    
    /**
     * Path point layout: ints 0-1 are the player start, 2-5 the computer starts, and gates begin
     * at 6. Each unit is centred on its start point.
     */
    private void loadLevel(final int n) {
        this.loadImages();
        GameLevel.playAmbient("/Wb.bin");
        GameLevel.resumeAmbient();
        if (n < 15) {
            GameLevel.playEffect("/Wd.bin", false);
        }
        else {
            GameLevel.playEffect("/Wc.bin", true);
        }
        GameLevel.muted = false;
        final int n2 = Scene.screenWidth / 2 - 14;
        this.radar = new AnimatedSprite(MainScreen.images[37], 20, 20);
        this.track.loadLevel(n, 0);
        final DiceLane unit = GameLevel.units[0];
        unit.reset();
        unit.sprite.setPosition(GameLevel.points[0] - unit.sprite.width / 2, GameLevel.points[1] - unit.sprite.height / 2);
        unit.start();
        // Race units face from the start line point toward the next gate; level 15 and up starts
        // at heading 8.
        if (GameLevel.level < 15) {
            unit.setTarget(GameLevel.directionFor(GameLevel.points[8] - GameLevel.points[6], GameLevel.points[9] - GameLevel.points[7]));
        }
        else {
            unit.setTarget(8);
        }
        unit.sprite.setCurrentFrame(unit.getPosUnits());
        GameLevel.updateSortKey(unit);
        if (GameLevel.level < 15) {
            final DiceLane[] array = new DiceLane[2];
            this.random = new Random();
            this.random.setSeed(GameCanvas.lastFrameTime);
            for (int i = 0; i < 2; ++i) {
                array[i] = GameLevel.units[i + 1];
                array[i].reset();
                // Computer units start one hit below their reset value.
                array[i].hits--;
                final AnimatedSprite sprite = array[i].sprite;
                GameLevel.scene.add(array[i].track);
                GameLevel.scene.add(array[i].track2);
                array[i].speed = 0;
                array[i].bumpFrame();
                array[i].setTarget(unit.getTargetUnits());
                sprite.setPosition(GameLevel.points[2 * i + 2] - (sprite.width >> 1), GameLevel.points[2 * i + 3] - (sprite.height >> 1));
                sprite.setCurrentFrame(unit.getTargetUnits());
                GameLevel.updateSortKey(array[i]);
            }
            GameLevel.scene.add(array[0].sprite);
            GameLevel.scene.add(array[1].sprite);
        }
        GameLevel.scene.add(unit.track);
        GameLevel.scene.add(unit.track2);
        GameLevel.scene.add(unit.sprite);
        // Centres the camera on the player before the first frame.
        this.scrollCamera(unit, this.tempDelta);
    }
    
    public boolean isDone() {
        // The 0xC0 mask equals 192 for states 194, 195 and 197, so units keep updating while
        // paused as well as while running or slowing down. Only the level 15+ clock is held back,
        // by the pauseMode check.
        if ((this.state & 0xC0) == 192) {
            GameLevel.updateUnits();
            if (GameLevel.level < 15) {
                this.elapsedMs = (int)(System.currentTimeMillis() - GameLevel.elapsed);
            }
            else if (this.pauseMode == 0) {
                this.elapsedMs = (int)(this.timeLimitMs - (System.currentTimeMillis() - (GameLevel.elapsed + this.pauseOffset)));
                if (this.pauseOffset != 0L) {
                    GameLevel.elapsed += this.pauseOffset;
                    this.pauseOffset = 0L;
                }
            }
            // Computer units move before the player, and ranking runs after both, so places
            // compare positions from the same tick.
            if (GameLevel.level < 15) {
                this.updateCars();
            }
            this.updatePlayer();
            if (GameLevel.level < 15) {
                this.rankCars(false);
            }
            // Sort keys for all three units are refreshed before the depth sort, and the scene is
            // painted in the order it leaves.
            for (int i = 0; i <= 2; ++i) {
                GameLevel.updateSortKey(GameLevel.units[i]);
            }
            GameLevel.scene.sortByDepth();
        }
        else if (this.state == 0) {
            this.loadLevel(GameLevel.level);
            // drawPanel writes the score at the offset read from 4415. The six bytes there are set
            // to 32 before any score of this run is drawn.
            final byte[] heap = GameCanvas.getHeap(0);
            for (int j = 0; j < 6; ++j) {
                heap[0 + GameUtil.readShort(heap, 4415) + j] = 32;
            }
            if (GameLevel.level > 14) {
                // Level 15 and up runs for 120000 ms, plus 10000 each time updatePlayer sees
                // GameLevel.dirty. Units 1 and 2 get fixed scores of 1500 and 1000 to rank
                // against.
                this.timeLimitMs = 120000;
                GameLevel.units[0].scoreType = 0;
                GameLevel.units[0].turns = 0;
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
                GameLevel.units[0].bonus2 = 0;
                this.flashTicks = 0;
                this.flashActive = false;
                this.pauseOffset = 0L;
                this.hitFlag = false;
                this.hitCount = 0;
                this.finished = false;
            }
            this.state = 65;
        }
        else if (this.state == 65) {
            // phase advances once per second from the first call. The clock starts when phase
            // reaches 3, about three seconds in.
            if (this.phase >= 3) {
                this.state = 194;
                GameLevel.elapsed = GameCanvas.lastFrameTime;
            }
        }
        else if (this.state == 4) {
            this.phase = 5;
            MainScreen.soundEnabled = true;
            // Computer bonuses come from the number of path points, (length - 3) / 2. They take
            // 85% and 75% of that, truncated before the times 10. Example: 23 ints give 10, so the
            // bonuses are 80 and 70.
            final int n2 = (GameLevel.points.length - 3) / 2;
            GameLevel.units[1].bonus2 = 85 * n2 / 100 * 10;
            GameLevel.units[2].bonus2 = 75 * n2 / 100 * 10;
            if (GameLevel.level < 15) {
                // rankCars(true) recounts even if the player has finished, so phases 0, 1 and 2
                // here are final places worth 150, 100 and 50.
                this.rankCars(true);
                for (int k = 0; k < 3; ++k) {
                    switch (GameLevel.units[k].phase) {
                        case 0: {
                            GameLevel.units[k].bonus2 += 150;
                            break;
                        }
                        case 1: {
                            GameLevel.units[k].bonus2 += 100;
                            break;
                        }
                        case 2: {
                            GameLevel.units[k].bonus2 += 50;
                            break;
                        }
                    }
                }
            }
            GameLevel.units[0].phase = 0;
            GameLevel.units[1].phase = 0;
            GameLevel.units[2].phase = 0;
            if (GameLevel.level < 15) {
                // Each of the pairs (0,1), (1,2) and (2,0) adds one to the loser's phase, so phase
                // ends as the number of units ahead: 0, 1 or 2. Ties go to the lower index. That
                // makes every rank distinct, so reserve below gets one unit per slot.
                for (int l = 0; l <= 2; ++l) {
                    final int n3 = (l + 1) % 3;
                    final DiceLane diceLane = GameLevel.units[l];
                    final DiceLane diceLane2 = GameLevel.units[n3];
                    if (diceLane.bonus2 > diceLane2.bonus2 || (diceLane.bonus2 == diceLane2.bonus2 && l < n3)) {
                        diceLane2.phase++;
                    }
                    else {
                        diceLane.phase++;
                    }
                }
            }
            else {
                // Same pairwise ranking as above, but by score instead of bonus2.
                for (int n4 = 0; n4 <= 2; ++n4) {
                    final int n5 = (n4 + 1) % 3;
                    final DiceLane diceLane3 = GameLevel.units[n4];
                    final DiceLane diceLane4 = GameLevel.units[n5];
                    if (diceLane3.score > diceLane4.score || (diceLane3.score == diceLane4.score && n4 < n5)) {
                        diceLane4.phase++;
                    }
                    else {
                        diceLane3.phase++;
                    }
                }
            }
            for (int n6 = 0; n6 < 3; ++n6) {
                GameLevel.reserve[GameLevel.units[n6].phase] = GameLevel.units[n6];
            }
            Splashdown.gameCanvas.setNextScene(new MainScreen(false));
        }
        // Phase -1 arms a one-second deadline. Each of phases 0 to 3 moves on once lastFrameTime
        // passes it. Phase 4 (radar shown) and phase 5 (set at results) stay put.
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
        // checkTimers runs on every call, whatever the state.
        this.checkTimers();
        return true;
    }
    
    public void render(final Graphics graphics) {
        graphics.setColor(2450357);
        graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        // Bit 0x40 is set for 65, 194, 195 and 197, so the track and HUD are drawn during
        // countdown, play, slow-down and pause, but not in states 0 and 4.
        if ((this.state & 0x40) != 0x0) {
            GameUtil.setClipRect(graphics, 0, 0, Scene.screenWidth, Scene.screenHeight);
            GameLevel.scene.paint(graphics);
            if (this.state != 197) {
                MainScreen.drawSoftKeys(graphics, 56, 57, false);
                MainScreen.onTransition(56, 57, false);
            }
            GameUtil.setCurrentFont(1);
            graphics.setColor(65280);
            // flashTicks counts rendered frames, not time. The six nested one-pixel rectangles
            // form a 6-pixel border, drawn on odd ticks 1 to 11: six flashes. Past 12 the flash
            // clears.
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
        // After a gate sound in the race, which sets promptShown, the ambient track resumes once
        // sfxPlayer reports state 300.
        if (GameLevel.level < 15 && GameLevel.soundEnabled && !this.sceneStarted && GameLevel.sfxPlayer.getState() == 300 && this.promptShown) {
            GameLevel.resumeAmbient();
            this.promptShown = false;
        }
        // These stop calls repeat every frame in state 4. sceneStarted keeps the resume above from
        // starting the ambient track again.
        if (this.state == 4) {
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
                // Countdown text comes from the heap table at 4329, two bytes per entry. Phases 0
                // and 1 both use entry 63, then phases 2 and 3 use 64 and 65.
                final int n2 = 0 + GameUtil.readShort(heap, 4329 + 2 * (63 + Math.max(1, this.phase) - 1));
                GameUtil.drawText(graphics, heap, n2, (Scene.screenWidth - GameUtil.textWidth(heap, n2)) / 2, (Scene.screenHeight - GameUtil.getFontHeight(0)) / 2, 0, 0);
                break;
            }
            case 4: {
                if (GameLevel.level < 15) {
                    this.radar.render(graphics);
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.state == 197) {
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
     * Steers the two computer units, units 1 and 2, toward their path points. offsetX and offsetY
     * belong to unit 1; offsetX2 and offsetY2 belong to unit 2.
     */
    private void updateCars() {
        for (int i = 0; i < 2; ++i) {
            final DiceLane diceLane = GameLevel.units[i + 1];
            final int n = diceLane.sprite.centerX();
            final int centerY = diceLane.sprite.centerY();
            final int cursor = diceLane.getCursor();
            final int n2 = GameLevel.points[cursor];
            final int n3 = GameLevel.points[cursor + 1];
            final int n4 = GameLevel.points[diceLane.getFrameCursor()];
            final int n5 = GameLevel.points[diceLane.getFrameCursor() + 1];
            final int n6 = GameLevel.points[diceLane.getFrameCursor() - 2];
            final int n7 = GameLevel.points[diceLane.getFrameCursor() - 1];
            final byte b = GameLevel.directions[diceLane.getFrameCursor() / 2];
            boolean b2 = false;
            // Frame cursor 6 is the start line and is handled further down by a cross-product
            // test. Every other gate uses this box test.
            if (diceLane.getFrameCursor() != 6) {
                int n8 = n4;
                int n9 = n4;
                int n10 = n5;
                int n11 = n5;
                int n12 = 0;
                int n13 = 0;
                // Even directions (0, 2) span 256 px either side of the gate in x; odd ones (1, 3)
                // span it in y. The other axis is left open on the side away from the previous
                // point, so the box covers the gate line and everything past it.
                switch (b) {
                    case 0:
                    case 2: {
                        n8 -= 256;
                        n9 += 256;
                        n12 = (b == 0) ? -1 : 1;
                        n13 = n - n4;
                        if (n7 < n5) {
                            n11 = 9999999;
                            break;
                        }
                        n10 = -9999999;
                        break;
                    }
                    case 1:
                    case 3: {
                        n10 -= 256;
                        n11 += 256;
                        n12 = (b == 1) ? -1 : 1;
                        n13 = centerY - n5;
                        if (n6 < n4) {
                            n9 = 9999999;
                            break;
                        }
                        n8 = -9999999;
                        break;
                    }
                }
                if (n8 <= n && n <= n9 && n10 <= centerY && centerY <= n11) {
                    b2 = true;
                    // n12 is -1 for directions 0 and 1 and +1 for 2 and 3. When the unit's offset
                    // from the gate has the opposite sign or is zero, the unit gets 20 ticks at
                    // speed 15.
                    if (n13 * n12 <= 0) {
                        diceLane.spare2 = 20;
                    }
                }
            }
            if (diceLane.spare2 != 0) {
                diceLane.speed = 15;
                diceLane.spare2--;
            }
            // At the start line, the unit must be within 64 px of it and on the positive side of
            // the line from (startX, startY) to (endX, endY), tested by cross product.
            if (diceLane.getFrameCursor() == 6 && Math.abs(n4 - n) <= 64 && Math.abs(n5 - centerY) <= 64 && (centerY - GameLevel.startY) * (GameLevel.endX - GameLevel.startX) > (GameLevel.endY - GameLevel.startY) * (n - GameLevel.startX)) {
                b2 = true;
            }
            if (b2) {
                diceLane.bumpFrame();
            }
            final byte b4 = GameLevel.directions[cursor / 2];
            int n16 = 0;
            int n17 = 0;
            if (b4 % 2 == 0) {
                n16 = b4 - 1;
            }
            else {
                n17 = b4 - 2;
            }
            // The aim point is pushed 2/3 of a 64-px tile off the path point. Even directions
            // shift x by (dir - 1) of that, odd ones shift y by (dir - 2). Example: direction 0
            // gives -1 * 2 * 64 / 3 = -42.
            int n18 = n2 + n16 * 2 * 64 / 3;
            int n19 = n3 + n17 * 2 * 64 / 3;
            // Once within 21 px of the aim point plus its own offset, the unit takes the next path
            // point and draws new jitter. Random.nextInt() % 64 lies in -63..63, and the other
            // axis gets ±32.
            if (i == 0 && Math.abs(n18 + this.offsetX - n) <= 21 && Math.abs(n19 + this.offsetY - centerY) <= 21) {
                diceLane.advance();
                final int cursor2 = diceLane.getCursor();
                n18 = GameLevel.points[cursor2];
                n19 = GameLevel.points[cursor2 + 1];
                final byte b5 = GameLevel.directions[cursor2 / 2];
                final int nextInt = this.random.nextInt();
                if (b5 % 2 == 0) {
                    this.offsetX = nextInt % 64;
                    this.offsetY = 32;
                    if (n19 < centerY) {
                        this.offsetY *= -1;
                    }
                }
                else {
                    this.offsetX = 32;
                    if (this.offsetX < n) {
                        this.offsetX *= -1;
                    }
                    this.offsetY = nextInt % 64;
                }
            }
            else if (i == 1 && Math.abs(n18 + this.offsetX2 - n) <= 21 && Math.abs(n19 + this.offsetY2 - centerY) <= 21) {
                diceLane.advance();
                final int cursor3 = diceLane.getCursor();
                n18 = GameLevel.points[cursor3];
                n19 = GameLevel.points[cursor3 + 1];
                final byte b6 = GameLevel.directions[cursor3 / 2];
                final int nextInt2 = this.random.nextInt();
                if (b6 % 2 == 0) {
                    this.offsetX2 = nextInt2 % 64;
                    this.offsetY2 = 32;
                    if (n19 < centerY) {
                        this.offsetY2 *= -1;
                    }
                }
                else {
                    this.offsetX2 = 32;
                    if (this.offsetX2 < n) {
                        this.offsetX2 *= -1;
                    }
                    this.offsetY2 = nextInt2 % 64;
                }
            }
            // The first time either computer unit reports a non-zero getElapsed(), a 30-second
            // wall-clock window starts. When it runs out, the race moves to state 195.
            if (diceLane.getElapsed() != 0 && !this.hitFlag) {
                this.hitTime = System.currentTimeMillis();
                this.hitFlag = true;
            }
            if (this.hitFlag && System.currentTimeMillis() - this.hitTime > 30000L) {
                this.state = 195;
            }
            final int targetUnits = diceLane.getTargetUnits();
            int n22;
            int n23;
            if (i == 0) {
                n22 = n18 + this.offsetX - n;
                n23 = n19 + this.offsetY - centerY;
            }
            else {
                n22 = n18 + this.offsetX2 - n;
                n23 = n19 + this.offsetY2 - centerY;
            }
            // The heading moves at most one of the 16 steps per tick toward the aim point.
            final int n24 = this.angleTo(GameLevel.directionFor(n22, n23), targetUnits);
            diceLane.setTarget(n24);
            diceLane.sprite.setCurrentFrame(n24);
            final byte n25 = GameLevel.directionDeltas[n24 * 2];
            final byte n26 = GameLevel.directionDeltas[n24 * 2 + 1];
            diceLane.updateHitRatio(false);
            this.tempDelta[0] = 0;
            this.tempDelta[1] = 0;
            // tempDelta is zeroed first because advanceAlongPath adds into it when both delta
            // components are non-zero.
            advanceAlongPath(n25, n26, diceLane.sprite, diceLane.level, this.tempDelta);
            if (diceLane.speed > 0) {
                diceLane.update();
                diceLane.render(this.tempDelta[0], this.tempDelta[1], this.track);
                diceLane.updateHitBoxes(GameLevel.pathData);
            }
            else if (this.state == 195) {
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
     * are unless b forces a recount.
     */
    public void rankCars(final boolean b) {
        if (!GameLevel.units[0].finished || b) {
            GameLevel.units[0].phase = 0;
            GameLevel.units[1].phase = 0;
            GameLevel.units[2].phase = 0;
            for (int i = 0; i < 3; ++i) {
                final DiceLane diceLane = GameLevel.units[i];
                final DiceLane diceLane2 = GameLevel.units[(i + 1) % 3];
                if (diceLane.hits > diceLane2.hits) {
                    diceLane2.phase++;
                }
                else if (diceLane.hits < diceLane2.hits) {
                    diceLane.phase++;
                }
                else if (diceLane.moves > diceLane2.moves) {
                    diceLane2.phase++;
                }
                else if (diceLane.moves < diceLane2.moves) {
                    diceLane.phase++;
                }
                else {
                    final int cursor = diceLane.getCursor();
                    final int cursor2 = diceLane2.getCursor();
                    final int n = GameLevel.points[cursor];
                    final int n2 = GameLevel.points[cursor + 1];
                    final int n3 = GameLevel.points[cursor2];
                    final int n4 = GameLevel.points[cursor2 + 1];
                    final int n5 = n - diceLane.sprite.centerX();
                    final int n6 = n2 - diceLane.sprite.centerY();
                    final int n7 = n3 - diceLane2.sprite.centerX();
                    final int n8 = n4 - diceLane2.sprite.centerY();
                    if (GameUtil.approxDistance(n5, n6) <= GameUtil.approxDistance(n7, n8)) {
                        diceLane2.phase++;
                    }
                    else {
                        diceLane.phase++;
                    }
                }
            }
        }
    }
    
    /**
     * Moves the player unit one tick, in this order: gates and radar (race), item pickups and
     * timers (level 15+), slowing in 195, edge and marker steering, then render and camera.
     */
    private void updatePlayer() {
        final DiceLane diceLane = GameLevel.units[0];
        final int targetUnits = diceLane.getTargetUnits();
        final byte n3 = GameLevel.directionDeltas[2 * targetUnits];
        final byte n4 = GameLevel.directionDeltas[2 * targetUnits + 1];
        this.moveDelta[0] = 0;
        this.moveDelta[1] = 0;
        advanceAlongPath(n3, n4, diceLane.sprite, diceLane.level, this.moveDelta);
        final int centerX = diceLane.sprite.centerX();
        final int centerY = diceLane.sprite.centerY();
        final int n5 = centerX + this.moveDelta[0];
        final int n6 = centerY + this.moveDelta[1];
        // pathPoints is the segment from the next centre back to the current one. classifyPoint
        // tests it against each gate.
        this.pathPoints[0] = n5;
        this.pathPoints[1] = n6;
        this.pathPoints[2] = centerX;
        this.pathPoints[3] = centerY;
        if (GameLevel.level < 15) {
            final int centerX2 = diceLane.sprite.centerX();
            final int centerY2 = diceLane.sprite.centerY();
            final int cursor = diceLane.getCursor();
            final int n7 = GameLevel.points[cursor];
            final int n8 = GameLevel.points[cursor + 1];
            int hitPoint = -1;
            // Path points from index 6 on are gates of two ints each, and index 6 is the start
            // line. lastHitIndex skips the gate crossed last, so a unit sitting on a gate does not
            // count it again each tick.
            for (int i = 6; i < GameLevel.points.length; i += 2) {
                if (i != this.lastHitIndex) {
                    final int n9 = GameLevel.points[i];
                    final int n10 = GameLevel.points[i + 1];
                    int n11;
                    int n12;
                    // The start line's half-length is half the startX..endX span, with its own
                    // direction. Other gates are 128 px long, two tiles, with direction 4 * dir on
                    // the 16-step circle, where 0 and 8 trade places.
                    if (i == 6) {
                        final int n13 = GameLevel.endX - GameLevel.startX;
                        final int n14 = GameLevel.endY - GameLevel.startY;
                        n11 = GameUtil.approxDistance(n13, n14) / 2;
                        n12 = GameLevel.directionFor(n13, n14);
                    }
                    else {
                        n12 = 4 * GameLevel.directions[i / 2];
                        if (n12 % 8 == 0) {
                            n12 = 8 - n12;
                        }
                        n11 = 128;
                    }
                    final int fixed = GameUtil.toFixed(n11);
                    final int fixedMul = GameUtil.fixedMul(fixed, GameLevel.angles[2 * n12]);
                    final int fixedMul2 = GameUtil.fixedMul(fixed, GameLevel.angles[2 * n12 + 1]);
                    final int fixedToInt = GameUtil.fixedToInt(fixedMul);
                    final int fixedToInt2 = GameUtil.fixedToInt(fixedMul2);
                    final int side = GameUtil.floorMod(n12 - 4, 16);
                    final byte b = GameLevel.directionDeltas[2 * side];
                    final byte b2 = GameLevel.directionDeltas[2 * side + 1];
                    final int n15 = -GameUtil.sign(fixedToInt);
                    final int sign = GameUtil.sign(fixedToInt2);
                    // hitPolygon holds five records of six ints each: two endpoints, then two
                    // further values. The ±1 sign terms shift the first two edges one pixel either
                    // side across the gate. The last record ends with 1 for the start line or 2
                    // for any other gate.
                    this.hitPolygon[0] = n9 + fixedToInt - sign;
                    this.hitPolygon[1] = n10 + fixedToInt2 - n15;
                    this.hitPolygon[2] = n9 - sign;
                    this.hitPolygon[3] = n10 - n15;
                    this.hitPolygon[4] = 128;
                    this.hitPolygon[5] = 0;
                    this.hitPolygon[6] = n9 + fixedToInt + sign;
                    this.hitPolygon[7] = n10 + fixedToInt2 + n15;
                    this.hitPolygon[8] = n9 + sign;
                    this.hitPolygon[9] = n10 + n15;
                    this.hitPolygon[10] = 0;
                    this.hitPolygon[11] = 128;
                    this.hitPolygon[12] = n9 + fixedToInt + b;
                    this.hitPolygon[13] = n10 + fixedToInt2 + b2;
                    this.hitPolygon[14] = n9 + fixedToInt;
                    this.hitPolygon[15] = n10 + fixedToInt2;
                    this.hitPolygon[16] = 0;
                    this.hitPolygon[17] = 128;
                    this.hitPolygon[18] = n9 - fixedToInt + b;
                    this.hitPolygon[19] = n10 - fixedToInt2 + b2;
                    this.hitPolygon[20] = n9 - fixedToInt;
                    this.hitPolygon[21] = n10 - fixedToInt2;
                    this.hitPolygon[22] = 128;
                    this.hitPolygon[23] = 0;
                    this.hitPolygon[24] = n9 + b;
                    this.hitPolygon[25] = n10 + b2;
                    this.hitPolygon[26] = n9;
                    this.hitPolygon[27] = n10;
                    this.hitPolygon[28] = 1;
                    this.hitPolygon[29] = ((i == 6) ? 1 : 2);
                    final int classifyPoint = GameUtil.classifyPoint(this.pathPoints, this.hitPolygon);
                    // A start-line crossing counts only when moving forward, meaning a positive
                    // cross product with the line. It clears visited so every gate can be taken
                    // again on the next lap.
                    if (classifyPoint != 0 && i == 6) {
                        this.lastHitIndex = i;
                        if ((GameLevel.endX - GameLevel.startX) * (n6 - centerY) - (n5 - centerX) * (GameLevel.endY - GameLevel.startY) > 0) {
                            for (int j = 0; j < GameLevel.visited.length; ++j) {
                                GameLevel.visited[j] = false;
                            }
                            hitPoint = i;
                            break;
                        }
                    }
                    else if (classifyPoint != 0 && !GameLevel.visited[i / 2]) {
                        this.lastHitIndex = i;
                        GameLevel.visited[i / 2] = true;
                        hitPoint = i;
                        if (i == GameLevel.points.length - 2) {
                            this.finished = true;
                        }
                        // If bit 0 of the result is set, the gate gives 10 points and stops the
                        // scan. Otherwise it plays a sound, flashes the border and gives 5 ticks
                        // at speed 20, and the scan goes on.
                        if ((classifyPoint & 0x1) != 0x0) {
                            GameLevel.units[0].bonus2 += 10;
                            ++this.hitCount;
                            break;
                        }
                        GameLevel.playSfx();
                        this.promptShown = true;
                        this.flashActive = true;
                        ++this.hitCount;
                        diceLane.spare2 = 5;
                    }
                }
            }
            if (diceLane.spare2 != 0) {
                diceLane.speed = 20;
                diceLane.spare2--;
            }
            if (hitPoint != -1) {
                boolean finished = false;
                // At least half the gates must be hit for the first flag. Example: 26 ints hold 10
                // gates, so 5 hits are needed.
                if (this.hitCount >= (GameLevel.points.length - 6) / 2 / 2) {
                    finished = true;
                }
                // When advanceWithHit returns true, the hit count and finish flag start over.
                if (diceLane.advanceWithHit(hitPoint, finished, this.finished)) {
                    this.hitCount = 0;
                    this.finished = false;
                }
                if (diceLane.getElapsed() != 0) {
                    this.state = 195;
                }
                this.lastX = n7;
                this.lastY = n8;
                final int cursor2 = diceLane.getCursor();
                this.heading = ((n7 < GameLevel.points[cursor2]) ? -1 : 1);
            }
            else {
                GameLevel.directionFor(n7 - centerX2, n8 - centerY2);
                // With no gate hit this tick, the radar arrow points from the player toward its
                // current path point.
                this.placeRadarArrow(centerX2, centerY2, n7, n8);
            }
            diceLane.updateHitRatio(true);
        }
        // Steering input is applied only while the low two bits of the unit's state are clear.
        if ((diceLane.getState() & 0x3) == 0x0) {
            diceLane.moveToward(this.steerInput);
            diceLane.sprite.setCurrentFrame(diceLane.getPosUnits());
        }
        if (GameLevel.level >= 15) {
            // An item is taken only while GameLevel.selected is false and the item is visible. Its
            // stamp, in ms remaining, starts a 20-second hide.
            final int hitTest = this.track.hitTest(diceLane.sprite.centerX(), diceLane.sprite.centerY());
            if (hitTest != -1 && !GameLevel.selected && this.track.items[GameLevel.hitIndex].visible) {
                this.lastMessageId = hitTest;
                this.triggerEvent(this.lastMessageId);
                this.track.items[GameLevel.hitIndex].visible = false;
                this.track.times[GameLevel.hitIndex] = this.elapsedMs;
                GameLevel.selected = true;
            }
            // dirty adds 10 seconds both to the limit and to the picked item's stamp, so the clock
            // jump does not shorten that item's hide.
            if (GameLevel.dirty) {
                this.timeLimitMs += 10000;
                this.track.times[GameLevel.hitIndex] += 10000L;
                GameLevel.dirty = false;
            }
            if (GameLevel.ready) {
                GameLevel.units[0].lastTick = this.elapsedMs;
                GameLevel.ready = false;
            }
            // elapsedMs counts down here, so lastTick - elapsedMs is the time since lastTick was
            // set. doubled stays on for 20 seconds after that.
            if (GameLevel.units[0].lastTick - this.elapsedMs <= 20000) {
                GameLevel.units[0].doubled = true;
            }
            else {
                GameLevel.units[0].doubled = false;
            }
            for (int k = 0; k < GameLevel.itemCount; ++k) {
                // Example: an item taken with 90000 ms left shows again at 70000.
                if (this.track.times[k] - this.elapsedMs >= 20000L) {
                    this.track.items[k].visible = true;
                }
            }
            // Half a second or less left ends the run.
            if (this.elapsedMs <= 500) {
                this.state = 195;
            }
        }
        // In state 195, speed drops by 10 per tick and is set to 0 once under 10, so it reaches
        // exactly 0 and the next check moves to state 4.
        if (diceLane.speed > 0) {
            if (this.state == 195) {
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
        if (diceLane.speed == 0 && this.state == 195) {
            this.state = 4;
            GameLevel.muted = false;
        }
        // skipMove drops this tick's movement and stops the unit.
        if (this.skipMove) {
            diceLane.speed = 0;
            this.skipMove = false;
        }
        else {
            int n16 = this.moveDelta[0];
            int n17 = this.moveDelta[1];
            int turning = (diceLane.rotation != 0) ? 1 : 0;
            final AnimatedSprite sprite = diceLane.sprite;
            final int targetUnits2 = diceLane.getTargetUnits();
            // DiceLane.delays holds four bytes per direction that shrink the sprite box to the
            // unit's body: left, right, top, bottom.
            final byte insetLeft = DiceLane.delays[4 * targetUnits2 + 0];
            final byte insetRight = DiceLane.delays[4 * targetUnits2 + 1];
            final byte insetTop = DiceLane.delays[4 * targetUnits2 + 2];
            final byte insetBottom = DiceLane.delays[4 * targetUnits2 + 3];
            final int n18 = sprite.x + n16 + insetLeft;
            final int n19 = sprite.y + n17 + insetTop;
            final int n20 = sprite.x + n16 + sprite.width - insetRight;
            final int n21 = sprite.y + n17 + sprite.height - insetBottom;
            int rotating = 0;
            final int targetUnits3 = GameLevel.units[0].getTargetUnits();
            int n22;
            // Level 15 and up lets the unit go 192 px past the grid edge; the race allows 64.
            // Example: 10 columns give x from -64 to 640.
            if (GameLevel.level >= 15) {
                n22 = 192;
            }
            else {
                n22 = 64;
            }
            final int n23 = 0 - n22;
            final int n24 = (this.track.cols - 1) * 64 + n22;
            final int n25 = 0 - n22;
            final int n26 = (this.track.rows - 1) * 64 + n22;
            final int n27 = n23 + 20;
            final int n28 = n25 + 20;
            final int n29 = n24 - 20;
            final int n30 = n26 - 20;
            int n31 = 0;
            // n31 marks a corner, meaning the box is within 20 px of both an x limit and a y
            // limit.
            if ((n18 < n27 && (n19 < n28 || n21 > n30)) || (n20 > n29 && (n19 < n28 || n21 > n30))) {
                n31 = 1;
            }
            int n32 = 0;
            // collision with the track bounds
            // Horizontal (left + right)
            if ((n20 >= n24 && (targetUnits3 < 4 || targetUnits3 > 12))
            	|| (n18 <= n23 && targetUnits3 > 4 && targetUnits3 < 12)) {
                n32 |= 0x1;
            } 
            // Vertical (top + bottom)
            else if ((n19 <= n25 && targetUnits3 > 0 && targetUnits3 < 8)
            	|| (n21 >= n26 && targetUnits3 > 8 && targetUnits3 < 16)) {
                n32 |= 0x2;
            }
            // At a plain edge the heading turns one step through chooseTurn; in a corner it
            // reverses by 8 of 16. Either way this tick's move is dropped.
            if (n32 != 0 && n31 == 0) {
                final int chooseTurn = this.chooseTurn(targetUnits3, n32 == 1);
                GameLevel.units[0].setTarget(chooseTurn);
                n16 = 0;
                n17 = 0;
            }
            else if (n32 != 0 && n31 != 0) {
                GameLevel.units[0].setTarget((targetUnits3 + 8) % 16);
                n16 = 0;
                n17 = 0;
            }
            if (GameLevel.level >= 15) {
                int n35 = 0;
                int n33 = 0;
                int n34 = 0;
                this.track.offsetX = 0;
                final boolean pinned = diceLane.spareFlag;
                // markers holds (kind, x, y) triples and is read only while not turning. Kind 0
                // boxes span x to x+47, other kinds x+15 to x+62, and all span y+15 to y+40. Only
                // the first marker overlapping the body box is handled.
                if (this.track.markers != null && turning == 0) {
                    final int n37 = this.track.markers.length / 3;
                    diceLane.active = true;
                    for (int l = 0; l < n37; ++l) {
                        final int n38 = 3 * l;
                        final short kind = this.track.markers[n38];
                        int n39;
                        int n40;
                        if (kind == 0) {
                            n39 = -15;
                            n40 = 0;
                        }
                        else {
                            n39 = 0;
                            n40 = 15;
                        }
                        final int n41 = this.track.markers[n38 + 1] + 0 + n40;
                        final int n42 = this.track.markers[n38 + 2] + 15;
                        final int n43 = this.track.markers[n38 + 1] + 62 + n39;
                        final int n44 = this.track.markers[n38 + 2] + 40;
                        final int max = Math.max(n41, n18);
                        final int max2 = Math.max(n42, n19);
                        final int min = Math.min(n43, n20);
                        final int min2 = Math.min(n44, n21);
                        // n33 and n34 are the overlap width and height; a negative value means no
                        // overlap.
                        n33 = min - max;
                        n34 = min2 - max2;
                        if (n33 < 0 || n34 < 0) {
                            continue;
                        }
                        if ((kind == 0 && n18 < n41 && n19 < n42) || (kind != 0 && n20 > n43 && n19 < n42)) {
                            diceLane.active = false;
                        }
                        rotating = 1;
                        // n35 records which marker edges bound the overlap: 1 left, 2 right, 4
                        // top, 8 bottom.
                        n35 = n35 | ((max == n41) ? 1 : 0) | ((min == n43) ? 2 : 0) | ((max2 == n42) ? 4 : 0) | ((min2 == n44) ? 8 : 0);
                        final int posUnits = GameLevel.units[0].getPosUnits();
                        if (n35 != 0) {
                            if (this.track.markers[n38] == 0) {
                                // Kind 0 starts a turn on left contact when the overlap is
                                // narrower than it is tall, more than 6 px high, and the unit
                                // faces 14 to 2. Other kinds start one on right contact facing 6
                                // to 10. The track receives offsetX 32 or 16 and the marker index
                                // in offsetY.
                                if ((n35 & 0x3) == 0x1 && n33 <= n34 && n34 > 6 && (posUnits >= 14 || posUnits <= 2)) {
                                    turning = 1;
                                    rotating = 0;
                                    this.track.offsetX = 32;
                                    this.track.offsetY = l;
                                }
                                break;
                            }
                            if ((n35 & 0x3) == 0x2 && n33 <= n34 && (posUnits == 7 || posUnits == 8 || posUnits == 9 || posUnits == 6 || posUnits == 10)) {
                                turning = 1;
                                rotating = 0;
                                this.track.offsetX = 16;
                                this.track.offsetY = l;
                            }
                        }
                        break;
                    }
                }
                final int targetUnits4 = GameLevel.units[0].getTargetUnits();
                // Top or bottom contact with an overlap at least as wide as it is tall sets
                // preferLeft false; any other contact sets it true, except at heading 12. canSteer
                // keeps that choice for 900 ms after it was made.
                if (rotating != 0 && !pinned && (turning == 0 || (n35 & 0xF) != 0x0)) {
                    if ((n35 & 0xC) != 0x0 && n33 >= n34) {
                        if (this.canSteer) {
                            this.preferLeft = false;
                            this.lastSteerTime = System.currentTimeMillis();
                        }
                    }
                    else if (this.canSteer) {
                        this.preferLeft = true;
                        this.lastSteerTime = System.currentTimeMillis();
                        if (targetUnits4 == 12) {
                            this.preferLeft = false;
                        }
                    }
                    final int chooseTurn2 = this.chooseTurn(targetUnits4, this.preferLeft);
                    n16 = this.moveDelta[0];
                    n17 = this.moveDelta[1];
                    GameLevel.units[0].setTarget(chooseTurn2);
                }
                // pinned holds while turning and clears once the unit overlaps no marker.
                if (turning != 0) {
                    diceLane.spareFlag = true;
                }
                else if (pinned && rotating == 0) {
                    diceLane.spareFlag = false;
                }
                if (System.currentTimeMillis() - this.lastSteerTime < 900L) {
                    this.canSteer = false;
                }
                else {
                    this.canSteer = true;
                }
            }
            diceLane.render(n16, n17, this.track);
            diceLane.updateHitBoxes(GameLevel.pathData);
            this.scrollCamera(diceLane, this.moveDelta);
        }
    }
    
    /**
     * Event ids come from hitTest. Id 0 adds time through dirty and starts the timer blink, 1 sets
     * GameLevel.active, and 2 stamps lastTick through ready. Each one also shows its message for
     * 1500 ms.
     */
    private void triggerEvent(final int n) {
        switch (n) {
            case 0: {
                GameLevel.dirty = true;
                this.raceStartPending = true;
                this.messageShowing = true;
                this.messageStart = System.currentTimeMillis();
                break;
            }
            case 1: {
                GameLevel.active = true;
                this.messageShowing = true;
                this.messageStart = System.currentTimeMillis();
                break;
            }
            case 2: {
                GameLevel.ready = true;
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
     * Returns n2 moved one step of 16 toward n. floorMod wraps 0 - 1 to 15, and a zero delta
     * leaves n2 unchanged.
     */
    private int angleTo(final int n, final int n2) {
        return GameUtil.floorMod(n2 - GameUtil.sign(GameUtil.wrappedDelta(n, n2, 16)), 16);
    }
    
    /**
     * Places the edge arrow where the line from the player, shifted by scrollX and scrollY, toward
     * (n3, n4) leaves the screen. Frames are 0 right, 1 top, 2 left, 3 bottom. Vertical and
     * horizontal lines return early, which keeps both divisors below non-zero.
     */
    private void placeRadarArrow(final int n, final int n2, final int n3, final int n4) {
        final int width = this.radar.width;
        final int n5 = n + this.scrollX;
        final int n6 = n2 + this.scrollY;
        final int cameraX = Scene.cameraX;
        final int cameraY = Scene.cameraY;
        if (n3 == n5) {
            if (n4 < n6) {
                this.radar.setPosition(n5 - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                this.radar.setPosition(n5 - cameraX, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
            return;
        }
        if (n4 == n6) {
            if (n3 > n5) {
                this.radar.setPosition(Scene.screenWidth - width, n6 - cameraY);
                this.radar.setCurrentFrame(0);
            }
            else {
                this.radar.setPosition(0, n6 - cameraY);
                this.radar.setCurrentFrame(2);
            }
            return;
        }
        // n7 is the line's y at x 0.
        final int n7 = n6 - (n4 - n6) * n5 / (n3 - n5);
        if (n5 > n3) {
            final int n8 = (n4 - n6) * (cameraX + 0) / (n3 - n5) + n7 - cameraY;
            // The side-edge hit is used only when it lands within the screen height less half the
            // arrow. Otherwise the arrow goes to the top or bottom edge, clamped into the screen
            // width.
            if (n8 < Scene.screenHeight - width / 2 && n8 >= 0) {
                this.radar.setPosition(0, n8);
                this.radar.setCurrentFrame(2);
            }
            else if (n6 > n4) {
                final int n9 = (n7 - cameraY) * (n5 - n3) / (n4 - n6);
                this.radar.setPosition(n9 - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                final int n11 = Math.max(0, Math.min((n7 - Scene.screenHeight - width - cameraY) * (n5 - n3) / (n4 - n6) - cameraX, Scene.screenWidth - width));
                this.radar.setPosition(n11, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
        }
        else {
            final int n12 = (n4 - n6) * (cameraX + Scene.screenWidth - width) / (n3 - n5) + n7 - cameraY;
            if (n12 < Scene.screenHeight - width / 2 && n12 >= 0) {
                this.radar.setPosition(Scene.screenWidth - width, n12);
                this.radar.setCurrentFrame(0);
            }
            else if (n6 > n4) {
                final int n13 = (n7 - cameraY) * (n5 - n3) / (n4 - n6);
                this.radar.setPosition(n13 - cameraX, 0);
                this.radar.setCurrentFrame(1);
            }
            else {
                final int n15 = Math.max(0, Math.min((n7 - Scene.screenHeight - width - cameraY) * (n5 - n3) / (n4 - n6) - cameraX, Scene.screenWidth - width));
                this.radar.setPosition(n15, Scene.screenHeight - width);
                this.radar.setCurrentFrame(3);
            }
        }
    }
    
    /**
     * scrollX and scrollY drift one pixel per call, or four when getOffset() is non-zero. They
     * move against the move on each axis, or back toward 0 when that axis is still. Crossing zero
     * snaps to 0, and both stay within ±maxScroll. The camera itself is centred on the sprite.
     */
    private void scrollCamera(final DiceLane diceLane, final int[] array) {
        final int n = array[0];
        final int n2 = array[1];
        int n4;
        if (diceLane.getOffset() != 0) {
            n4 = 4;
        }
        else {
            n4 = 1;
        }
        final int scrollX = this.scrollX;
        final int scrollY = this.scrollY;
        this.scrollX -= GameUtil.sign((n == 0) ? this.scrollX : n) * n4;
        this.scrollY -= GameUtil.sign((n2 == 0) ? this.scrollY : n2) * n4;
        if (scrollX * this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (scrollY * this.scrollY < 0) {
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
        final int n5 = diceLane.sprite.centerX() - (Scene.screenWidth >> 1);
        GameLevel.scene.setCamera(n5, diceLane.sprite.centerY() - (Scene.screenHeight >> 1));
    }
    
    /**
     * Turns heading n one step inside its quarter, where n2 is n rounded down to a multiple of 4.
     * In quarters 0 and 2, b steps up to (n + 1) % 16 and !b steps down, but never below n2.
     * Quarters 1 and 3 swap the two. Since n never equals (n2 + 4) % 16, the step up always
     * happens. Example: n 13 with b false gives 14; n 4 with b true stays 4.
     */
    private int chooseTurn(final int n, final boolean b) {
        final int n2 = n / 4 * 4;
        switch (n2 / 4 % 2) {
            case 0: {
                if (b) {
                    this.lastSteer = (n2 + 4) % 16;
                    if (n != (n2 + 4) % 16) {
                        this.lastSteer = (n + 1) % 16;
                    }
                    break;
                }
                this.lastSteer = n2;
                if (n != n2) {
                    this.lastSteer = (n - 1) % 16;
                }
                break;
            }
            case 1: {
                if (b) {
                    this.lastSteer = n2;
                    if (n != n2) {
                        this.lastSteer = (n - 1) % 16;
                    }
                    break;
                }
                this.lastSteer = (n2 + 4) % 16;
                if (n != (n2 + 4) % 16) {
                    this.lastSteer = (n + 1) % 16;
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
     * Adds n3 steps along direction (n, n2) into array. When both components are non-zero, it
     * steps one pixel along the longer axis and spreads the shorter one by integer division
     * against the sprite's absolute position, so the rounding pattern stays the same wherever a
     * move starts. Example with n 1, n2 3, starting at y 0: the x offsets per step are 0, 0, 1.
     * With a zero component it overwrites array with n * n3 and n2 * n3 instead of adding to it.
     */
    public static void advanceAlongPath(final int n, final int n2, final AnimatedSprite animatedSprite, final int n3, final int[] array) {
        if (n != 0 && n2 != 0) {
            if (n * n < n2 * n2) {
                for (int i = 0; i < n3; ++i) {
                    final int n4 = animatedSprite.y + array[1];
                    final int abs = Math.abs(n2);
                    final int n5 = (n4 + 1) % n2;
                    final int n6 = n * (n4 % n2) / abs;
                    int n7;
                    if (n5 == 0) {
                        n7 = n;
                    }
                    else {
                        n7 = n * n5 / abs;
                    }
                    array[0] += n7 - n6;
                    array[1] += GameUtil.sign(n2);
                }
            }
            else {
                for (int j = 0; j < n3; ++j) {
                    final int n9 = animatedSprite.x + array[0];
                    final int abs2 = Math.abs(n);
                    final int n10 = (n9 + 1) % n;
                    final int n11 = n2 * (n9 % n) / abs2;
                    int n12;
                    if (n10 == 0) {
                        n12 = n2;
                    }
                    else {
                        n12 = n2 * n10 / abs2;
                    }
                    array[0] += GameUtil.sign(n);
                    array[1] += n12 - n11;
                }
            }
        }
        else {
            array[0] = n * n3;
            array[1] = n2 * n3;
        }
    }
    
    public void update() {
    }
    
    public void start() {
        this.pauseMode = 3;
        MainScreen.onLoad();
    }
    
    /**
     * Steering input is cleared so a held direction does not carry over the pause.
     */
    public void pause() {
        this.steerInput = 0;
        Splashdown.gameCanvas.updateFlags(false, true);
    }
    
    public void resume() {
        Splashdown.gameCanvas.updateFlags(true, true);
        Splashdown.gameCanvas.updateFlags(true, false);
    }
    
    /**
     * Pausing stores the state to return to in savedState and the start time in pauseOffset.
     * Resuming turns pauseOffset into the pause length, which isDone folds into the level 15+
     * clock. A second pause while already at 197 is ignored, so savedState is never overwritten
     * with 197.
     */
    public void setVisible(final boolean b) {
        if (b) {
            if (this.state != 197) {
                this.savedState = this.state;
                this.state = 197;
                this.pauseMode = 1;
                this.pauseOffset = System.currentTimeMillis();
                GameLevel.pauseAmbient();
            }
        }
        else {
            this.state = this.savedState;
            this.pauseMode = 0;
            this.pauseOffset = System.currentTimeMillis() - this.pauseOffset;
            GameLevel.playAmbient("/Wb.bin");
            GameLevel.resumeAmbient();
        }
    }
    
    /**
     * Ignored until the level has loaded (state 0). In level 15 and up, while unit 0 is busy, the
     * n/n2 combinations pick kinds 1 to 4; onKeyState picks kind 5.
     */
    public void onKeyDown(final int n, final int n2) {
        if (this.state == 0) {
            return;
        }
        this.steerInput = -GameUtil.sign(n);
        final DiceLane diceLane = GameLevel.units[0];
        if (n2 == 0 || GameLevel.units[0].busy) {
            if (GameLevel.units[0].busy && GameLevel.level > 14) {
                switch (n) {
                    case 0: {
                        switch (n2) {
                            case -1: {
                                GameLevel.units[0].pendingKind = 2;
                                // A kind is recorded only when it differs from the last one, held
                                // in turns. Only the first six go into dice, but scoreType keeps
                                // counting past 5.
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
                        if (n2 == 0) {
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
                        if (n2 == 0) {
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
        // Outside that case, a negative n2 clears drag and a positive one lowers it by 20 per
        // press.
        if (-GameUtil.sign(n2) > 0) {
            diceLane.setDrag(0);
            return;
        }
        diceLane.setDrag(diceLane.getDrag() - 20);
    }
    
    /**
     * Codes 16384 and 2097152 step pauseMode forward: 0 pauses into 2, 1 goes to 2, and 2 ends the
     * run with state 4 and sound muted. Codes 32768 and 4194304 move 2 back to 1, or call
     * setActive for 0 and 1.
     */
    public void onKeyState(final int n, final boolean b) {
        if (this.state == 0) {
            return;
        }
        if (b) {
            switch (n) {
                case 16384: 
                case 2097152: {
                    switch (this.pauseMode) {
                        case 0: {
                            this.savedState = this.state;
                            this.state = 197;
                            this.pauseMode = 2;
                            this.pauseOffset = System.currentTimeMillis();
                            GameLevel.pauseAmbient();
                            Splashdown.gameCanvas.setActive(true);
                            break;
                        }
                        case 1: {
                            this.pauseMode = 2;
                            break;
                        }
                        case 2: {
                            Splashdown.gameCanvas.setActive(false);
                            GameLevel.muted = true;
                            this.savedState = this.state;
                            this.state = 4;
                            this.pauseMode = 3;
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
                            this.pauseMode = 1;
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
     * messageUntil lies in the past and messageStep is 3, so neither message nor highlight shows
     * until checkTimers sees resetRequested.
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
     * On resetRequested a 3000 ms window opens. drawHud shows the banner for the first 1500 ms,
     * then bonus (the score change since the last request) for the rest.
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
        // The timer box blinks five times after event 0. With no event pending it blinks through
        // the last 10 s, where blinkCount is reset every tick so it never reaches the limit.
        if (this.raceStartPending || (this.elapsedMs < 10000 && GameLevel.level > 14 && !this.blinkDone)) {
            this.blinkPending = true;
            if (!this.raceStartPending) {
                this.blinkCount = 0;
            }
        }
    }
    
    public void drawHud(final Graphics graphics) {
        final int n = 1;
        final int n2 = 1;
        final int n3 = 94;
        final int n4 = 17;
        final int n5 = 214957;
        final int n6 = 26367;
        final int n7 = 4690172;
        final int n8 = 86643;
        GameUtil.setCurrentFont(1);
        // Highlighted frames alternate with plain ones. showMessage is cleared when drawn and set
        // again on the next plain frame, until messageStep reaches 3.
        if (this.showMessage && this.messageStep < 3) {
            this.drawBeveledBox(graphics, n2, n, n3, n4, 13395459, 16750848, 16564253, 5964801);
            this.showMessage = false;
            ++this.messageStep;
        }
        else if (GameLevel.level > 14) {
            this.drawBeveledBox(graphics, n2, n, n3, n4, n5, n6, n7, n8);
            if (this.messageStep < 3) {
                this.showMessage = true;
            }
            if (this.messageUntil - 1500 > GameCanvas.lastFrameTime && !this.messageShowing) {
                this.drawStartBanner(graphics);
            }
            else if (this.messageUntil > GameCanvas.lastFrameTime && !this.messageShowing) {
                this.drawScore(graphics, GameLevel.done);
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
            final int n9 = 1;
            final int n10 = 20;
            final int n11 = 68;
            this.drawBeveledBox(graphics, n9, n10, n11, n4, n5, n6, n7, n8);
            this.drawPanel(graphics, GameLevel.units[0].score, n9, n10, n11);
        }
        else {
            this.drawBeveledBox(graphics, Scene.screenWidth - 21, n, 19, n4, n5, n6, n7, n8);
            // The race HUD shows place as phase + 1, then hits + 1, then bonus2 as the score.
            this.drawLabelValue(graphics, GameLevel.units[0].phase + 1, Scene.screenWidth - 20, 7);
            final int n12 = Scene.screenWidth - 62;
            this.drawBeveledBox(graphics, n12, n, 38, n4, n5, n6, n7, n8);
            this.drawPosition(graphics, GameLevel.units[0].hits + 1, n12, 7);
            final int n13 = 1;
            final int n14 = 1;
            final int n15 = 68;
            this.drawBeveledBox(graphics, n13, n14, n15, n4, n5, n6, n7, n8);
            this.drawPanel(graphics, GameLevel.units[0].bonus2, n13, n14, n15);
        }
        if (GameLevel.level > 14) {
            final int n16 = Scene.screenWidth - 70 - 9;
            final int n17 = 1;
            final int n18 = 78;
            final int n19 = 17;
            // blinkDone alternates the highlight with a plain frame, and the fifth highlight
            // clears raceStartPending.
            if (this.blinkPending && this.blinkCount < 10 && !this.blinkDone) {
                this.drawBeveledBox(graphics, n16, n17, n18, n19, 13395459, 16750848, 16564253, 5964801);
                this.blinkPending = false;
                this.blinkDone = true;
                ++this.blinkCount;
                if (this.blinkCount == 5) {
                    this.raceStartPending = false;
                }
            }
            else {
                this.drawBeveledBox(graphics, n16, n17, n18, n19, n5, n6, n7, n8);
                this.blinkDone = false;
            }
            this.drawTimer(graphics, this.elapsedMs, n16, n17);
        }
    }
    
    /**
     * Formats n ms into the buffer at the offset read from 4423: minutes at 0, seconds at 4 and 5,
     * hundredths at 9 and 10, with a leading 0 under 10. Example: 83450 gives 1, 23, 45.
     */
    private void drawTimer(final Graphics graphics, final int n, final int n2, final int n3) {
        final int n4 = n % 60000;
        final int n5 = n / 60000 % 60;
        final int n6 = n4 / 1000;
        final int n7 = n4 % 1000 / 10;
        final byte[] heap = GameCanvas.getHeap(0);
        final int n8 = 0 + GameUtil.readShort(heap, 4423);
        final int n9 = 0 + GameUtil.readShort(heap, 4423) + 4;
        final int n10 = 0 + GameUtil.readShort(heap, 4423) + 5;
        final int n11 = 0 + GameUtil.readShort(heap, 4423) + 9;
        final int n12 = 0 + GameUtil.readShort(heap, 4423) + 10;
        GameUtil.writeDecimal(n5, heap, n8);
        if (n6 < 10) {
            if (n <= 0) {
                GameUtil.writeDecimal(0, heap, n9);
                GameUtil.writeDecimal(0, heap, n10);
            }
            else {
                GameUtil.writeDecimal(0, heap, n9);
                GameUtil.writeDecimal(n6, heap, n10);
            }
        }
        else {
            GameUtil.writeDecimal(n6, heap, n9);
        }
        if (n7 < 10) {
            if (n <= 0) {
                GameUtil.writeDecimal(0, heap, n11);
                GameUtil.writeDecimal(0, heap, n12);
            }
            else {
                GameUtil.writeDecimal(0, heap, n11);
                GameUtil.writeDecimal(n7, heap, n12);
            }
        }
        else {
            GameUtil.writeDecimal(n7, heap, n11);
        }
        final int n13 = 0 + GameUtil.readShort(heap, 4421);
        GameUtil.drawText(graphics, heap, n13, n2 + 3, n3 + 6, 0, 0);
        GameUtil.rawLength(heap, n13);
        GameUtil.drawText(graphics, heap, n8, n2 + 36, n3 + 6, 0, 0);
    }
    
    private void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int n5 = 0 + GameUtil.readShort(heap, 4415);
        GameUtil.drawText(graphics, heap, 0 + GameUtil.readShort(heap, 4413), 6, n3 + 6, 0, 0);
        GameUtil.writeDecimal(n, heap, n5);
        GameUtil.drawText(graphics, heap, n5, 47, n3 + 6, 0, 0);
    }
    
    /**
     * Four filled rectangles, each inset from the last by 2/1, 1/2 and 2/3 px, form a bevel; the
     * outer colour shows only at the rim.
     */
    private void drawBeveledBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color, final int color2, final int color3, final int color4) {
        graphics.setColor(color);
        graphics.drawRect(n, n2, n3, n4);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(color2);
        graphics.drawRect(n + 2, n2 + 1, n3 - 4, n4 - 2);
        graphics.fillRect(n + 2, n2 + 1, n3 - 4, n4 - 2);
        graphics.setColor(color3);
        graphics.drawRect(n + 1, n2 + 2, n3 - 2, n4 - 4);
        graphics.fillRect(n + 1, n2 + 2, n3 - 2, n4 - 4);
        graphics.setColor(color4);
        graphics.drawRect(n + 2, n2 + 3, n3 - 5, n4 - 6);
        graphics.fillRect(n + 2, n2 + 3, n3 - 5, n4 - 6);
    }
    
    private void drawStartBanner(final Graphics graphics) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int n4 = 7;
        final int n5 = 0 + GameUtil.readShort(heap, 4329 + 2 * (109 + GameLevel.units[0].variant - 1));
        GameUtil.drawText(graphics, heap, n5, 4 + (89 - GameUtil.textWidth(heap, n5)) / 2, n4, 0, 0);
    }
    
    private void drawMessage(final Graphics graphics, final int n) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int n5 = 7;
        final int n6 = 0 + GameUtil.readShort(heap, 4329 + 2 * (135 + n));
        GameUtil.drawText(graphics, heap, n6, 4 + (89 - GameUtil.textWidth(heap, n6)) / 2, n5, 0, 0);
    }
    
    private void drawLabelValue(final Graphics graphics, final int n, final int n2, final int n3) {
        final byte[] heap = GameCanvas.getHeap(0);
        final int n4 = 0 + GameUtil.readShort(heap, 4425);
        GameUtil.writeDecimal(n, heap, n4 + 1);
        GameUtil.drawText(graphics, heap, n4, n2 + 4, n3, 0, 0);
    }
    
    /**
     * Pads bonus to four places with leading zeros: 7 writes 0, 0, 0, 7 and 42 writes 0, 0, 42.
     * When b is set, a third of bonus is shown, with the label from 4419 drawn to its left.
     */
    private void drawScore(final Graphics graphics, final boolean b) {
        final byte[] heap = GameCanvas.getHeap(0);
        int bonus = this.bonus;
        if (b) {
            bonus = this.bonus / 3;
        }
        final int n = 0 + GameUtil.readShort(GameCanvas.getHeap(0), 4417);
        if (bonus < 10) {
            GameUtil.writeDecimal(0, heap, n);
            GameUtil.writeDecimal(0, heap, n + 1);
            GameUtil.writeDecimal(0, heap, n + 2);
            GameUtil.writeDecimal(bonus, heap, n + 3);
        }
        else if (bonus < 100 && bonus >= 10) {
            GameUtil.writeDecimal(0, heap, n + 0);
            GameUtil.writeDecimal(0, heap, n + 1);
            GameUtil.writeDecimal(bonus, heap, n + 2);
        }
        else if (bonus < 1000 && bonus >= 100) {
            GameUtil.writeDecimal(0, heap, n + 0);
            GameUtil.writeDecimal(bonus, heap, n + 1);
        }
        else {
            GameUtil.writeDecimal(bonus, heap, n);
        }
        final int n2 = 4;
        final int n3 = 89;
        final int n4 = 7;
        if (b) {
            final int n5 = 0 + GameUtil.readShort(GameCanvas.getHeap(0), 4419);
            GameUtil.drawText(graphics, heap, n5, n2 + (n3 - GameUtil.textWidth(heap, n)) / 2 - GameUtil.textWidth(heap, n5), n4, 0, 0);
        }
        GameUtil.drawText(graphics, heap, n, n2 + (n3 - GameUtil.textWidth(heap, n)) / 2, n4, 0, 0);
    }
    
    private void drawPosition(final Graphics graphics, final int n, final int n2, final int n3) {
        final byte[] heap = GameCanvas.getHeap(0);
        // The value shown is capped at 2.
        final int min = Math.min(n, 2);
        GameUtil.drawText(graphics, heap, 0 + GameUtil.readShort(heap, 4427), n2 + 4, n3, 0, 0);
        final int n5 = 0 + GameUtil.readShort(heap, 4429);
        GameUtil.writeDecimal(min, heap, n5);
        GameUtil.drawText(graphics, heap, n5, n2 + 32, n3, 0, 0);
    }
    
    /**
     * Level 15 and up fills image slots 19, 20, 24, 25, 26 and 27; the race fills 29, 32, 34, 35
     * and 36. Slot 37 must be loaded before loadLevel builds the radar sprite from it.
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
                        MainScreen.loadImage(19 + i, String.valueOf(new StringBuffer("/E-").append(i).append(".png")));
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
                        MainScreen.loadImage(28 + j, String.valueOf(new StringBuffer("/O-").append(j).append(".png")));
                        break;
                    }
                }
            }
        }
        MainScreen.loadImage(37, "/radar.png");
    }
}
