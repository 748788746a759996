/*
 * Runs the game's menu front end as a state machine keyed by `screen`. pushState, popState and
 * resume change the state and set stateChanged; isDone then does the one-time setup for the new
 * state and render draws it, turning a confirmed selection into the next state. Setup means
 * picking an item table in heap block 0, laying it out, updating texts and deadlines, and
 * recording season results. Key events reach onKeyDown, which wraps `selected` or `hOffset`, and
 * onKeyState, which sets `pressed` or goes back. render draws nothing while stateChanged is set,
 * so isDone must run before a state is first drawn. Season progress, totals and two high score
 * tables persist in three record stores.
 */
package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameScreen;
import fensaro.game.GameCanvas;
import fensaro.game.GameUtil;
import fensaro.game.Scene;
import fensaro.game.Sprite;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The update, pause and setVisible bodies are empty. The work happens in isDone, which sets up
 * states, expires deadlines and scrolls text, and in render, which draws each state and reacts to
 * a confirmed choice.
 */
public final class MainScreen implements GameScreen {
    /**
     * Set by onKeyState when a confirm key goes down, except on screens 25 and 27. render acts on
     * it once and clears it at its end, and a state change also clears it.
     */
    private boolean pressed;
    /**
     * Set to true by onKeyDown whenever a horizontal key moves hOffset.
     */
    private boolean moved;
    /**
     * Lets vertical keys change selected. Each state change turns it off, and the state's setup
     * turns it on again when needed.
     */
    private boolean scrollable;
    /**
     * Sign of the last vertical key (-1, 0 or 1). On animating screens isDone also uses it as the
     * scroll direction.
     */
    private int dy;
    /**
     * Number of selectable entries; selected wraps modulo this value. When it is 0, vertical keys
     * do not move the selection.
     */
    private int scrollMax;
    /**
     * Zero-based index among the items flagged selectable (flag bit 0x80) in the current item
     * table, not a raw item index.
     */
    private int selected;
    private boolean hScrollable; /** Whether horizontal scrolling/cursor-movement is allowed. */
    private int dx; /** Horizontal key direction from the last key event. */
    private int hScrollMax; /** Number of selectable horizontal positions. */
    private int hOffset; /** Current horizontal cursor position (0-based). */
    /**
     * True only on the scrolling text screens 11 to 13. While it is set, isDone moves scrollPos by
     * 15 pixels per call in the direction of dy.
     */
    private boolean animating;
    /**
     * Vertical offset that drawItems subtracts from every item's y. isDone keeps it between
     * scrollMin and scrollLimit, and each state change resets it to 0.
     */
    private int scrollPos;
    /**
     * The last step applied to scrollPos: +15, -15 or 0.
     */
    private int scrollStep;
    /**
     * Lower and upper bounds for scrollPos. They are set only by the text screens 11 to 13, and
     * every state change resets both to 0.
     */
    private int scrollMin;
    private int scrollLimit;
    /**
     * Shared by every instance. The slot indices are fixed by loadResources, and image items in
     * the heap tables pick their image by value, so item data and these indices must agree.
     */
    public static Image[] images;
    private boolean firstRun; /** When true, the intro screens are shown first. */
    private int loadLevel; /** Highest resource level loaded so far. */
    /**
     * Filled from the track resource in loadResources stage 135 and indexed by GameLevel.level.
     * The track menus copy the chosen name into the heap text read at 4437.
     */
    private String[] trackNames;
    private int screen; /** Current screen/state index; drives the main update switch. */
    /**
     * Static, so it survives across instances. Main menu entry 0 sets it to 23 (single race) and
     * entry 1 to 22 (season); it starts at 0.
     */
    private static int mode = 0;
    /**
     * Number of entries in stack. Screens 135 and 154 reset it to 0 on every render, and some
     * transitions write stack[stackTop++] directly.
     */
    private int stackTop;
    /**
     * Set to 10, the length of the stack array.
     */
    private final int stackSize;
    private int[] stack; /** Screen navigation stack; screens with bit 0x80 set are pushed when left. */
    private int sceneId; /** Heap offset of the current screen's item table (-1 = none). */
    private int hoverIndex; /** Index of the currently hovered item (-1 = none). Set by findHoverIndex(). */
    private final int maxTime;
    /**
     * Heap offset where layoutItems writes one 8-byte rectangle per item: x, y, width and height
     * as shorts. loadResources reads it from the first entry of the text table at 4329.
     */
    private int dataOffset;
    private int[] layoutRects;
    /**
     * Image frame that drawItems shows for multi-frame image items with no fixed frame. Each state
     * change resets it to 0.
     */
    private int frame;
    /**
     * Pairs written by layoutItems: for group id g, index 2g holds the group marker's item offset
     * and 2g+1 its rectangle offset. The 8 entries cover group ids 0 to 3.
     */
    private int[] slotIndexes;
    /**
     * True for exactly one isDone call once the deadline has passed, because the deadline is
     * cleared in the same step.
     */
    private boolean timedOut;
    private long deadline; /** Time at which the current screen times out; 0 = disabled. */
    /**
     * Set by pushState, popState and resume. isDone runs each state's setup while it is true and
     * clears it at the end, and render draws nothing until then.
     */
    private boolean stateChanged;
    /**
     * Output of computeSpacing: index 0 is the space before the first row and index 1 the space
     * between later rows.
     */
    private int[] offsets;
    /**
     * Names of the record stores holding season progress, the freestyle high score table and the
     * race high score table.
     */
    private final String saveStoreName;
    private final String freestyleScoreStoreName;
    private final String raceScoreStoreName;
    /**
     * True once progress has been read or written. Main menu entry 1 goes to the season screen
     * when it is set and to name entry (154) when it is not.
     */
    private static boolean progressLoaded;
    private static boolean freestyleScoresLoaded;
    private static boolean raceScoresLoaded;
    private static byte[] buffer = new byte[10]; /** Read/write buffer for record store entries. */
    private static byte raceProgress; /** Race season progress (track index). */
    private static byte freestyleProgress; /** Freestyle season progress (track index). */
    /**
     * Chooses which season data applies. When true, tracks 15 to 19, score, freestyleTotals and
     * freestyleProgress are used; when false, tracks 0 to 14, racePoints, raceTotals and
     * raceProgress.
     */
    private static boolean freestyleMode;
    private static int lastChoice; /** Main menu entry that was chosen last. */
    /**
     * Racer chosen for single races. It is passed to GameLevel.rotateUnits together with the next
     * two indices modulo 3.
     */
    private byte slot;
    private byte savedSlot; /** Racer chosen for the season. */
    public static boolean soundEnabled = false;
    /**
     * Season totals for freestyleMode, indexed like GameLevel.units.
     */
    private int[] freestyleTotals;
    /**
     * Season totals when freestyleMode is off, indexed like GameLevel.units.
     */
    private int[] raceTotals;
    private int hintCount; /** Number of letters entered on the name-entry screen. */
    private boolean backspace; /** Set to true when backspace is pressed on the name-entry screen. */
    /**
     * Set on the results screen (6) when the season's last track is recorded. The standings screen
     * (8) uses it to run the high score check once, then clears it.
     */
    private boolean levelComplete;
    /**
     * -2 means no high score check is pending, -1 means the check ran but the total did not place,
     * and 0 to 4 is the table position the total took. Screens 35 and 36 reset it to -2.
     */
    private int pendingIndex;
    String endMessage;
    /**
     * Scratch storage for GameUtil.saveClip and restoreClip. There is one array, so only one saved
     * clip exists at a time.
     */
    private int[] clipRect;
    /**
     * Shared by every instance. loadResources fills it: 0 selection markers, 1 flags, 2 place
     * badges, 3 racer portraits, 4 selection arrows, 5 info arrows.
     */
    private static AnimatedSprite[] sprites;

    public MainScreen(boolean firstRun) {
        // The final fields are set before init runs, because init and the first isDone rely on the
        // arrays below.
        stackSize     = 10;
        stack         = new int[10];
        maxTime       = 600;
        offsets       = new int[2];
        saveStoreName      = "sdv1";
        freestyleScoreStoreName     = "hsf1";
        raceScoreStoreName = "hsc1";
        // One season total per racer in each mode. They start at zero and are overwritten by
        // loadProgress when a save exists.
        freestyleTotals        = new int[] { 0, 0, 0 };
        raceTotals        = new int[] { 0, 0, 0 };
        // Starts at -2 so the standings screen does not go to the high score screen before any
        // season has finished.
        pendingIndex  = -2;
        endMessage    = "season over";
        // Six ints are enough for the clip state that GameUtil.saveClip stores.
        clipRect      = new int[6];

        init(firstRun);
    }

    /**
     * Initialise the screen system.
     *
     * @param firstRun true to show the intro screens first
     */
    private void init(boolean firstRun) {
        // The navigation stack starts empty, so the first back key press has nothing to pop.
        stackTop    = 0;
        layoutRects = new int[5];
        // Two ints per layout group, so up to four group ids can be recorded.
        slotIndexes = new int[8];

        this.firstRun = firstRun;
        // screen is still 0, which lacks bit 0x80, so nothing is pushed. This only sets
        // stateChanged, and render's case 0 then chooses between the intro screens and the results
        // screen.
        pushState(0);
    }

    public void update() {
    }

    public void start() {
        onLoad();
    }

    public void pause() {
    }

    public void resume() {
        // Called when play returns to the menu. Music stops, the stack is emptied and screen 34
        // (continue or quit) comes next; stateChanged makes isDone build that screen.
        GameLevel.stopMusic();
        stackTop    = 0;
        screen = 34;
        stateChanged = true;
    }

    public void setVisible(boolean visible) {
    }

    public void onKeyDown(int horizontal, int vertical) {
        // Only the signs of the key directions are used.
        dy = GameUtil.sign(vertical);
        // The selection moves only on scrollable screens with a positive scrollMax, wrapping at
        // both ends. For example, selected 0 with dy -1 and scrollMax 6 gives floorMod(-1, 6) = 5.
        // The hover index is then recomputed for the new position.
        if (scrollable && vertical != 0 && scrollMax > 0) {
            selected = GameUtil.floorMod(selected + dy, scrollMax); // wrap around
            if (sceneId != -1) {
                findHoverIndex(sceneId, selected);
            }
        }
        dx = GameUtil.sign(horizontal);
        // Same wrap rule for the horizontal cursor: hOffset 2 with dx +1 and hScrollMax 3 becomes
        // 0.
        if (hScrollable && horizontal != 0 && hScrollMax > 0) {
            hOffset = GameUtil.floorMod(hOffset + dx, hScrollMax); // wrap around
            moved = true;
        }
    }

    public void onKeyState(int keyBit, boolean down) {
        // Only key presses are handled; releases are ignored.
        if (!down) return;
        switch (keyBit) {
            // Confirm keys. On the two high score screens they swap between 25 and 27 instead of
            // setting pressed, so render's press check does not see them there.
            case 512:
            case 32768:
            case 65536:
            case 1048576:
            case 4194304:
                if (screen != 25) {
                	if (screen == 27)
                	{
                		pushState(25);
                	}
                	else
                	{
                    pressed = true;
                	}
                } else {
                    pushState(27);
                }
                break;
            // Back keys. On name entry they delete a letter when one has been entered. On the main
            // menu they open the quit screen (16), and on the title screen (3) they go to 17,
            // where isDone saves and returns false. Anywhere else they pop the stack.
            case 16384:
            case 524288:
            case 2097152:
                if (screen == 154 && hintCount > 0) {
                    backspace = true;
                } else if (screen == 135) {
                    pushState(16);
                } else if (screen == 3) {
                    pushState(17);
                } else {
                    // When the stack is empty nothing changes and the current screen stays.
                    popState();
                }
                break;
        }
    }
    /**
     * Converts a selection index into an item index. It walks the item entries and counts only
     * those with flag 0x80, stopping at the itemIndex-th one. If items 1, 3 and 4 are flagged,
     * itemIndex 1 gives hoverIndex 3; a larger index gives -1.
     */
    public void findHoverIndex(int page, int itemIndex) {
        byte[] heap = GameCanvas.getHeap(0);
        byte itemCount = heap[page];
        int foundIdx = -1;
        int counter = 0;
        for (int i = 0; i < itemCount; i++) {
            // Entries are 5 bytes each after the count byte at the table start. The offsets come
            // from sceneId and the count from page, and every caller passes sceneId as page.
            int off = sceneId + 1 + i * 5;
            byte flags = heap[off + 1];
            if ((flags & 0x80) != 0) {
                if (counter == itemIndex) {
                    foundIdx = i;
                    break;
                }
                counter++;
            }
        }
        hoverIndex = foundIdx;
    }

    /**
     * Runs per-state setup and timing. It returns false only on screen 17, after saving progress;
     * every other state returns true.
     */
    public boolean isDone() {
        // All deadlines and timeouts compare against this one frame timestamp, so every check in
        // this call sees the same time.
        long now = GameCanvas.lastFrameTime;
        // Entering a state resets the scroll, selection, horizontal cursor, press and item-table
        // state, so no state inherits its predecessor's cursor. The main menu alone restores the
        // entry chosen last.
        if (stateChanged) {
            sceneId = -1;
            animating = false;
            scrollPos = 0;
            scrollStep  = 0;
            scrollMin  = 0;
            scrollLimit  = 0;
            frame  = 0;
            scrollable = false;
            dy   = 0;
            if (screen == 135) {
                selected = lastChoice;
            } else {
                selected = 0;
            }
            scrollMax   = 0;
            hScrollable = false;
            dx   = 0;
            hOffset = 0;
            hScrollMax  = 0;
            pressed = false;
            // Letter spacing is reset on every state change because name entry also sets it while
            // drawing.
            GameUtil.setLetterSpacing(1);
        }
        // Comparing the difference rather than the two values keeps the test correct if the clock
        // wraps. Clearing the deadline makes timedOut true for exactly one call.
        timedOut = deadline != 0 && deadline - now < 0;
        if (timedOut) {
            deadline = 0L;
        }
        // dy keeps its value until the next onKeyDown, so scrolling repeats on each call until
        // then. The result is clamped: with scrollLimit 235, scrollPos 225 plus 15 gives 240,
        // which becomes 235.
        if (animating && dy != 0) {
            scrollStep = GameUtil.sign(dy) * 15;
            scrollPos = scrollPos + scrollStep;
            if (scrollPos < scrollMin) {
                scrollPos = scrollMin;
            } else if (scrollPos > scrollLimit) {
                scrollPos = scrollLimit;
            }
        }
        switch (screen) {
            // Splash screen: its item table is laid out once and a 2.5 second deadline starts.
            // render moves on to the title when the deadline passes or a key is pressed.
            case 2:
                if (stateChanged) {
                	sceneId = 5623;
                    layoutItems(sceneId);
                    deadline = now + 2500;
                }
                break;
            case 3:
                // The title screen also reads the saved progress, including the sound setting, and
                // both high score tables into the heap before the menu needs them.
                if (stateChanged) {
                    sceneId = 5631;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    loadProgress(true);
                    loadFreestyleScores();
                    loadRaceScores();
                    deadline = now + 2500;
                }
                break;
            // Race results: shows the three finishers, credits the season when this race belongs
            // to one, and saves.
            case 6:
                if (stateChanged) {
                    sceneId = 5639;
                    byte heap[] = GameCanvas.getHeap(0);
                    // 5657 is the value byte of item 3 of scene 5639 (5639 + 1 + 3*5 + 2), set to
                    // 19 plus the frame of finishOrder[0].
                    heap[5657] = (byte)(19 + GameLevel.finishOrder[0].variant);
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    // Passing false re-reads progress without overwriting the current sound
                    // setting. The units are then rotated so the season racer (savedSlot) or the
                    // single-race racer (slot) comes first.
                    loadProgress(false);
                    if (mode == 22) {
                    	GameLevel.rotateUnits(savedSlot, (savedSlot + 1) % 3, (savedSlot + 2) % 3);
                    } else {
                    	GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                    }
                    // The results stay for up to 50 seconds unless a key is pressed first.
                    deadline = now + 50000;
                    int screenWidth = Scene.screenWidth;
                    int screenHeight = Scene.screenHeight;
                    int base = dataOffset;
                    // Item 3's rectangle starts 24 bytes into the rectangle area; its y short is
                    // at +2 and its height at +6. The racers stand on item 3's bottom edge.
                    int rowOffset = base + 24 + 2;
                    int rowY = GameUtil.readShort(heap, rowOffset);
                    rowOffset += 4;
                    int rowHeight = GameUtil.readShort(heap, rowOffset);
                    int yTop= rowY + rowHeight;
                    int maxWidth = 0;
                    // The widest racer sprite sets a common column width, so narrower sprites are
                    // centred within it by inset.
                    for (int i = 0; i < 3; i++) {
                        Sprite sprite = GameLevel.finishOrder[i].sprite;
                        if (sprite.width > maxWidth) {
                            maxWidth = sprite.width;
                        }
                    }

                    // Four equal gaps around three columns. With screenWidth 176 and maxWidth 40,
                    // gap = (176 - 120) / 4 = 14.
                    int gap = (screenWidth - 3 * maxWidth) / 4;
                    for (int i = 0; i < 3; i++) {
                        Sprite sprite = GameLevel.finishOrder[i].sprite;
                        int inset = (maxWidth - sprite.width) / 2;
                        // (2i + 1) % 3 maps places 0, 1 and 2 to columns 1, 0 and 2, so the winner
                        // stands in the middle. With the numbers above, the winner's x is 14 + 1 *
                        // 54 + inset = 68 + inset.
                        sprite.x = gap + ((2 * i + 1) % 3) * (gap + maxWidth) + inset;
                        sprite.y = yTop;
                    }

                    // Results count only in season mode (22) and only when GameLevel.muted is
                    // false. Points go into the totals and progress moves to the next track.
                    // freestyleMode runs tracks 15 to 19 and the other mode 0 to 14; finishing the
                    // last track sets GameLevel.freestyleSeasonDone or GameLevel.raceSeasonDone,
                    // plus levelComplete.
                    if (mode == 22 && !GameLevel.muted) {
                        if (freestyleMode) {
                            for (int i = 0; i < 3; i++) {
                                freestyleTotals[i] += GameLevel.units[i].score;
                            }
                            // Progress stops at the last track of each mode (19 for freestyle, 14
                            // for race), so it always remains a valid track index.
                            if (freestyleProgress < 19) {
                                freestyleProgress++;
                            } else {
                            	GameLevel.freestyleSeasonDone = true;
                                levelComplete = true;
                            }
                        } else {
                            for (int i = 0; i < 3; i++) {
                                raceTotals[i] += GameLevel.units[i].racePoints;
                            }
                            if (raceProgress < 14) {
                                raceProgress++;
                            } else {
                            	GameLevel.raceSeasonDone = true;
                                levelComplete = true;
                            }
                        }
                        // Progress is saved straight after being credited, so leaving the menu
                        // afterwards does not lose the result.
                        saveProgress();
                    }
                    onTransition(37, -1, true);
                }
                break;
            case 8:
                // Season standings: places, podium layout and, after a season's last track, the
                // high score update.
                if (stateChanged) {
                    // rankOf gives places 1 to 3, so the places are 0 to 2 and standings[] ends
                    // up ordered by place, with first place at index 0.
                    for (int i = 0; i < 3; i++) {
                        if (freestyleMode) {
                        	// rankOf returns distinct places 1 to 3 thanks to its tie rule, so
                        	// these three assignments fill standings[0] to standings[2] with no
                        	// gaps.
                        	GameLevel.units[i].freestylePlace = rankOf(i, freestyleTotals) - 1;
                            GameLevel.standings[GameLevel.units[i].freestylePlace] = GameLevel.units[i];
                        } else {
                        	GameLevel.units[i].racePlace = rankOf(i, raceTotals) - 1;
                            GameLevel.standings[GameLevel.units[i].racePlace] = GameLevel.units[i];
                        }
                    }

                    sceneId = 5662;
                    byte heap[] = GameCanvas.getHeap(0);
                    // Same arrangement as on the results screen: the value byte of item 3 of scene
                    // 5662 (5662 + 1 + 3 * 5 + 2) gets 19 plus the variant of the leader.
                    heap[5680] = (byte)(19 + GameLevel.standings[0].variant);
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    deadline = now + 50000;
                    int screenWidth = Scene.screenWidth;
                    int screenHeight = Scene.screenHeight;
                    // The podium placement repeats the results screen's arithmetic, using the
                    // standings order instead of the finishing order.
                    int base = dataOffset;
                    int rowOffset = base + 24 + 2;
                    int rowY = GameUtil.readShort(heap, rowOffset);
                    rowOffset += 4;
                    int rowHeight = GameUtil.readShort(heap, rowOffset);
                    int yTop = rowY + rowHeight;
                    int maxWidth = 0;
                    for (int i = 0; i < 3; i++) {
                        Sprite sprite = GameLevel.standings[i].sprite;
                        if (sprite.width > maxWidth) {
                            maxWidth = sprite.width;
                        }
                    }

                    int gap = (screenWidth - 3 * maxWidth) / 4;
                    for (int i = 0; i < 3; i++) {
                        Sprite sprite = GameLevel.standings[i].sprite;
                        int inset = (maxWidth - sprite.width) / 2;
                        sprite.x = gap + ((2 * i + 1) % 3) * (gap + maxWidth) + inset;
                        sprite.y = yTop;
                    }

                    // Only after the final track of a season is the total at index 0
                    // (freestyleTotals[0] or raceTotals[0]) checked against the five stored high
                    // scores of that mode.
                    if ((GameLevel.raceSeasonDone && !freestyleMode && levelComplete)
                            || (GameLevel.freestyleSeasonDone && freestyleMode && levelComplete)) {
                        // The five stored scores are parsed from their 5-character texts, and the
                        // season total is placed at index 5. The total is reassigned on every
                        // pass, but it is the same value each time.
                        int count = 5;
                        int[] scores = new int[count + 1];
                        for (int i = 0; i < count; i++) {
                            if (freestyleMode) {
                                scores[i] = parseDigits(scores, heap, GameUtil.readShort(heap, 4329 + 2 * (66 + i)), 5);
                                scores[count] = freestyleTotals[0];
                            } else {
                                scores[i] = parseDigits(scores, heap, GameUtil.readShort(heap, 4329 + 2 * (74 + i)), 5);
                                scores[count] = raceTotals[0];
                            }
                        }

                        // After the ascending sort the five highest of the six values sit at
                        // indices 1 to 5 and are written back from highest to lowest, so the
                        // lowest value drops off. For example, stored 900, 700, 500, 300, 100 with
                        // a total of 600 are written as 900, 700, 600, 500, 300.
                        sortAscending(scores, count + 1);
                        pendingIndex = -1;
                        short scoreOffset = 0;
                        for (int i = 0; i < count; i++) {
                            if (freestyleMode) {
                                scoreOffset = GameUtil.readShort(heap, 4329 + 2 * (66 + i));
                                // The last matching position wins, so if the total equals several
                                // entries, pendingIndex is the lowest of them. In the example
                                // above it becomes 2.
                                if (scores[count-i] == freestyleTotals[0]) {
                                    pendingIndex = i;
                                }
                            } else {
                            	scoreOffset = GameUtil.readShort(heap, 4329 + 2 * (74 + i));
                                if (scores[count-i] == raceTotals[0]) {
                                    pendingIndex = i;
                                }
                            }
                            // Leading zeros are written first so each score fills five characters,
                            // which is the fixed width parseDigits reads back. For example, 600
                            // becomes two zeros followed by 600.
                            if (scores[count-i] < 10000 && scores[count-i] >= 1000) {
                                GameUtil.writeDecimal(0, heap, scoreOffset);
                                GameUtil.writeDecimal(scores[count-i], heap, scoreOffset + 1);
                            } else if (scores[count-i] < 1000 && scores[count-i] >= 100) {
                                GameUtil.writeDecimal(0, heap, scoreOffset);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 1);
                                GameUtil.writeDecimal(scores[count-i], heap, scoreOffset + 2);
                            } else if (scores[count-i] < 100 && scores[count-i] >= 10) {
                                GameUtil.writeDecimal(0, heap, scoreOffset);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 1);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 2);
                                GameUtil.writeDecimal(scores[count-i], heap, scoreOffset + 3);
                            } else if (scores[count-i] < 10) {
                                GameUtil.writeDecimal(0, heap, scoreOffset);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 1);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 2);
                                GameUtil.writeDecimal(0, heap, scoreOffset + 3);
                                GameUtil.writeDecimal(scores[count-i], heap, scoreOffset + 4);
                            } else {
                                // Values of 10000 or more already have five or more digits and are
                                // written without padding.
                                GameUtil.writeDecimal(scores[count-i], heap, scoreOffset);
                            }
                        }

                        // The new name comes from the name-entry buffer whose offset is stored at
                        // 4507. insertScore shifts the lower names down before copying it in.
                        if (pendingIndex != -1) {
                            short nameOffset = GameUtil.readShort(heap, 4507);
                            insertScore(freestyleMode, count, pendingIndex, nameOffset);
                        }
                        // Both tables are rewritten, even though only one mode's table changed.
                        saveFreestyleScores();
                        saveRaceScores();
                        // Cleared so returning to standings does not run the high score check a
                        // second time.
                        levelComplete = false;
                    }
                    onTransition(37, -1, true);
                }
                break;
            case 11:
            case 12:
            case 13:
                // Scrolling information screens: each has its own item table, and all three use
                // font 2 and the same scroll setup.
                if (stateChanged) {
                    byte heap[] = GameCanvas.getHeap(0);
                    switch (screen) {
                        case 11:
                            sceneId = 5880;
                            // Fixed byte values are written into the first characters of texts 144
                            // and 145 and of texts 151 to 154 before layout, so the measured
                            // widths include them.
                            for (int i = 0; i < 4; i++) {
                                short digitOffset = GameUtil.readShort(heap, 4329 + 2 * (i + 144));
                                switch (i) {
                                    case 0:
                                        heap[digitOffset] = 56;
                                        break;
                                    case 1:
                                        heap[digitOffset] = 51;
                                        break;
                                    case 2:
                                    case 3:
                                    default:
                                        break;
                                }
                            }

                            for (int i = 0; i < 4; i++) {
                                short digitOffset = GameUtil.readShort(heap, 4329 + 2 * (i + 151));
                                switch (i) {
                                    case 0:
                                        heap[digitOffset] = 56;
                                        break;
                                    case 1:
                                        heap[digitOffset] = 51;
                                        break;
                                    case 2:
                                        heap[digitOffset] = 49;
                                        break;
                                    case 3:
                                        heap[digitOffset] = 48;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 12:
                            sceneId = 6223;
                            break;
                        case 13:
                            sceneId = 6381;
                            break;
                        default:
                            break;
                    }
                    GameUtil.setCurrentFont(2);
                    layoutItems(sceneId);
                    byte itemCount = heap[sceneId];
                    // The last item's bottom edge sets how far the text can scroll: lastY +
                    // lastHeight - 13 * screenHeight / 15 + 15, never below 0. With screenHeight
                    // 208 and a bottom edge at 400, the limit is 400 - 180 + 15 = 235.
                    int lastRow = dataOffset + (itemCount - 1) * 8;
                    short lastY = GameUtil.readShort(heap, lastRow + 2);
                    short lastHeight = GameUtil.readShort(heap, lastRow + 6);
                    // animating lets the vertical keys scroll, and the range runs from 0 to the
                    // limit computed here.
                    animating = true;
                    scrollMin = 0;
                    scrollLimit = Math.max(0, (lastY + lastHeight) - 13 * Scene.screenHeight / 15 + 15);
                    onTransition(-1, 36, true);
                }
                break;
            case 14:
                if (stateChanged) {
                    // Music stops before the race starts; render's case 14 then shows the message
                    // and moves on.
                    GameLevel.stopMusic();
                }
                break;

            case 15:
                if (stateChanged) {
                    int xCenter = 72;
                    int yTop = 0;
                    int width = 20;
                    int height = 2;

                    // Unit 0 gets zeros, while units 1 and 2 get values derived from the track
                    // index. For GameLevel.level 12 those are 12 / 10 - 1 = 0 and 2 + 12 / 3 = 6,
                    // and for level 3 they are -1 and 3.
                    GameLevel.units[0].setParams(xCenter, yTop, width, height, 0, 0);
                    GameLevel.units[1].setParams(xCenter - 7, yTop + 2, width, height, (GameLevel.level / 10) - 1, 2 + (GameLevel.level / 3));
                    GameLevel.units[2].setParams(xCenter - 7, yTop + 2, width, height, (GameLevel.level / 10) - 1, 2 + (GameLevel.level / 3));

                    // The menu hands control to a new play scene through the canvas. render's case
                    // 15 then moves the menu to state 18, for which no setup is defined.
                    PlayScene playScene = new PlayScene();
                    Splashdown.gameCanvas.setNextScene(playScene);
                }
                break;
            case 16:
                {
                    if (stateChanged) {
                        // Quit confirmation: two entries, with 0 quitting through state 17 and 1
                        // going back.
                        scrollable = true;
                        scrollMax = 2;
                        sceneId  = 5814;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        // layoutRows writes spacer heights into the items' extra byte, which
                        // layoutItems reads as the height of type 3 items. That is why the table
                        // is laid out a second time.
                        layoutRows(2, 9);
                        layoutItems(sceneId);
                        // Every item from index 2 onward is moved to x 72, overriding the x that
                        // layout chose.
                        setItemX(2, 72);
                        onTransition(35, 36, true);
                    }
                    break;
                }
            case 17:
                // Progress is saved before false is returned, and this is the only path that
                // returns false.
                saveProgress();
                return false;
            case 22:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    if (stateChanged) {
                        // Half the screen height is added to the bottom margin so the rows fit in
                        // the upper part, leaving room for the track preview that render draws.
                        int extraMargin = Scene.screenHeight / 2;
                        scrollable = true;
                        scrollMax = 2;
                        if (freestyleMode) {
                            sceneId = 5239;
                            // Freestyle progress above 19 would be past its last track, so the
                            // level is changed only inside the valid range.
                            if (freestyleProgress <= 19) {
                                GameLevel.level = freestyleProgress;
                            }
                        } else {
                            sceneId = 5272;
                            GameLevel.level = raceProgress;
                        }
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        layoutRows(2, 9 + extraMargin);
                        onTransition(35, 36, true);
                    }
                    // Runs on every call, not only on entry, so the copied track name always
                    // matches GameLevel.level.
                    short nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.writeString(trackNames[GameLevel.level], heap, nameOffset);
                    GameUtil.readShort(heap, 4437);
                    // Item 3's text switches from 23 to 62 once the final track of the season is
                    // done (freestyleSeasonDone in freestyleMode, raceSeasonDone otherwise). The
                    // layout is redone afterwards because text widths change.
                    if (!GameLevel.freestyleSeasonDone && freestyleMode || !GameLevel.raceSeasonDone && !freestyleMode) {
                        String trackName = trackNames[GameLevel.level];
                        heap[sceneId + 1 + 15 + 2] = 23;
                    } else {
                        String message = this.endMessage;
                        heap[sceneId + 1 + 15 + 2] = 62;
                    }
                    // Text widths can change with the new name and item text, so layout is redone
                    // on each call before the items are moved to x 30.
                    layoutItems(sceneId);
                    setItemX(2, 30);
                    break;
                }
            case 24:
                if (stateChanged) {
                    scrollable = true;
                    scrollMax = 2;
                    sceneId = 5305;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutItems(sceneId);
                    layoutRows(2, 9);
                    layoutItems(sceneId);
                    setItemX(2, 72);
                    onTransition(35, 36, true);
                }
                break;
            // The high score tables have no selectable entries. Confirm keys swap between screens
            // 25 and 27 through onKeyState instead.
            case 25:
                if (stateChanged) {
                    scrollable = false;
                    sceneId = 5338;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 4);
                    layoutItems(sceneId);
                    setItemX(2, 24);
                    onTransition(12, 36, true);
                }
                break;
            case 27:
                if (stateChanged) {
                    scrollable = false;
                    sceneId = 5411;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 4);
                    layoutItems(sceneId);
                    setItemX(2, 24);
                    onTransition(11, 36, true);
                }
                break;
            case 28:
                if (stateChanged) {
                    scrollable = false;
                    sceneId = 5484;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 6);
                    layoutItems(sceneId);
                    setItemX(2, 12);
                    onTransition(12, 36, true);
                }
                break;
            case 29:
                if (stateChanged) {
                    scrollable = false;
                    sceneId = 5537;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 6);
                    layoutItems(sceneId);
                    setItemX(2, 12);
                    onTransition(13, 36, true);
                }
                break;
            // Racer choice for the season path: three entries.
            case 30:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    if (stateChanged) {
                        scrollable = true;
                        scrollMax = 3;
                        sceneId = 5084;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        onTransition(35, 36, true);
                    }
                    // 5112 is the value byte of item 5 of scene 5084 (5084 + 1 + 5 * 5 + 2). It
                    // follows the selection, so the item shows entry 19 + selected.
                    heap[5112] = (byte) (19 + this.selected);
                    layoutItems(sceneId);
                    break;
                }
            case 31:
                {
                    if (stateChanged) {
                        // Track choice: moving the selection updates the level, track name and
                        // unit order on every call.
                        int raceTrackCount = 15;
                        int freestyleTrackCount = 5;
                        scrollable = true;
                        // Single races offer 5 tracks in freestyleMode (15 to 19) and 15 otherwise
                        // (0 to 14).
                        scrollMax = freestyleMode ? freestyleTrackCount : raceTrackCount;
                        sceneId = 5150;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        onTransition(35, 36, true);
                    }
                    byte[] heap = GameCanvas.getHeap(0);
                    int choice = this.selected;
                    // freestyleMode tracks start at 15, so choice 2 picks track 17.
                    GameLevel.level = freestyleMode ? 15 + choice : choice;
                    short nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.writeString(trackNames[GameLevel.level], heap, nameOffset);
                    // The units are re-rotated around the single-race racer on each call, so the
                    // order matches slot before the race starts.
                    GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                    layoutItems(sceneId);
                    break;
                }
            case 32:
                {
                    if (stateChanged) {
                        Math.max(3, raceProgress + 1);
                        int freestyleCount = freestyleProgress - 15 + 1;
                        scrollable = true;
                        sceneId = 5193;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        onTransition(35, 36, true);
                    }
                    byte[] heap = GameCanvas.getHeap(0);
                    int choice = this.selected;
                    GameLevel.level = freestyleMode ? 15 + choice : choice;
                    short nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.writeString(trackNames[GameLevel.level], heap, nameOffset);
                    GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                    layoutItems(sceneId);
                    break;
                }
            case 33:
                {
                    if (stateChanged) {
                        // These are the track counts unlocked by the season. The other mode offers
                        // at least 3 (raceProgress 6 gives 7), and freestyleMode offers
                        // freestyleProgress - 14 (freestyleProgress 17 gives 3). freestyleProgress
                        // starts at 15, so freestyleMode always offers at least one.
                        int raceCount = Math.max(3, raceProgress + 1);
                        int freestyleCount = freestyleProgress - 15 + 1;
                        scrollable = true;
                        scrollMax = freestyleMode ? freestyleCount : raceCount;
                        sceneId = 5216;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                    }
                    byte[] heap = GameCanvas.getHeap(0);
                    int choice = this.selected;
                    GameLevel.level = freestyleMode ? 15 + choice : choice;
                    short nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.writeString(trackNames[GameLevel.level], heap, nameOffset);
                    GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                    layoutItems(sceneId);
                    break;
                }
            case 34:
                // This tests the item table rather than stateChanged. A state change resets
                // sceneId to -1, so setup still runs once per entry, including entry from resume.
                if (sceneId != 5847) {
                    // Loads the full menu resources in case the game skipped the intro path, for
                    // example when resume jumps straight here.
                    loadResources(135);
                    scrollable = true;
                    scrollMax = 2;
                    sceneId = 5847;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 9);
                    layoutItems(sceneId);
                    setItemX(2, 72);
                    onTransition(35, -1, true);
                }
                break;
            // The two season-result screens: 35 with font 0 and its text at x 24, 36 with font 2.
            case 35:
                if (stateChanged) {
                    sceneId = 5685;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    setItemX(2, 24);
                    onTransition(37, -1, true);
                }
                break;
            case 36:
                if (stateChanged) {
                    sceneId = 5728;
                    GameUtil.setCurrentFont(2);
                    layoutItems(sceneId);
                }
                break;
            // Main menu: six entries, with the units rotated around the season or single-race
            // racer and the menu music started.
            case 135:
                {
                    if (stateChanged) {
                        scrollable = true;
                        scrollMax = 6;
                        sceneId = 4927;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        layoutRows(1, 9);
                        layoutItems(sceneId);
                        if (mode == 22) {
                            GameLevel.rotateUnits(savedSlot, (savedSlot + 1) % 3, (savedSlot + 2) % 3);
                        } else {
                            GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                        }
                        // Clearing this marks any race started from here as not a single race
                        // until entry 0 sets it again.
                        GameLevel.singleRace = false;
                        GameLevel.playMusic("/Wa.bin");
                        GameLevel.resumeMusic();
                        onTransition(35, 32, true);
                    }
                    byte[] heap = GameCanvas.getHeap(0);
                    // Every call copies the on or off label (text 9 or text 8) over the menu's
                    // sound entry text (offset read at 4339). The label therefore follows toggles
                    // straight away, and the layout is redone because its width can change.
                    int musicIndex = GameLevel.soundEnabled ? 1 : 0;
                    // copy the matching music on/off label into the menu entry
                    short labelOffset = GameUtil.readShort(heap, 4339);
                    short textOffset = GameUtil.readShort(heap, 4329 + 2 * (8 + musicIndex));
                    GameUtil.copyBytes(heap, textOffset, GameUtil.rawLength(heap, textOffset), heap, labelOffset);
                    layoutItems(sceneId);
                    break;
                }
            case 138:
                if (stateChanged) {
                    scrollable = true;
                    scrollMax = 3;
                    sceneId = 5771;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 9);
                    layoutItems(sceneId);
                    setItemX(2, 48);
                    onTransition(35, 36, true);
                }
                break;
            // Mode choice between freestyle and race. A third of the screen is added to the bottom
            // margin to leave room for the preview art.
            case 147:
                if (stateChanged) {
                    int extraMargin = 1 * Scene.screenHeight / 3;
                    scrollable = true;
                    scrollMax = 2;
                    sceneId = 5028;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 9 + extraMargin);
                    layoutItems(sceneId);
                    setItemX(2, 48);
                    onTransition(35, 36, true);
                }
                break;
            case 148:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    if (stateChanged) {
                        scrollable = true;
                        scrollMax = 3;
                        sceneId = 5061;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        onTransition(35, 36, true);
                    }
                    // 5079 is the value byte of item 3 of scene 5061 (5061 + 1 + 3 * 5 + 2). Like
                    // screen 30, it shows entry 19 + selected.
                    heap[5079] = (byte) (19 + this.selected);
                    layoutItems(sceneId);
                    break;
                }
            // Horizontal track choice. The count of offered tracks is the same unlocked count as
            // on screen 33.
            case 149:
                {
                    if (stateChanged) {
                        int raceCount = Math.max(3, raceProgress + 1);
                        int freestyleCount = freestyleProgress - 15 + 1;
                        hScrollable = true;
                        hScrollMax = freestyleMode ? freestyleCount : raceCount;
                        sceneId = 5127;
                        GameUtil.setCurrentFont(0);
                        layoutItems(sceneId);
                        layoutRows(4, 9);
                        onTransition(35, 36, true);
                    }
                    byte[] heap = GameCanvas.getHeap(0);
                    // The horizontal cursor, not selected, picks the track here: hOffset 2 in
                    // freestyle mode gives track 17.
                    int choice = hOffset;
                    GameLevel.level = freestyleMode ? 15 + choice : choice;
                    short nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.writeString(trackNames[GameLevel.level], heap, nameOffset);
                    GameLevel.rotateUnits(slot, (slot + 1) % 3, (slot + 2) % 3);
                    layoutItems(sceneId);
                    break;
                }
            // Name entry: 27 choices, which render turns into letter codes 97 to 123.
            case 154:
                if (stateChanged) {
                    scrollable = true;
                    scrollMax = 27;
                    sceneId = 5590;
                    hintCount = 0;
                    GameUtil.setCurrentFont(0);
                    layoutItems(sceneId);
                    layoutRows(2, 9);
                    layoutItems(sceneId);
                    onTransition(35, -1, true);
                }
                // The soft-key label is refreshed on every call: once at least one letter exists,
                // the second label (59) is offered.
                if (hintCount > 0) {
                    onTransition(35, 59, true);
                    break;
                }
                onTransition(35, -1, true);
                break;
            default:
                break;
        }

        // After setup has set scrollMax and sceneId, the hover index is found for the starting
        // selection; screens with nothing selectable keep -1.
        if (stateChanged) {
            hoverIndex = -1;
            if (sceneId != -1 && scrollMax > 0) {
                findHoverIndex(sceneId, selected);
            }
        }
        stateChanged = false;
        return true;
    }

    /**
     * Draws a centred one-line message on a bar, optionally over a cleared screen. render uses it
     * for the wait messages before loads and races.
     */
    public static void drawMessage(Graphics graphics, int textIndex, boolean clear) {
        if (clear) {
            graphics.setColor(2450357);
            graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        }
        byte[] heap = GameCanvas.getHeap(0);
        // The bar is font height + 6 tall and centred vertically, with the text 3 pixels into it.
        // screenHeight 208 and font height 10 give a 16-pixel bar at y 96.
        int barHeight = GameUtil.getFontHeight(0) + 6;
        int barTop = (Scene.screenHeight - barHeight) / 2;
        graphics.setColor(2245751);
        graphics.fillRect(0, barTop, Scene.screenWidth, barHeight);
        // The text table at 4329 holds one 2-byte heap offset per text index, so text i is found
        // at 4329 + 2i.
        int textOffset = GameUtil.readShort(heap, 4329 + 2 * textIndex);
        int textWidth = GameUtil.textWidth(heap, textOffset);
        GameUtil.drawText(graphics, heap, textOffset, (Scene.screenWidth - textWidth) / 2, barTop + 3, 0, 0);
    }

    public void render(Graphics graphics) {
        // Nothing is drawn until isDone has run the new state's setup and cleared the flag.
        if (stateChanged) {
            return;
        }
        graphics.setColor(2450357);
        graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        if (scrollable) {
            byte selectedType = GameCanvas.getHeap(0)[sceneId + 5 * selected + 1];
        }
        switch (screen) {
            // Start state. A first run goes to the splash (2); otherwise a race has just ended,
            // and the full menu resources load before the results screen (6).
            case 0:
                if (firstRun) {
                    loadResources(2);
                    pushState(2);
                    break;
                }
                drawMessage(graphics, 55, true);
                loadResources(135);
                pushState(6);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                drawItems(graphics, sceneId);
                // The splash stays until isDone marks its deadline as passed or a key is pressed.
                if (!timedOut && !pressed) {
                    break;
                }
                loadResources(3);
                pushState(3);
                break;
            case 3:
                {
                    drawItems(graphics, sceneId);
                    drawSoftKeys(graphics, -1, 32, true);
                    byte[] heap = GameCanvas.getHeap(0);
                    // The title's prompt text is centred at three quarters of the height measured
                    // above font 1.
                    int textOffset = GameUtil.readShort(heap, 4439);
                    GameUtil.drawText(graphics, heap, textOffset,
                            (Scene.screenWidth - GameUtil.textWidth(heap, textOffset)) / 2,
                            (Scene.screenHeight - GameUtil.getFontHeight(1)) * 3 / 4, 0, 0);
                    if (!timedOut && !pressed) {
                        break;
                    }
                    // The main menu needs the full resource stage, so it loads before the state
                    // changes.
                    loadResources(135);
                    pushState(135);
                    break;
                }
            case 6:
                {
                    // Slot 89 holds the background loaded in stage 135, which most menu screens
                    // draw first.
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawRowBar(graphics, 3);
                    AnimatedSprite badge = sprites[2];
                    AnimatedSprite portrait = sprites[3];
                    // A missing badge counts as zero height, so the spacing still works without
                    // one.
                    int badgeHeight = badge != null ? badge.height : 0;
                    for (int i = 0; i < 3; i++) {
                        Sprite unitSprite = GameLevel.finishOrder[i].sprite;
                        // Each place gets a larger share of the free space below the racers. With
                        // screenHeight 208, sprite y 60, height 30 and badge 10, the free space is
                        // 99, and the offsets for places 1 to 3 are 24, 49 and 74.
                        int offset = (i + 1) * (Scene.screenHeight - unitSprite.y - unitSprite.height - badgeHeight - 9) / 4;
                        int top = unitSprite.y + offset;
                        int savedY = unitSprite.y;
                        Sprite portraitSprite = portrait;
                        // The portrait frame is the finisher's variant, and the badge frame below
                        // it is the place index.
                        portrait.setCurrentFrame(GameLevel.finishOrder[i].variant);
                        portrait.x = unitSprite.x + (unitSprite.width - portrait.width) / 2;
                        portrait.y = top;
                        graphics.setColor(26367);
                        graphics.fillRect(portrait.x - 2, portrait.y - 2, portrait.width + 4, portrait.height + 4);
                        portrait.render(graphics);
                        badge.x = unitSprite.x + (unitSprite.width - badge.width) / 2;
                        badge.y = top + portraitSprite.height + 2;
                        badge.setCurrentFrame(i);
                        badge.render(graphics);
                        // Shows the race result under each portrait: score in freestyle mode, race
                        // points otherwise.
                        drawRaceScore(graphics, i, portraitSprite.x, portraitSprite.y + portraitSprite.height + badgeHeight, freestyleMode);
                        unitSprite.y = savedY;
                    }
                    drawSoftKeys(graphics, 37, -1, true);
                    drawItems(graphics, sceneId);
                    if (!timedOut && !pressed) {
                        break;
                    }
                    // Single races return to the main menu; season races continue to the
                    // standings.
                    if (mode != 23 && mode != 147) {
                        pushState(8);
                        break;
                    }
                    pushState(135);
                    break;
                }
            case 8:
                {
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawRowBar(graphics, 3);
                    AnimatedSprite badge = sprites[2];
                    AnimatedSprite portrait = sprites[3];
                    int badgeHeight = badge != null ? badge.height : 0;
                    for (int i = 0; i < 3; i++) {
                        Sprite unitSprite = GameLevel.standings[i].sprite;
                        int offset = (i + 1) * (Scene.screenHeight - unitSprite.y - unitSprite.height - badgeHeight - 9) / 4;
                        int top = unitSprite.y + offset;
                        int savedY = unitSprite.y;
                        Sprite portraitSprite = portrait;
                        portrait.setCurrentFrame(GameLevel.standings[i].variant);
                        portrait.x = unitSprite.x + (unitSprite.width - portrait.width) / 2;
                        portrait.y = top;
                        graphics.setColor(26367);
                        graphics.fillRect(portrait.x - 2, portrait.y - 2, portrait.width + 4, portrait.height + 4);
                        portrait.render(graphics);
                        badge.x = unitSprite.x + (unitSprite.width - badge.width) / 2;
                        badge.y = top + portraitSprite.height + 2;
                        badge.setCurrentFrame(i);
                        badge.render(graphics);
                        // The totals index is the leader's variant minus unit 0's variant, modulo
                        // 3. With unit 0 at variant 1 and the leader at variant 0, floorMod(-1, 3)
                        // gives index 2.
                        drawTotalScore(graphics, GameUtil.floorMod(GameLevel.standings[i].variant - GameLevel.units[0].variant, 3),
                                portraitSprite.x, portraitSprite.y + portraitSprite.height + badgeHeight);
                        unitSprite.y = savedY;
                    }
                    drawSoftKeys(graphics, 37, -1, true);
                    drawItems(graphics, sceneId);
                    if (!timedOut && !pressed) {
                        break;
                    }
                    if (mode != 23 && mode != 147) {
                        // After a season's last track, the high score screen (35) follows when a
                        // check ran (pendingIndex is not -2); otherwise the season menu follows.
                        if (GameLevel.raceSeasonDone && !freestyleMode || GameLevel.freestyleSeasonDone && freestyleMode) {
                            if (pendingIndex != -2) {
                                pushState(35);
                                break;
                            }
                            pushState(22);
                            break;
                        }
                        // pushState does not push screen 8 because it lacks bit 0x80. Writing 135
                        // here makes a back key press on the season menu return to the main menu.
                        stack[stackTop++] = 135;
                        pushState(22);
                        break;
                    }
                    pushState(135);
                    break;
                }
            case 11:
            case 12:
            case 13:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    // Texts 29 to 31 are the titles of the three information screens.
                    int titleIndex = -1;
                    switch (screen) {
                        case 11:
                            titleIndex = 29;
                            break;
                        case 12:
                            titleIndex = 30;
                            break;
                        case 13:
                            titleIndex = 31;
                            break;
                        default:
                            break;
                    }
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    int titleOffset = GameUtil.readShort(heap, 4329 + 2 * titleIndex);
                    // The title is drawn in font 0, and the previous font is restored so item
                    // drawing keeps font 2.
                    int savedFont = GameUtil.getCurrentFont();
                    GameUtil.setCurrentFont(0);
                    int titleWidth = GameUtil.textWidth(heap, titleOffset);
                    GameUtil.drawText(graphics, heap, titleOffset, Scene.screenWidth / 2 - titleWidth / 2, 2, 0, 0);
                    GameUtil.setCurrentFont(savedFont);
                    // The text box spans from a fifth of the height for two thirds of it. With
                    // screenHeight 208 it runs from y 41 for 138 pixels.
                    int boxTop = Scene.screenHeight / 5;
                    int boxHeight = 2 * Scene.screenHeight / 3;
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop - 2, Scene.screenWidth, 2);
                    graphics.setColor(31385);
                    graphics.fillRect(0, boxTop, Scene.screenWidth, boxHeight);
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop + boxHeight, Scene.screenWidth, 2);
                    AnimatedSprite arrow = sprites[5];
                    int arrowWidth = images[40].getWidth() / 2;
                    int arrowHeight = images[40].getHeight();
                    int margin = 8;
                    // The arrows appear only when there is more text in that direction: up when
                    // scrollPos is above scrollMin, down when it is below scrollLimit.
                    if (scrollPos != scrollMin) {
                        arrow.x = Scene.screenWidth / 2 - arrowWidth / 2;
                        arrow.y = boxTop - arrowHeight - margin;
                        arrow.setCurrentFrame(0);
                        arrow.render(graphics);
                    }
                    if (scrollPos != scrollLimit) {
                        arrow.x = Scene.screenWidth / 2 - arrowWidth / 2;
                        arrow.y = boxTop + boxHeight + margin;
                        arrow.setCurrentFrame(1);
                        arrow.render(graphics);
                    }
                    // Each offset is byte 4 of item 0 in its screen's table (sceneId + 5). Because
                    // item 0 is a spacer, setting its height to boxTop pushes the text down into
                    // the box.
                    int spacerOffset = -1;
                    switch (screen) {
                        case 11:
                            spacerOffset = 5885;
                            break;
                        case 12:
                            spacerOffset = 6228;
                            break;
                        case 13:
                            spacerOffset = 6386;
                            break;
                        default:
                            break;
                    }
                    heap[spacerOffset] = (byte) boxTop;
                    layoutItems(sceneId);
                    // Clipping to the box hides text that scrolls past its edges, and the clip is
                    // restored before the soft keys are drawn.
                    GameUtil.saveClip(graphics, clipRect);
                    GameUtil.setClipRect(graphics, 0, boxTop, Scene.screenWidth, boxHeight);
                    drawItems(graphics, sceneId);
                    GameUtil.restoreClip(graphics, clipRect);
                    drawSoftKeys(graphics, -1, 36, true);
                    break;
                }
            case 14:
                // The wait message is drawn before the state changes to 15, whose setup starts the
                // race.
                drawMessage(graphics, 55, true);
                pushState(15);
                break;
            case 15:
                drawMessage(graphics, 55, true);
                pushState(18);
                break;
            case 16:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    // Entry 0 quits through state 17, and entry 1 returns to the screen below on
                    // the stack.
                    if (pressed) {
                        switch (selected) {
                            case 0:
                                pushState(17);
                                break;
                            case 1:
                                popState();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 22:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    images[1].getHeight();
                    int markerWidth = images[1].getWidth() / 2;
                    // The bar and framed box sit just above the screen's vertical middle. The box
                    // holds the track preview or the freestyle text lines.
                    int barY = Scene.screenHeight / 2 - 4;
                    drawBar(graphics, barY);
                    graphics.setColor(26367);
                    graphics.fillRect(Scene.screenWidth / 2 - 2 * markerWidth - 15, barY + 17, Scene.screenWidth / 2 + 7,
                            Scene.screenHeight / 3 + 8);
                    graphics.setColor(217475);
                    graphics.fillRect(Scene.screenWidth / 2 - 2 * markerWidth - 13, barY + 19, Scene.screenWidth / 2 + 3,
                            Scene.screenHeight / 3 + 4);
                    int savedFont = GameUtil.getCurrentFont();
                    GameUtil.setCurrentFont(1);
                    // A finished season shows the text found at 4379 below the track name.
                    if (GameLevel.raceSeasonDone && !freestyleMode || GameLevel.freestyleSeasonDone && freestyleMode) {
                        int textOffset = GameUtil.readShort(heap, 4379);
                        GameUtil.drawText(graphics, heap, textOffset,
                                (Scene.screenWidth - GameUtil.textWidth(heap, textOffset)) / 2,
                                (Scene.screenHeight - GameUtil.getFontHeight(1)) * 3 / 4, 0, 0);
                    }
                    // Race tracks show an outline of the track. Freestyle tracks show two lines of
                    // text, texts 130 and 125 plus level modulo 5, so level 17 uses texts 132 and
                    // 127.
                    if (GameLevel.level < 15 && !GameLevel.raceSeasonDone && !freestyleMode) {
                        drawTrack(graphics, GameLevel.level, barY + 30, 4);
                    } else if (GameLevel.level > 14 && !GameLevel.freestyleSeasonDone && freestyleMode) {
                        GameUtil.setCurrentFont(2);
                        int firstLine = GameUtil.readShort(heap, 4329 + 2 * (130 + GameLevel.level % 5));
                        GameUtil.drawText(graphics, heap, firstLine,
                                (Scene.screenWidth - GameUtil.textWidth(heap, firstLine)) / 2,
                                (Scene.screenHeight - GameUtil.getFontHeight(1)) * 2 / 3 + 8, 0, 0);
                        int secondLine = GameUtil.readShort(heap, 4329 + 2 * (125 + GameLevel.level % 5));
                        GameUtil.drawText(graphics, heap, secondLine,
                                (Scene.screenWidth - GameUtil.textWidth(heap, secondLine)) / 2,
                                (Scene.screenHeight - GameUtil.getFontHeight(1)) * 2 / 3 + GameUtil.getFontHeight(1) * 2 + 13, 0, 0);
                    }
                    // The track name copied in isDone is drawn centred in font 1, and the saved
                    // font is restored afterwards.
                    int nameOffset = GameUtil.readShort(heap, 4437);
                    GameUtil.setCurrentFont(1);
                    GameUtil.drawText(graphics, heap, nameOffset,
                            (Scene.screenWidth - GameUtil.textWidth(heap, nameOffset)) / 2,
                            (Scene.screenHeight - GameUtil.getFontHeight(1)) / 2, 0, 0);
                    GameUtil.setCurrentFont(savedFont);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        switch (selected) {
                            case 0:
                                // Once the season is over, confirming rebuilds the stack as just
                                // the main menu and shows the final standings. Otherwise the next
                                // race of the season starts.
                                if (GameLevel.raceSeasonDone && !freestyleMode || GameLevel.freestyleSeasonDone && freestyleMode) {
                                    this.stackTop = 0;
                                    stack[this.stackTop++] = 135;
                                    pushState(8);
                                    break;
                                }
                                // The season racer (savedSlot) is rotated to the front and the
                                // race is marked as part of a season before the race state.
                                GameLevel.rotateUnits(this.savedSlot, (this.savedSlot + 1) % 3, (this.savedSlot + 2) % 3);
                                GameLevel.singleRace = false;
                                pushState(14);
                                break;
                            case 1:
                                // Entry 1 opens the continue or new-season choice (24).
                                pushState(24);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 24:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        switch (selected) {
                            case 0:
                                pushState(22);
                                break;
                            case 1:
                                // A new season clears progress and totals and saves them before
                                // name entry.
                                resetSeason();
                                pushState(154);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 25:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    GameUtil.setCurrentFont(2);
                    // The box is 4 pixels taller at each end than on the info screens. With
                    // screenHeight 208 it spans y 37 for 146 pixels.
                    int boxTop = Scene.screenHeight / 5 - 4;
                    int boxHeight = 2 * Scene.screenHeight / 3 + 8;
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop - 2, Scene.screenWidth, 2);
                    graphics.setColor(31385);
                    graphics.fillRect(0, boxTop, Scene.screenWidth, boxHeight);
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop + boxHeight, Scene.screenWidth, 2);
                    // The score column sits at x 24 + 107 = 131, and rows start at y 63, 27 pixels
                    // apart. true selects the freestyle table.
                    drawHighScores(graphics, 24, 63, true);
                    drawItems(graphics, sceneId);
                    drawSoftKeys(graphics, 12, 36, true);
                    if (pressed) {
                        pushState(135);
                    }
                    break;
                }
            case 27:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    GameUtil.setCurrentFont(2);
                    int boxTop = Scene.screenHeight / 5 - 4;
                    int boxHeight = 2 * Scene.screenHeight / 3 + 8;
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop - 2, Scene.screenWidth, 2);
                    graphics.setColor(31385);
                    graphics.fillRect(0, boxTop, Scene.screenWidth, boxHeight);
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop + boxHeight, Scene.screenWidth, 2);
                    drawHighScores(graphics, 24, 63, false);
                    drawItems(graphics, sceneId);
                    drawSoftKeys(graphics, 13, 36, true);
                    if (pressed) {
                        pushState(135);
                    }
                    break;
                }
            case 28:
                {
                    // These table variants draw no background or box, and place their scores at x
                    // 107 starting at y 24.
                    GameCanvas.getHeap(0);
                    drawTitleBar(graphics);
                    GameUtil.setCurrentFont(2);
                    drawHighScores(graphics, 0, 24, true);
                    drawItems(graphics, sceneId);
                    drawSoftKeys(graphics, 12, 36, true);
                    break;
                }
            case 29:
                {
                    GameCanvas.getHeap(0);
                    drawTitleBar(graphics);
                    GameUtil.setCurrentFont(2);
                    drawHighScores(graphics, 0, 24, false);
                    drawItems(graphics, sceneId);
                    drawSoftKeys(graphics, 13, 36, true);
                    break;
                }
            case 30:
                drawTitleBar(graphics);
                drawBar(graphics, 34);
                drawSoftKeys(graphics, 35, 36, true);
                drawItems(graphics, sceneId);
                if (pressed) {
                    // In a season, the racer choice is stored as savedSlot and the season
                    // restarts; for a single race it goes into slot. Both paths continue to the
                    // mode choice.
                    if (mode == 22) {
                        this.savedSlot = (byte) selected;
                        resetSeason();
                    } else {
                        slot = (byte) selected;
                    }
                    pushState(147);
                }
                break;
            case 31:
                drawTitleBar(graphics);
                drawBar(graphics, 34);
                drawSoftKeys(graphics, 35, 36, true);
                drawItems(graphics, sceneId);
                // A press starts the race through state 14.
                if (screen == 9 && timedOut || pressed) {
                    pushState(14);
                }
                break;
            case 32:
                {
                    drawTitleBar(graphics);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawRowBar(graphics, 3);
                    byte[] heap = GameCanvas.getHeap(0);
                    // Item 3's rectangle gives the y and height used to place the description box.
                    int rowOffset = dataOffset + 24;
                    short rowY = GameUtil.readShort(heap, rowOffset + 2);
                    short rowHeight = GameUtil.readShort(heap, rowOffset + 6);
                    int boxHeight = 24;
                    // Centres the 24-pixel box between item 3's bottom edge and the 9-pixel soft
                    // keys. With screenHeight 208 and a bottom edge at 60,
                    // boxTop = 60 + (208 - 93) / 2 = 117.
                    int boxTop = rowY + rowHeight + (Scene.screenHeight - (rowY + rowHeight + boxHeight + 9)) / 2;
                    GameUtil.setCurrentFont(2);
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop - 1, Scene.screenWidth, boxHeight + 2);
                    graphics.setColor(217475);
                    graphics.fillRect(0, boxTop, Scene.screenWidth, boxHeight);
                    // The two description lines come from texts 130 and 125 plus level modulo 5,
                    // one font height plus 5 pixels apart.
                    int firstLine = GameUtil.readShort(heap, 4329 + 2 * (130 + GameLevel.level % 5));
                    GameUtil.drawText(graphics, heap, firstLine,
                            (Scene.screenWidth - GameUtil.textWidth(heap, firstLine)) / 2,
                            (Scene.screenHeight - GameUtil.getFontHeight(1)) * 1 / 2 + 2, 0, 0);
                    int secondLine = GameUtil.readShort(heap, 4329 + 2 * (125 + GameLevel.level % 5));
                    GameUtil.drawText(graphics, heap, secondLine,
                            (Scene.screenWidth - GameUtil.textWidth(heap, secondLine)) / 2,
                            (Scene.screenHeight - GameUtil.getFontHeight(1)) * 1 / 2 + GameUtil.getFontHeight(1) + 7, 0, 0);
                    GameUtil.setCurrentFont(0);
                    drawItems(graphics, sceneId);
                    if (screen == 9 && timedOut || pressed) {
                        pushState(14);
                    }
                    break;
                }
            case 33:
                drawTitleBar(graphics);
                drawBar(graphics, 34);
                drawSoftKeys(graphics, 35, 36, true);
                drawItems(graphics, sceneId);
                if (screen == 9 && timedOut || pressed) {
                    pushState(14);
                }
                break;
            case 34:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    drawSoftKeys(graphics, 35, -1, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        // Entry 0 resumes the music and returns to the main menu; entry 1 quits
                        // through state 17.
                        switch (selected) {
                            case 0:
                                GameLevel.resumeMusic();
                                pushState(135);
                                break;
                            case 1:
                                pushState(17);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 35:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSoftKeys(graphics, 37, -1, true);
                    int boxTop = Scene.screenHeight / 5 - 4;
                    int boxHeight = 2 * Scene.screenHeight / 3 + 8;
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop - 2, Scene.screenWidth, 2);
                    graphics.setColor(31385);
                    graphics.fillRect(0, boxTop, Scene.screenWidth, boxHeight);
                    graphics.setColor(26367);
                    graphics.fillRect(0, boxTop + boxHeight, Scene.screenWidth, 2);
                    GameUtil.setCurrentFont(2);
                    // Place texts start at 99, so the player's season place 0 to 2 picks text 99
                    // to 101.
                    short rankText;
                    if (freestyleMode) {
                        rankText = GameUtil.readShort(heap, 4329 + 2 * (99 + GameLevel.units[0].freestylePlace));
                    } else {
                        rankText = GameUtil.readShort(heap, 4329 + 2 * (99 + GameLevel.units[0].racePlace));
                    }
                    // Items 5 and 7 supply the positions: item 5's x and y for the place line,
                    // item 7's y for the message below it.
                    int rowOffset = dataOffset + 40;
                    short rowX = GameUtil.readShort(heap, rowOffset + 0);
                    short rowY = GameUtil.readShort(heap, rowOffset + 2);
                    GameUtil.readShort(heap, rowOffset + 6);
                    short nextRowY = GameUtil.readShort(heap, dataOffset + 56 + 2);
                    // The width of the label text at 4523 sets how far right the place text
                    // starts.
                    int labelWidth = GameUtil.textWidth(heap, GameUtil.readShort(heap, 4523));
                    int gap = 40;
                    short messageText;
                    // When the total made the table, the message at 4523 is shown with the table
                    // position after it; otherwise the message at 4537 is shown, with the text at
                    // 4539 beneath it.
                    if (pendingIndex != -1) {
                        messageText = GameUtil.readShort(heap, 4523);
                        GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4329 + 2 * (99 + pendingIndex)),
                                rowX + labelWidth + 3, nextRowY + gap, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        messageText = GameUtil.readShort(heap, 4537);
                        GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4539), rowX, nextRowY + gap + 10, 0,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    GameUtil.readShort(heap, 4329 + 2 * (99 + pendingIndex));
                    GameUtil.drawText(graphics, heap, rankText, rowX + labelWidth + 3, rowY, 0, Graphics.LEFT | Graphics.TOP);
                    GameUtil.drawText(graphics, heap, messageText, rowX, nextRowY + gap, 0, Graphics.LEFT | Graphics.TOP);
                    drawItems(graphics, sceneId);
                    if (!timedOut && !pressed) {
                        break;
                    }
                    // Leaving clears the pending check and returns to the season menu, with the
                    // main menu placed under it on the stack.
                    pendingIndex = -2;
                    stack[this.stackTop++] = 135;
                    pushState(22);
                    break;
                }
            case 36:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    drawTitleBar(graphics);
                    drawSoftKeys(graphics, 37, -1, true);
                    GameUtil.setCurrentFont(2);
                    short rankText;
                    if (freestyleMode) {
                        rankText = GameUtil.readShort(heap, 4329 + 2 * (99 + GameLevel.units[0].freestylePlace));
                    } else {
                        rankText = GameUtil.readShort(heap, 4329 + 2 * (99 + GameLevel.units[0].racePlace));
                    }
                    // Screen 36 follows the same scheme with the texts at 4541 and 4543, drawn on
                    // the title bar only, without the box.
                    int rowOffset = dataOffset + 40;
                    short rowX = GameUtil.readShort(heap, rowOffset + 0);
                    short rowY = GameUtil.readShort(heap, rowOffset + 2);
                    GameUtil.readShort(heap, rowOffset + 6);
                    short nextRowY = GameUtil.readShort(heap, dataOffset + 56 + 2);
                    int labelWidth = GameUtil.textWidth(heap, GameUtil.readShort(heap, 4541));
                    short messageText;
                    if (pendingIndex != -1) {
                        messageText = GameUtil.readShort(heap, 4541);
                        GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4329 + 2 * (99 + pendingIndex)),
                                labelWidth + 3, nextRowY + 10, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        messageText = GameUtil.readShort(heap, 4543);
                    }
                    GameUtil.readShort(heap, 4329 + 2 * (99 + pendingIndex));
                    GameUtil.drawText(graphics, heap, rankText, labelWidth + 3, rowY, 0, Graphics.LEFT | Graphics.TOP);
                    GameUtil.drawText(graphics, heap, messageText, rowX, nextRowY + 10, 0, Graphics.LEFT | Graphics.TOP);
                    drawItems(graphics, sceneId);
                    if (!timedOut && !pressed) {
                        break;
                    }
                    pendingIndex = -2;
                    stack[this.stackTop++] = 135;
                    pushState(22);
                    break;
                }
            case 135:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    // The main menu is the root, so any entries on the stack are dropped.
                    this.stackTop = 0;
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    // Entries are every second item from item 2, so the highlight bar follows the
                    // y of item 2 + 2 * selected; selected 2 uses item 6.
                    short barY = GameUtil.readShort(heap, dataOffset + (2 + 2 * selected) * 8 + 2);
                    drawHighlightBar(graphics, barY, true);
                    AnimatedSprite icon = GameLevel.units[2].sprite;
                    icon.x = Scene.screenWidth - icon.width;
                    // The icon is vertically centred on an 18-pixel band starting at barY: an icon
                    // 30 pixels tall is placed 6 pixels higher.
                    icon.y = barY - (icon.height - 18) / 2;
                    // Each entry shows its own frame of unit 2's sprite, with small position
                    // adjustments per frame.
                    switch (selected) {
                        case 0:
                            icon.setCurrentFrame(24);
                            icon.x += 4;
                            break;
                        case 1:
                            icon.setCurrentFrame(32);
                            icon.y -= 3;
                            break;
                        case 2:
                            icon.setCurrentFrame(27);
                            icon.x += 4;
                            icon.y -= 4;
                            break;
                        case 3:
                            icon.setCurrentFrame(23);
                            icon.x += 4;
                            icon.y--;
                            break;
                        case 4:
                            icon.setCurrentFrame(31);
                            icon.x += 4;
                            icon.y -= 3;
                            break;
                        case 5:
                            icon.setCurrentFrame(34);
                            icon.x += 2;
                            icon.y -= 7;
                            break;
                        default:
                            break;
                    }
                    icon.render(graphics);
                    graphics.drawImage(images[96], 0, Scene.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    drawSoftKeys(graphics, 35, 32, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        // Remembered so the main menu reopens on this entry.
                        lastChoice = selected;
                        switch (selected) {
                            case 0:
                                mode = 23;
                                GameLevel.singleRace = true;
                                pushState(148);
                                break;
                            case 1:
                                mode = 22;
                                // A season goes to the mode choice when saved progress exists, and
                                // to name entry first when none was found.
                                if (progressLoaded) {
                                    pushState(147);
                                    break;
                                }
                                pushState(154);
                                break;
                            case 2:
                                pushState(25);
                                break;
                            case 3:
                                // The sound toggle takes effect at once: music starts when turning
                                // on and stops when turning off. The label is updated by isDone on
                                // the next call.
                                GameLevel.soundEnabled = !GameLevel.soundEnabled;
                                if (GameLevel.soundEnabled) {
                                    GameLevel.playMusic("/Wa.bin");
                                    GameLevel.resumeMusic();
                                    break;
                                }
                                GameLevel.stopMusic();
                                break;
                            case 4:
                                pushState(138);
                                break;
                            case 5:
                                pushState(16);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 138:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        switch (selected) {
                            case 0:
                                pushState(11);
                                break;
                            case 1:
                                pushState(12);
                                break;
                            case 2:
                                pushState(13);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 147:
                {
                    GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawSelectionMarkers(graphics);
                    // The preview art changes with the highlighted mode: entry 0 and entry 1 each
                    // draw their own picture with sprites and images.
                    switch (selected) {
                        case 0:
                            {
                                int width = images[19].getWidth();
                                images[19].getHeight();
                                // drawImageClipped limits drawing to the image's own bounds.
                                drawImageClipped(graphics, images[19], (Scene.screenWidth - width) / 2 - 10,
                                        3 * Scene.screenHeight / 4 - 6);
                                AnimatedSprite racer = GameLevel.firstUnit.sprite;
                                racer.x = (Scene.screenWidth - width) / 2 - 15 + width;
                                racer.y = 3 * Scene.screenHeight / 4 - racer.height;
                                racer.setCurrentFrame(22);
                                racer.render(graphics);
                                break;
                            }
                        case 1:
                            {
                                AnimatedSprite racer = GameLevel.thirdUnit.sprite;
                                int racerWidth = racer.width;
                                racer.x = (Scene.screenWidth - racerWidth) / 2;
                                racer.y = 2 * Scene.screenHeight / 3;
                                racer.setCurrentFrame(13);
                                racer.render(graphics);
                                int width = images[29].getWidth();
                                int height = images[29].getHeight();
                                drawImageClipped(graphics, images[29],
                                        Scene.screenWidth / 2 - racerWidth / 2 - Scene.screenWidth / 5,
                                        2 * Scene.screenHeight / 3 + 10);
                                drawImageClipped(graphics, images[29],
                                        Scene.screenWidth / 2 + racerWidth / 2 + Scene.screenWidth / 5 - width,
                                        2 * Scene.screenHeight / 3 - height + 6);
                                // The flag sprite has four frames; frames 3 and 2 are placed at
                                // each side of the preview.
                                AnimatedSprite flag = sprites[1];
                                int flagHeight = flag.height;
                                flag.x = 3 * Scene.screenWidth / 10 - racerWidth / 2 + 2;
                                flag.y = 2 * Scene.screenHeight / 3 + 10 - flagHeight;
                                flag.setCurrentFrame(3);
                                flag.render(graphics);
                                flag.x = 7 * Scene.screenWidth / 10 + racerWidth / 2 + -width + 1;
                                flag.y = 2 * Scene.screenHeight / 3 - height + 6 - flagHeight;
                                flag.setCurrentFrame(2);
                                flag.render(graphics);
                                break;
                            }
                        default:
                            break;
                    }
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        switch (selected) {
                            case 0:
                                // Entry 0 turns freestyleMode on and entry 1 turns it off. The
                                // season then goes to its menu, and a single race goes to track
                                // choice.
                                freestyleMode = true;
                                break;
                            case 1:
                                freestyleMode = false;
                                break;
                            default:
                                break;
                        }
                        // The mode set on the main menu decides the next step: the season menu
                        // (22) or the single-race track choice (149).
                        switch (mode) {
                            case 22:
                                pushState(22);
                                break;
                            case 23:
                                pushState(149);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 148:
                {
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    AnimatedSprite first = GameLevel.firstUnit.sprite;
                    AnimatedSprite second = GameLevel.secondUnit.sprite;
                    AnimatedSprite third = GameLevel.thirdUnit.sprite;
                    drawBar(graphics, 32);
                    int firstWidth = GameLevel.firstUnit.sprite.width;
                    int firstHeight = GameLevel.firstUnit.sprite.height;
                    int secondWidth = GameLevel.secondUnit.sprite.width;
                    int secondHeight = GameLevel.secondUnit.sprite.height;
                    int thirdWidth = GameLevel.thirdUnit.sprite.width;
                    int thirdHeight = GameLevel.thirdUnit.sprite.height;
                    int height = images[5].getHeight();
                    int width = images[5].getWidth();
                    // Three rows of racer art and portrait frames are stacked downward from a
                    // quarter of the screen height, each row one image height plus 8 pixels lower
                    // than the last.
                    int left = Scene.screenWidth / 2 - width;
                    int top = Scene.screenHeight / 4 - 6;
                    int cursorWidth = images[4].getWidth() / 2;
                    int cursorHeight = images[4].getHeight();
                    int frameX = Scene.screenWidth - Scene.screenWidth / 4 - firstWidth / 2;
                    graphics.setColor(217475);
                    graphics.drawRect(frameX - 1, top + 3, secondWidth, secondHeight);
                    graphics.fillRect(frameX, top + 3, secondWidth, secondHeight);
                    GameUtil.saveClip(graphics, clipRect);
                    GameUtil.restoreClip(graphics, clipRect);
                    // Frame 17 of each unit's sprite is drawn inside its framed box beside the
                    // matching image.
                    first.setCurrentFrame(17);
                    first.x = frameX - 3;
                    first.y = Scene.screenHeight / 4 - 6 + 3;
                    first.render(graphics);
                    graphics.drawImage(images[5], left, top, Graphics.LEFT | Graphics.TOP);
                    GameUtil.restoreClip(graphics, clipRect);
                    graphics.setColor(217475);
                    graphics.drawRect(left - 2, top - 2, width + 3, height + 3);
                    graphics.setColor(26367);
                    graphics.drawRect(left - 1, top - 1, width + 1, height + 1);
                    graphics.setColor(217475);
                    graphics.drawRect(frameX, top + 3 + 8 + height, secondWidth, secondHeight);
                    graphics.fillRect(frameX, top + 3 + 8 + height, secondWidth, secondHeight);
                    GameUtil.saveClip(graphics, clipRect);
                    GameUtil.restoreClip(graphics, clipRect);
                    second.setCurrentFrame(17);
                    second.x = Scene.screenWidth - Scene.screenWidth / 4 - secondWidth / 2 - 3;
                    second.y = top + 3 + 8 + height;
                    second.render(graphics);
                    graphics.drawImage(images[6], left, top + height + 8 - 1, Graphics.LEFT | Graphics.TOP);
                    GameUtil.restoreClip(graphics, clipRect);
                    graphics.setColor(217475);
                    graphics.drawRect(left - 2, top - 3 + 8 + height, width + 3, height + 3);
                    graphics.setColor(26367);
                    graphics.drawRect(left - 1, top - 2 + 8 + height, width + 1, height + 1);
                    graphics.setColor(217475);
                    graphics.drawRect(frameX, top + 2 + 16 + 2 * height, secondWidth, secondHeight);
                    graphics.fillRect(frameX, top + 2 + 16 + 2 * height, secondWidth, secondHeight);
                    GameUtil.saveClip(graphics, clipRect);
                    GameUtil.restoreClip(graphics, clipRect);
                    third.setCurrentFrame(17);
                    third.x = Scene.screenWidth - Scene.screenWidth / 4 - thirdWidth / 2 - 2;
                    third.y = top + 2 + 16 + 2 * height;
                    third.render(graphics);
                    graphics.drawImage(images[7], left, top + 2 * height + 16 - 2, Graphics.LEFT | Graphics.TOP);
                    GameUtil.restoreClip(graphics, clipRect);
                    graphics.setColor(217475);
                    graphics.drawRect(left - 2, top - 4 + 16 + 2 * height, width + 3, height + 3);
                    graphics.setColor(26367);
                    graphics.drawRect(left - 1, top - 3 + 16 + 2 * height, width + 1, height + 1);
                    GameUtil.saveClip(graphics, clipRect);
                    // The cursor follows the selection one row at a time: selected 2 places it 2 *
                    // (height + 8) pixels below the first row.
                    int cursorY = top + cursorHeight / 4 - 4 + selected * (height + 8);
                    // Image slot 4 holds two cursor frames side by side. Clipping to one frame's
                    // width and drawing cursorWidth further left shows only the second frame.
                    GameUtil.setClipRect(graphics, left / 2 - cursorWidth / 2, cursorY, cursorWidth, cursorHeight);
                    graphics.drawImage(images[4], left / 2 - cursorWidth / 2 - cursorWidth, cursorY,
                            Graphics.LEFT | Graphics.TOP);
                    GameUtil.restoreClip(graphics, clipRect);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (pressed) {
                        // As on screen 30, the choice goes to savedSlot with a season reset in a
                        // season and to slot otherwise, then the mode choice follows.
                        if (mode == 22) {
                            this.savedSlot = (byte) selected;
                            resetSeason();
                        } else {
                            slot = (byte) selected;
                        }
                        pushState(147);
                    }
                    break;
                }
            case 149:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    drawRowBar(graphics, 3);
                    int height = images[4].getHeight();
                    int cursorWidth = images[4].getWidth() / 2;
                    int boxLeft = Scene.screenWidth / 4;
                    int boxTop = Scene.screenHeight / 2 - 20;
                    graphics.setColor(26367);
                    graphics.drawRect(boxLeft - 4, boxTop - 2, Scene.screenWidth / 2 + 7, Scene.screenHeight / 3 + 8);
                    graphics.fillRect(boxLeft - 4, boxTop - 2, Scene.screenWidth / 2 + 7, Scene.screenHeight / 3 + 8);
                    graphics.setColor(217475);
                    graphics.drawRect(boxLeft - 2, boxTop, Scene.screenWidth / 2 + 3, Scene.screenHeight / 3 + 4);
                    graphics.fillRect(boxLeft - 2, boxTop, Scene.screenWidth / 2 + 3, Scene.screenHeight / 3 + 4);
                    int raceCount = Math.max(3, raceProgress + 1);
                    // The left and right cursors appear only when more than one track is unlocked.
                    // The left one shows the first frame and the right one the second frame, using
                    // the same clip technique as screen 148.
                    if (freestyleProgress - 15 + 1 > 1 && freestyleMode || raceCount > 1 && !freestyleMode) {
                        GameUtil.saveClip(graphics, clipRect);
                        GameUtil.setClipRect(graphics, (boxLeft - 4) / 2 - cursorWidth / 2, boxTop + height / 2,
                                cursorWidth, height);
                        graphics.drawImage(images[4], (boxLeft - 4) / 2 - cursorWidth / 2, boxTop + height / 2,
                                Graphics.LEFT | Graphics.TOP);
                        GameUtil.restoreClip(graphics, clipRect);
                        GameUtil.saveClip(graphics, clipRect);
                        GameUtil.setClipRect(graphics,
                                boxLeft - 4 + Scene.screenWidth / 2 + 7 + (boxLeft - 4) / 2 - cursorWidth / 2,
                                boxTop + height / 2, cursorWidth, height);
                        graphics.drawImage(images[4],
                                boxLeft - 4 + Scene.screenWidth / 2 + 7 + (boxLeft - 4) / 2 - cursorWidth / 2 - cursorWidth,
                                boxTop + height / 2, Graphics.LEFT | Graphics.TOP);
                        GameUtil.restoreClip(graphics, clipRect);
                    }
                    byte itemCount = heap[sceneId];
                    short lastY = GameUtil.readShort(heap, dataOffset + (itemCount - 1) * 8 + 2);
                    int space = Scene.screenHeight - lastY - 0;
                    // The preview is centred in the space below the last item, reserving up to
                    // four 15-pixel rows. With 100 pixels of space that is min(6, 4) = 4 rows,
                    // giving trackTop = lastY + (100 - 60) / 2 = lastY + 20.
                    int trackTop = lastY + (space - 15 * Math.min(space / 15, 4)) / 2;
                    GameUtil.setCurrentFont(2);
                    // Freestyle tracks (above 14) show the two description lines; race tracks show
                    // the outline at scale 4.
                    if (GameLevel.level > 14) {
                        int firstLine = GameUtil.readShort(heap, 4329 + 2 * (130 + GameLevel.level % 5));
                        GameUtil.drawText(graphics, heap, firstLine,
                                (Scene.screenWidth - GameUtil.textWidth(heap, firstLine)) / 2,
                                (Scene.screenHeight - GameUtil.getFontHeight(1)) * 1 / 2 + 8, 0, 0);
                        int secondLine = GameUtil.readShort(heap, 4329 + 2 * (125 + GameLevel.level % 5));
                        GameUtil.drawText(graphics, heap, secondLine,
                                (Scene.screenWidth - GameUtil.textWidth(heap, secondLine)) / 2,
                                (Scene.screenHeight - GameUtil.getFontHeight(1)) * 1 / 2 + GameUtil.getFontHeight(1) * 2 + 13, 0, 0);
                    } else {
                        drawTrack(graphics, GameLevel.level, trackTop + 6, 4);
                    }
                    GameUtil.setCurrentFont(0);
                    drawSoftKeys(graphics, 35, 36, true);
                    drawItems(graphics, sceneId);
                    if (screen == 9 && timedOut || pressed) {
                        pushState(14);
                    }
                    break;
                }
            case 154:
                {
                    byte[] heap = GameCanvas.getHeap(0);
                    // Name entry acts as a root screen, so the stack is cleared on every draw.
                    this.stackTop = 0;
                    AnimatedSprite arrow = sprites[4];
                    int arrowWidth = images[39].getWidth() / 2;
                    int arrowHeight = images[39].getHeight();
                    graphics.drawImage(images[89], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawTitleBar(graphics);
                    if (this.hintCount > 0) {
                        drawSoftKeys(graphics, 35, 59, true);
                    } else {
                        drawSoftKeys(graphics, 35, -1, true);
                    }
                    int nameOffset = GameUtil.readShort(heap, 4507);
                    byte letter;
                    // A pending backspace clears the current position and the one after it, then
                    // steps back one letter. The flag is reset so each backspace press deletes
                    // exactly once.
                    if (backspace && this.hintCount > 0) {
                        letter = 0;
                        heap[nameOffset + this.hintCount] = letter;
                        heap[nameOffset + this.hintCount + 1] = 0;
                        this.hintCount--;
                        backspace = false;
                    } else {
                        // Otherwise the highlighted choice is written live at the current position
                        // with a terminator after it, so the name text always shows the candidate
                        // letter.
                        letter = (byte) (97 + selected);
                        heap[nameOffset + this.hintCount] = letter;
                        heap[nameOffset + this.hintCount + 1] = 0;
                    }
                    int rowOffset = dataOffset + 24;
                    short rowX = GameUtil.readShort(heap, rowOffset + 0);
                    short rowY = GameUtil.readShort(heap, rowOffset + 2);
                    GameUtil.readShort(heap, rowOffset + 4);
                    short rowHeight = GameUtil.readShort(heap, rowOffset + 6);
                    graphics.setColor(16749312);
                    int cursorX;
                    // The 12-pixel box marks the letter being chosen. After letters exist it
                    // covers the last character: with the name 36 pixels wide including the
                    // candidate, it starts at rowX + 24.
                    if (this.hintCount == 0) {
                        graphics.drawRect(rowX - 1, rowY, 12, rowHeight);
                        cursorX = rowX - 1;
                    } else {
                        cursorX = rowX + GameUtil.textWidth(heap, nameOffset) - 12;
                        graphics.drawRect(cursorX, rowY, 12, rowHeight);
                    }
                    // The two arrows above and below the box show that vertical keys change the
                    // letter.
                    arrow.x = cursorX + 4;
                    arrow.y = rowY - arrowHeight - 4;
                    arrow.setCurrentFrame(0);
                    arrow.render(graphics);
                    arrow.y = rowY + 5 + rowHeight;
                    arrow.setCurrentFrame(1);
                    arrow.render(graphics);
                    GameUtil.setLetterSpacing(1);
                    drawItems(graphics, sceneId);
                    // The hint text at 4511 is drawn 4 pixels below item 5.
                    int hintRow = dataOffset + 40;
                    short hintY = GameUtil.readShort(heap, hintRow + 2);
                    short hintHeight = GameUtil.readShort(heap, hintRow + 6);
                    GameUtil.drawText(graphics, heap, GameUtil.readShort(heap, 4511), rowX, hintY + hintHeight + 4, 0,
                            Graphics.LEFT | Graphics.TOP);
                    if (pressed) {
                        // 123 ('{') follows 'z' and ends the name entry
                        if (letter == 123 && this.hintCount > 0) {
                            // Confirming the end code with at least one letter zero-fills the rest
                            // of the 10-byte name. Because the end code was written at hintCount,
                            // it is overwritten as well.
                            if (this.hintCount <= 10) {
                                for (int i = this.hintCount; i < 10; i++) {
                                    heap[nameOffset + i] = 0;
                                }
                            }
                            pushState(148);
                            break;
                        }
                        // Any other confirmed letter is kept by advancing the position, and
                        // reaching 10 letters ends entry automatically.
                        if (letter != 123) {
                            this.hintCount++;
                            if (this.hintCount >= 10) {
                                pushState(148);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Cleared after every draw, so one key press triggers at most one transition.
        pressed = false;
    }

    /**
     * Loads resources in stages 2, 3 and 135. loadLevel records the highest stage done, so each
     * stage runs once and a higher request also loads the lower stages first.
     */
    private void loadResources(int level) {
        if (images == null) {
            images = new Image[98];
        }
        if (sprites == null) {
            sprites = new AnimatedSprite[6];
        }
        if (level >= 2 && loadLevel < 2) {
            if (GameCanvas.heapBlock == null) {
                // The heap block is allocated and filled from the menu resource only once; a
                // second instance reuses it.
                GameCanvas.allocateHeap(8287);
                GameUtil.loadResource("/menu.bin", GameCanvas.heapBlock);
            }
            byte[] heap = GameCanvas.getHeap(0);
            // Fixed digits are written at positions 0, 2, 3 and 5 of the text whose offset is
            // stored at 4835.
            int numberOffset = GameUtil.readShort(heap, 4835);
            GameUtil.writeDecimal(1, heap, numberOffset);
            GameUtil.writeDecimal(3, heap, numberOffset + 2);
            GameUtil.writeDecimal(1, heap, numberOffset + 3);
            GameUtil.writeDecimal(0, heap, numberOffset + 5);
            // The first entry of the text table gives the rectangle area used by every layout and
            // draw call.
            dataOffset = GameUtil.readShort(heap, 4329);
            loadImage(0, "/Md.png");
            loadImage(8, "/Font1.png");
            loadImage(9, "/Font2.png");
            loadImage(10, "/Font3.png");
            // Each font image is bound to its metrics at a fixed heap offset under font numbers 0
            // to 2, which the rest of the class selects with setCurrentFont.
            GameUtil.setFont(images[8], heap, 7410, 0);
            GameUtil.setFont(images[9], heap, 7551, 1);
            GameUtil.setFont(images[10], heap, 7701, 2);
            onFontsLoaded();
            loadLevel = 2;
        }
        if (level >= 3 && loadLevel < 3) {
            loadImage(3, "/Mb.png");
            loadImage(97, "/Mi.png");
            loadLevel = 3;
        }
        if (level >= 135 && loadLevel < 135) {
            GameCanvas.getHeap(0);
            loadImage(36, "/O-8.png");
            Image flagImage = images[36];
            // Each sprite sheet is split into equal frames: four for the flags, two for the
            // markers and the arrows, and three for the badges. The portraits use three separate
            // images as frames.
            sprites[1] = new AnimatedSprite(flagImage, flagImage.getWidth() / 4, flagImage.getHeight());
            loadImage(1, "/Me.png");
            Image markerImage = images[1];
            sprites[0] = new AnimatedSprite(markerImage, markerImage.getWidth() / 2, markerImage.getHeight());
            loadImage(2, "/Ma.png");
            Image badgeImage = images[2];
            sprites[2] = new AnimatedSprite(badgeImage, badgeImage.getWidth() / 3, badgeImage.getHeight());
            loadImage(5, "/Mf.png");
            loadImage(6, "/Mg.png");
            loadImage(7, "/Mh.png");
            Image[] portraits = new Image[3];
            portraits[0] = images[5];
            portraits[1] = images[6];
            portraits[2] = images[7];
            sprites[3] = new AnimatedSprite(portraits, portraits[0].getWidth(), portraits[0].getHeight());
            loadImage(89, "/bckgrd.png");
            loadImage(96, "/splash.png");
            loadImage(19, "/E-0.png");
            loadImage(29, "/O-1.png");
            loadImage(40, "/InfoArrow.png");
            Image infoArrowImage = images[40];
            sprites[5] = new AnimatedSprite(infoArrowImage, infoArrowImage.getWidth() / 2, infoArrowImage.getHeight());
            loadImage(39, "/SelArrow.png");
            Image selArrowImage = images[39];
            sprites[4] = new AnimatedSprite(selArrowImage, selArrowImage.getWidth() / 2, selArrowImage.getHeight());
            loadImage(4, "/Mc.png");
            loadImage(41, "/Sa0.png");
            loadImage(42, "/Sa1.png");
            loadImage(57, "/Sb0.png");
            loadImage(58, "/Sb1.png");
            loadImage(73, "/Sc0.png");
            loadImage(74, "/Sc1.png");
            loadImage(75, "/Sc2.png");
            // The units are initialised before loadLevel is marked, so screens that rotate or draw
            // units can rely on stage 135.
            GameLevel.initUnits(2, 2, 3);
            loadLevel = 135;
            // The track count is read first with GameUtil.readBits(in, 2), then one token per
            // name. Errors while closing the stream are ignored.
            InputStream in = getClass().getResourceAsStream("/tracks.bin");
            int trackCount = GameUtil.readBits(in, 2);
            trackNames = new String[trackCount];
            for (int i = 0; i < trackCount; i++) {
                trackNames[i] = GameUtil.readToken(in);
            }
            try {
                in.close();
            } catch (IOException e) {}
        }
    }

    /**
     * A slot is loaded only when empty, so repeated stage requests reuse images. A failed load
     * leaves the slot null.
     */
    public static void loadImage(int index, String path) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(path);
            } catch (IOException e) {}
        }
    }

    private void pushState(int newScreen) {
        // Screens whose number has bit 0x80 set are pushed when left: 135, 138, 147, 148, 149 and
        // 154. Back from the next screen returns to them, while other screens are replaced without
        // a trace.
        if ((this.screen & 0x80) != 0) {
            stack[stackTop++] = this.screen;
        }
        this.screen = newScreen;
        stateChanged = true;
    }

    private void popState() {
        // An empty stack leaves the state unchanged, and stateChanged stays as it was.
        if (stackTop > 0) {
            screen = stack[--stackTop];
            stateChanged = true;
        }
    }

    /**
     * Computes the size (first pass) and position (second pass) of every item
     * of the given item table and stores them as rectangles at dataOffset.
     */
    private void layoutItems(int page) {
        byte[] heap = GameCanvas.getHeap(0);
        byte itemCount = heap[page];
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        // Pass 0 measures every item and grows its group's size. Pass 1 positions items within
        // their group, using the sizes stored in pass 0.
        for (int pass = 0; pass < 2; pass++) {
            boolean vertical = true;
            int groupItem = -1;
            int groupId = -1;
            int groupX = 0;
            int groupY = 0;
            // Before any group marker, items are placed relative to the whole screen, stacked
            // vertically from 0, 0.
            int groupWidth = Scene.screenWidth;
            int groupHeight = Scene.screenHeight;
            int groupRect = dataOffset;
            int prevItem = -1;
            int prevRect = -1;
            boolean nextVertical = false;
            int rect = dataOffset;
            for (int n = 0; n < itemCount; n++) {
                int item = page + 1 + n * 5;
                byte type = heap[item];
                byte flags = heap[item + 1];
                // value is read unsigned (0 to 255) and used as a text index, image index or group
                // id depending on the item type.
                int value = 0xff & heap[item + 2];
                byte align = heap[item + 3];
                boolean hasStyle = false;
                byte style = 0;
                // Flag 0x40 adds the item's own index to value, so one template entry can
                // reference consecutive texts or images.
                if ((flags & 0x40) != 0) {
                    value += n;
                }
                switch (type) {
                    case 1:
                        // Text items: a style byte may force font 0 (bit 0x40) or font 1 (bit
                        // 0x80). Banner styles (bits 1 and 2) add 10 pixels of height.
                        hasStyle = (flags & 0x10) != 0;
                        if (hasStyle) {
                            style = heap[item + 4];
                        }
                        if (pass == 0) {
                            int savedFont = GameUtil.getCurrentFont();
                            int font = savedFont;
                            boolean banner = false;
                            boolean bannerUnderline = false;
                            if (hasStyle) {
                                if ((style & 0x40) != 0) {
                                    font = 0;
                                } else if ((style & 0x80) != 0) {
                                    font = 1;
                                }
                                banner = (style & 1) != 0;
                                bannerUnderline = (style & 2) != 0;
                            }
                            int textOffset = GameUtil.readShort(heap, 4329 + 2 * value);
                            GameUtil.setCurrentFont(font);
                            width = GameUtil.textWidth(heap, textOffset);
                            height = GameUtil.getFontHeight(font);
                            if (banner || bannerUnderline) {
                                height += 10;
                            }
                            // The current font is restored after measuring, so layout does not
                            // change the font that drawing uses.
                            GameUtil.setCurrentFont(savedFont);
                        }
                        break;
                    case 2:
                        if (pass == 0) {
                            boolean hasFrames = (flags & 0x20) != 0;
                            int frames = 1;
                            if (hasFrames) {
                                // Image items: the low 4 bits of byte 4 give the frame count, so
                                // an image 60 pixels wide with 3 frames measures 20 pixels.
                                frames = heap[item + 4] & 0xf;
                            }
                            Image image = images[value];
                            width = image.getWidth() / frames;
                            height = image.getHeight();
                        }
                        break;
                    case 3:
                        // Spacer items take their size directly from bytes 2 and 4. layoutRows
                        // writes spacing into byte 4, which is how it moves rows.
                        width = heap[item + 2];
                        height = heap[item + 4];
                        break;
                    case 8:
                    case 9:
                        // Type 8 starts a vertical group and type 9 a horizontal one; the marker
                        // itself measures 0 by 0.
                        nextVertical = type == 8;
                        if (pass == 0) {
                            width = 0;
                            height = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (pass == 0) {
                    GameUtil.writeShort(heap, rect + 4, (short) width);
                    GameUtil.writeShort(heap, rect + 6, (short) height);
                    // Inside a group the group's rectangle grows: vertical groups take the widest
                    // item and sum the heights. Items 40 by 10 and 30 by 12 make a group 40 by 22.
                    if (groupId > -1) {
                        if (vertical) {
                            groupWidth = Math.max(groupWidth, width);
                            groupHeight += height;
                        } else {
                            groupWidth += width;
                            groupHeight = Math.max(groupHeight, height);
                        }
                        GameUtil.writeShort(heap, groupRect + 4, (short) groupWidth);
                        GameUtil.writeShort(heap, groupRect + 6, (short) groupHeight);
                    }
                } else {
                    width = GameUtil.readShort(heap, rect + 4);
                    height = GameUtil.readShort(heap, rect + 6);
                    // The first item of a group starts at the group's origin. Later items go below
                    // the previous one in vertical groups or to its right in horizontal ones.
                    if (prevItem == -1) {
                        x = groupX;
                        y = groupY;
                    } else {
                        short prevX = GameUtil.readShort(heap, prevRect);
                        short prevY = GameUtil.readShort(heap, prevRect + 2);
                        short prevWidth = GameUtil.readShort(heap, prevRect + 4);
                        short prevHeight = GameUtil.readShort(heap, prevRect + 6);
                        if (vertical) {
                            x = groupX;
                            y = prevY + prevHeight;
                        } else {
                            x = prevX + prevWidth;
                            y = groupY;
                        }
                    }
                    // Align bit 1 centres horizontally and bit 4 vertically within the group: a
                    // 30-pixel item in a 176-pixel group gets x = groupX + 73.
                    if ((align & 1) != 0) {
                        x = groupX + (groupWidth - width) / 2;
                    }
                    if ((align & 4) != 0) {
                        y = groupY + (groupHeight - height) / 2;
                    }
                    // Style bits 0x30 add an indent of 5, 15 or 25 pixels for values 1, 2 and 3.
                    if (hasStyle && (style & 0x30) != 0) {
                        switch ((style & 0x30) >> 4) {
                            case 1:
                                x += 5;
                                break;
                            case 2:
                                x += 15;
                                break;
                            case 3:
                                x += 25;
                                break;
                            default:
                                break;
                        }
                    }
                    GameUtil.writeShort(heap, rect, (short) x);
                    GameUtil.writeShort(heap, rect + 2, (short) y);
                }
                if ((type & 8) != 0) {
                    // A marker with a higher id opens a new group, first recording the previous
                    // group in slotIndexes. A marker with the same id continues the current group
                    // as an ordinary neighbour.
                    if (groupId < value) {
                        if (groupId > -1) {
                            slotIndexes[2 * groupId] = groupItem;
                            slotIndexes[2 * groupId + 1] = groupRect;
                        }
                        vertical = nextVertical;
                        groupId = value;
                        groupX = x;
                        groupY = y;
                        groupWidth = width;
                        groupHeight = height;
                        groupRect = rect;
                        prevItem = -1;
                        prevRect = -1;
                    } else if (groupId == value) {
                        prevItem = item;
                        prevRect = rect;
                    }
                } else {
                    prevItem = item;
                    prevRect = rect;
                }
                // Every item has a rectangle slot here, in table order.
                rect += 8;
            }
        }
    }

    /**
     * Draws the item table using the rectangles from layoutItems, offset vertically by scrollPos.
     * Text and image items are drawn, and other types only take up space.
     */
    private void drawItems(Graphics graphics, int page) {
        byte[] heap = GameCanvas.getHeap(0);
        byte itemCount = heap[page];
        int rectOffset = 0;
        for (int n = 0; n < itemCount; n++) {
            int item = page + 1 + 5 * n;
            int rects = dataOffset;
            byte type = heap[item];
            byte flags = heap[item + 1];
            int value = 0xff & heap[item + 2];
            // Only items with flag 4 consume a rectangle, advancing rectOffset by 8. Items without
            // it draw at 0, 0.
            boolean hasRect = (flags & 4) != 0;
            short rectX = 0;
            short rectY = 0;
            short rectWidth = 0;
            short rectHeight = 0;
            if (hasRect) {
                rectX = GameUtil.readShort(heap, rects + rectOffset);
                rectY = GameUtil.readShort(heap, rects + rectOffset + 2);
                rectWidth = GameUtil.readShort(heap, rects + rectOffset + 4);
                rectHeight = GameUtil.readShort(heap, rects + rectOffset + 6);
                rectOffset += 8;
            }
            if ((flags & 0x40) != 0) {
                value += n;
            }
            // only items within the visible scroll range are drawn
            if (rectY + rectHeight + 20 >= scrollPos && rectY - 20 <= scrollPos + Scene.screenHeight) {
                // With scrollPos 100 and screenHeight 208, items are drawn when their bottom is at
                // least 80 and their top at most 328.
                switch (type) {
                    case 1:
                        {
                            boolean hasStyle = (flags & 0x10) != 0;
                            int savedFont = GameUtil.getCurrentFont();
                            int font = savedFont;
                            boolean underline = false;
                            boolean banner = false;
                            boolean bannerUnderline = false;
                            boolean fullUnderline = false;
                            if (hasStyle) {
                                byte style = heap[item + 4];
                                if ((style & 0x40) != 0) {
                                    font = 0;
                                } else if ((style & 0x80) != 0) {
                                    font = 1;
                                }
                                underline = (style & 4) != 0;
                                banner = (style & 1) != 0;
                                bannerUnderline = (style & 2) != 0;
                                fullUnderline = (style & 8) != 0;
                            }
                            int textTop = 0;
                            // Banner styles fill a full-width band below the item's top and move
                            // the text 7 pixels down into it.
                            if (banner || bannerUnderline) {
                                graphics.setColor(2245751);
                                graphics.fillRect(0, 4 + rectY - scrollPos, Scene.screenWidth, rectHeight - 4);
                                textTop += 7;
                            }
                            boolean drawUnderline = underline || bannerUnderline || fullUnderline;
                            int textOffset = GameUtil.readShort(heap, 4329 + 2 * value);
                            GameUtil.setCurrentFont(font);
                            GameUtil.drawText(graphics, heap, textOffset, rectX, rectY + textTop - scrollPos, 0,
                                    Graphics.LEFT | Graphics.TOP);
                            if (drawUnderline) {
                                // The underline is a white line over a black one just below the
                                // text. bannerUnderline starts it at x 0, fullUnderline runs it to
                                // the screen's right edge, and otherwise it spans the item's
                                // width.
                                short lineStart = bannerUnderline ? (short) 0 : rectX;
                                int lineEnd = fullUnderline ? Scene.screenWidth : rectX + rectWidth;
                                int lineY = rectY + textTop + GameUtil.getFontHeight(0) - 1 - scrollPos;
                                graphics.setColor(16777215);
                                graphics.drawLine(lineStart, lineY, lineEnd, lineY);
                                graphics.setColor(0);
                                graphics.drawLine(lineStart, lineY + 1, lineEnd, lineY + 1);
                            } else if (banner) {
                                int lineY = rectY + rectHeight / 2 - scrollPos;
                                graphics.setColor(16777215);
                                graphics.drawLine(0, lineY, rectX - 2, lineY);
                                graphics.drawLine(rectX + rectWidth + 2, lineY, Scene.screenWidth, lineY);
                                graphics.setColor(0);
                                graphics.drawLine(0, lineY + 1, rectX - 2, lineY + 1);
                                graphics.drawLine(rectX + rectWidth + 2, lineY + 1, Scene.screenWidth, lineY + 1);
                            }
                            GameUtil.setCurrentFont(savedFont);
                            break;
                        }
                    case 2:
                        {
                            // The high nibble of byte 4 is a 1-based fixed frame; 0 means use the
                            // shared frame counter.
                            boolean hasFrames = (flags & 0x20) != 0;
                            int frames = 1;
                            int fixedFrame = 0;
                            if (hasFrames) {
                                frames = heap[item + 4] & 0xf;
                                fixedFrame = heap[item + 4] >> 4;
                            }
                            int frameOffset = 0;
                            if (frames != 1) {
                                GameUtil.saveClip(graphics, clipRect);
                                GameUtil.setClipRect(graphics, rectX, rectY, rectWidth, rectHeight);
                                // Multi-frame images are clipped to one frame and shifted left by
                                // frame times width. A fixed frame of 2 with width 20 shifts by 20
                                // pixels.
                                frameOffset = (fixedFrame == 0 ? frame : fixedFrame - 1) * rectWidth;
                            }
                            graphics.drawImage(images[value], rectX - frameOffset, rectY - scrollPos,
                                    Graphics.LEFT | Graphics.TOP);
                            if (frames != 1) {
                                GameUtil.restoreClip(graphics, clipRect);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /** Draws the outline of a track from its point list, shadow first and then in white. */
    private void drawTrack(Graphics graphics, int track, int top, int scale) {
        byte[] heap = GameCanvas.getHeap(0);
        // The outline spans 15 * scale pixels plus a quarter for the slant. At scale 4 with
        // screenWidth 176, left = (176 - 75) / 2 + 15 = 65.
        int scaledSize = 15 * scale;
        int totalWidth = scaledSize + scaledSize / 4;
        int left = (Scene.screenWidth - totalWidth) / 2 + 15 * scale / 4;
        // The point lists are stored back to back, with a table of end offsets at 8251. Track 0
        // starts at 0, and other tracks start where the previous one ends. Points are 3 bytes
        // apart, so (end - start) / 3 is the count.
        short end = GameUtil.readShort(heap, 8251 + track * 2 + 2);
        short start;
        int pointCount;
        if (track > 0) {
            start = GameUtil.readShort(heap, 8251 + track * 2);
            pointCount = (end - start) / 3;
        } else {
            pointCount = end / 3;
            start = 0;
        }
        if (pointCount == 0) {
            return;
        }
        int pointX = 0;
        int pointY = 0;
        int shift = 0;
        for (int pass = 0; pass < 2; pass++) {
            // n runs one step past the last point and wraps back to point 0 through the modulo,
            // which closes the outline. At n = 0 the point is only loaded, not drawn.
            for (int n = 0; n <= pointCount; n++) {
                int lastX = pointX;
                int lastY = pointY;
                int point = 2 + start + 3 * n % (3 * pointCount);
                // x and y are read from heap[7860 + point] and the byte after it, as signed bytes
                // times scale.
                pointX = heap[7860 + point] * scale;
                pointY = heap[7860 + point + 1] * scale;
                int deltaX = pointX - lastX;
                int deltaY = pointY - lastY;
                // Lines with dx 0 or |dy| at least |dx| count as steep and are thickened sideways
                // by one pixel; shallower lines are thickened downward. For dx 8 and dy 4, 4 / 8 =
                // 0, so the line counts as shallow.
                boolean steep = !(deltaX != 0 && Math.abs(deltaY / deltaX) < 1);
                int thickX = 0;
                int thickY = 0;
                if (steep) {
                    thickX = 1;
                } else {
                    thickY = 1;
                }
                int lastShift = shift;
                // Each point shifts left by a quarter of its y, slanting the outline; the shift of
                // both endpoints is used.
                shift = pointY / 4;
                if (n != 0) {
                    int x1 = left + lastX - lastShift;
                    int y1 = top + lastY;
                    int x2 = left + pointX - shift;
                    int y2 = top + pointY;
                    int offset;
                    // Pass 0 draws a black shadow 2 pixels down and right, and pass 1 draws the
                    // white line over it.
                    if (pass == 0) {
                        offset = 2;
                        graphics.setColor(0);
                    } else {
                        offset = 0;
                        graphics.setColor(16777215);
                    }
                    // Lines are always drawn from the upper endpoint to the lower one.
                    if (y1 <= y2) {
                        graphics.drawLine(x1 + offset, y1 + offset, x2 + offset + thickY, y2 + offset + thickX);
                        graphics.drawLine(x1 + offset + thickX, y1 + offset + thickY, x2 + offset + 1, y2 + offset + 1);
                    } else {
                        graphics.drawLine(x2 + offset + thickY, y2 + offset + thickX, x1 + offset, y1 + offset);
                        graphics.drawLine(x2 + offset + 1, y2 + offset + 1, x1 + offset + thickX, y1 + offset + thickY);
                    }
                    // A single pixel at the end point fills the joint between segments.
                    graphics.drawLine(x2 + offset, y2 + offset, x2 + offset, y2 + offset);
                }
            }
        }
    }

    /**
     * Overrides x for the current table's items from index first to the last one. It has to run
     * after layoutItems, which would otherwise overwrite it.
     */
    private void setItemX(int first, int x) {
        byte[] heap = GameCanvas.getHeap(0);
        byte itemCount = heap[sceneId];
        for (int i = first; i < itemCount; i++) {
            GameUtil.writeShort(heap, dataOffset + i * 8, (short) x);
        }
    }

    /**
     * Spreads the rows of the current table vertically. Rows are every second item from first, and
     * the item at each row's index is the spacer that receives the space before that row.
     */
    private void layoutRows(int first, int bottomMargin) {
        byte[] heap = GameCanvas.getHeap(0);
        byte itemCount = heap[sceneId];
        int rect = dataOffset + first * 8;
        int space = Scene.screenHeight - bottomMargin;
        // The free space excludes everything above the first row.
        if (first > 0) {
            // Subtracts the bottom edge (y + height) of the item just above the first row. For
            // example, y 20 and height 12 leave screenHeight - bottomMargin - 32.
            space -= GameUtil.readShort(heap, rect - 8 + 2) + GameUtil.readShort(heap, rect - 8 + 6);
        }
        // One row per two items, each one font-0 line tall.
        computeSpacing(space, 2, 1, (itemCount - first) / 2, GameUtil.getFontHeight(0), offsets);
        for (int i = first; i < itemCount; i += 2) {
            int spacing = offsets[i == first ? 0 : 1];
            // The first spacer gets the outer spacing and the rest the inner spacing. The value is
            // stored as a byte in the item's extra byte, where layoutItems reads it as a spacer
            // height.
            heap[sceneId + 1 + i * 5 + 4] = (byte) spacing;
        }
    }

    /**
     * Splits the free space into weighted units: outer weight at top and bottom, inner weight
     * between rows. Half the division remainder goes to the top.
     */
    private void computeSpacing(int space, int outerWeight, int innerWeight, int rows, int rowHeight, int[] result) {
        int free = space - rows * rowHeight;
        int units = 2 * outerWeight + (rows - 1) * innerWeight;
        int unit = free / units;
        // With space 150, 3 rows of 10, outer 2 and inner 1: free is 120, units 6, unit 20, so the
        // spacing is 40 before the first row and 20 between rows, leaving 40 below the last row.
        result[0] = outerWeight * unit + free % units / 2;
        result[1] = innerWeight * unit;
    }

    private void drawImageClipped(Graphics graphics, Image image, int x, int y) {
        // The clip is set to the image bounds for the draw and restored afterwards.
        GameUtil.saveClip(graphics, clipRect);
        GameUtil.setClipRect(graphics, x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        GameUtil.restoreClip(graphics, clipRect);
    }

    /**
     * Draws a marker to the left of each row. The selected row's marker uses frame 1 and the
     * others frame 0.
     */
    private void drawSelectionMarkers(Graphics graphics) {
        byte[] heap = GameCanvas.getHeap(0);
        AnimatedSprite marker = sprites[0];
        int offsetY = (marker.height - GameUtil.getFontHeight(0)) / 2;
        // The marker sits 1.75 marker widths left of the row's text and is vertically centred on
        // the font-0 line.
        int offsetX = 7 * marker.width / 4;
        int rect = dataOffset + 24;
        // Rows are items 3, 5, 7 and so on, 16 bytes apart in the rectangle area, after the two
        // leading items.
        int rows = (heap[sceneId] - 2) / 2;
        for (int i = 0; i < rows; i++) {
            boolean current = selected == i;
            short x = GameUtil.readShort(heap, rect + 16 * i);
            short y = GameUtil.readShort(heap, rect + 16 * i + 2);
            marker.x = x - offsetX;
            marker.y = y - offsetY;
            marker.setCurrentFrame(current ? 1 : 0);
            marker.render(graphics);
        }
    }

    public static void onTransition(int rightLabel, int leftLabel, boolean animate) {}

    public static void onFontsLoaded() {}

    /**
     * visible is not passed on; both keys get true. A label of -1 leaves that key undrawn.
     */
    public static void drawSoftKeys(Graphics graphics, int rightLabel, int leftLabel, boolean visible) {
        drawRightSoftKey(graphics, rightLabel, true);
        drawLeftSoftKey(graphics, leftLabel, true);
    }

    public static void drawRightSoftKey(Graphics graphics, int label, boolean visible) {
        if (label != -1) {
            byte[] heap = GameCanvas.getHeap(0);
            int screenHeight = Scene.screenHeight;
            int savedFont = GameUtil.getCurrentFont();
            GameUtil.setCurrentFont(1);
            int textOffset = GameUtil.readShort(heap, 4329 + 2 * label);
            int textWidth = GameUtil.textWidth(heap, textOffset);
            // The right key is a 46 by 9 box 5 pixels from the right edge, with its label centred:
            // a label 20 pixels wide starts 13 pixels in.
            int left = Scene.screenWidth - 51;
            graphics.setColor(16749312);
            graphics.fillRect(left, screenHeight - 9, 46, 9);
            graphics.setColor(31385);
            graphics.fillRect(left + 1, screenHeight - 9 + 1, 44, 9);
            GameUtil.drawText(graphics, heap, textOffset, left + (46 - textWidth) / 2, screenHeight - 9 + 1, 0, 0);
            GameUtil.setCurrentFont(savedFont);
        }
    }

    public static void drawLeftSoftKey(Graphics graphics, int label, boolean visible) {
        if (label != -1) {
            byte[] heap = GameCanvas.getHeap(0);
            int screenHeight = Scene.screenHeight;
            int savedFont = GameUtil.getCurrentFont();
            GameUtil.setCurrentFont(1);
            int textOffset = GameUtil.readShort(heap, 4329 + 2 * label);
            int textWidth = GameUtil.textWidth(heap, textOffset);
            graphics.setColor(16749312);
            // The left key mirrors the right one, 5 pixels from the left edge.
            graphics.fillRect(5, screenHeight - 9, 46, 9);
            graphics.setColor(31385);
            graphics.fillRect(6, screenHeight - 9 + 1, 44, 9);
            GameUtil.drawText(graphics, heap, textOffset, 5 + (46 - textWidth) / 2, screenHeight - 9 + 1, 0, 0);
            GameUtil.setCurrentFont(savedFont);
        }
    }

    public static void onLoad() {}

    /**
     * Draws a full-width highlight band 18 pixels tall from y - 2, with the shades symmetric
     * around an 8-pixel core.
     */
    private void drawHighlightBar(Graphics graphics, int y, boolean visible) {
        int screenWidth = Scene.screenWidth;
        graphics.setColor(13458432);
        graphics.fillRect(0, y - 2, screenWidth, 2);
        graphics.setColor(14967808);
        graphics.fillRect(0, y + 0, screenWidth, 2);
        graphics.setColor(16742402);
        graphics.fillRect(0, y + 2, screenWidth, 2);
        graphics.setColor(16749312);
        graphics.fillRect(0, y + 4, screenWidth, 8);
        graphics.setColor(16742402);
        graphics.fillRect(0, y + 12, screenWidth, 2);
        graphics.setColor(14967808);
        graphics.fillRect(0, y + 14, screenWidth, 2);
        graphics.setColor(13458432);
        graphics.fillRect(0, y + 16, screenWidth, 2);
    }

    /**
     * Draws a full-width title band from y 1 to y 21 in symmetric shades.
     */
    private void drawTitleBar(Graphics graphics) {
        int screenWidth = Scene.screenWidth;
        graphics.setColor(31385);
        graphics.fillRect(0, 1, screenWidth, 2);
        graphics.setColor(38577);
        graphics.fillRect(0, 3, screenWidth, 2);
        graphics.setColor(53478);
        graphics.fillRect(0, 5, screenWidth, 2);
        graphics.setColor(125437);
        graphics.fillRect(0, 7, screenWidth, 8);
        graphics.setColor(53478);
        graphics.fillRect(0, 15, screenWidth, 2);
        graphics.setColor(38577);
        graphics.fillRect(0, 17, screenWidth, 2);
        graphics.setColor(31385);
        graphics.fillRect(0, 19, screenWidth, 2);
    }

    /**
     * Places a bar at the y of the given item's rectangle.
     */
    private void drawRowBar(Graphics graphics, int row) {
        drawBar(graphics, GameUtil.readShort(GameCanvas.getHeap(0), dataOffset + row * 8 + 2));
    }

    /**
     * An 11-pixel bar from y - 2: a 1-pixel edge, a 9-pixel fill and another 1-pixel edge.
     */
    private void drawBar(Graphics graphics, int y) {
        graphics.setColor(26367);
        graphics.fillRect(0, y - 2, Scene.screenWidth, 1);
        graphics.setColor(217475);
        graphics.fillRect(0, y - 1, Scene.screenWidth, 9);
        graphics.setColor(26367);
        graphics.fillRect(0, y + 8, Scene.screenWidth, 1);
    }

    /** Returns the 1-based place of the given racer; ties go to the lower index. */
    private int rankOf(int index, int[] scores) {
        int rank = 1;
        for (int i = 1; i < 3; i++) {
            int other = (index + i) % 3;
            // Each rival with a higher score, or an equal score and a lower index, pushes the
            // place down. Scores 50, 80, 50 give places 2, 1 and 3, so ties never share a place.
            if (scores[index] < scores[other] || scores[index] == scores[other] && index > other) {
                rank++;
            }
        }
        return rank;
    }

    private void drawTotalScore(Graphics graphics, int unit, int x, int y) {
        byte[] heap = GameCanvas.getHeap(0);
        int width = Scene.screenWidth / 4;
        graphics.setColor(26367);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(217475);
        graphics.fillRect(x, y + 1, width, 8);
        graphics.setColor(26367);
        graphics.fillRect(x, y + 9, width, 0);
        int savedFont = GameUtil.getCurrentFont();
        GameUtil.setCurrentFont(1);
        // Both score helpers write the number into the shared text buffer found at 4415 and end it
        // with a 0 byte before measuring. The last value written therefore wins.
        int textOffset = GameUtil.readShort(heap, 4415);
        int length;
        if (freestyleMode) {
            // The total is picked by unit index from the current mode's season totals.
            length = GameUtil.writeDecimal(freestyleTotals[unit], heap, textOffset);
        } else {
            length = GameUtil.writeDecimal(raceTotals[unit], heap, textOffset);
        }
        heap[textOffset + length] = 0;
        int textWidth = GameUtil.textWidth(heap, textOffset);
        GameUtil.drawText(graphics, heap, textOffset, x + (width / 2 - textWidth / 2), y + 2, 0,
                Graphics.LEFT | Graphics.TOP);
        GameUtil.setCurrentFont(savedFont);
    }

    /**
     * Same drawing as drawTotalScore, but it shows the race result of finishOrder[unit]: score
     * when freestyle is true, racePoints otherwise.
     */
    private void drawRaceScore(Graphics graphics, int unit, int x, int y, boolean freestyle) {
        byte[] heap = GameCanvas.getHeap(0);
        int width = Scene.screenWidth / 4;
        graphics.setColor(26367);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(217475);
        graphics.fillRect(x, y + 1, width, 8);
        graphics.setColor(26367);
        graphics.fillRect(x, y + 9, width, 0);
        int savedFont = GameUtil.getCurrentFont();
        GameUtil.setCurrentFont(1);
        int textOffset = GameUtil.readShort(heap, 4415);
        int length;
        if (freestyle) {
            length = GameUtil.writeDecimal(GameLevel.finishOrder[unit].score, heap, textOffset);
        } else {
            length = GameUtil.writeDecimal(GameLevel.finishOrder[unit].racePoints, heap, textOffset);
        }
        heap[textOffset + length] = 0;
        int textWidth = GameUtil.textWidth(heap, textOffset);
        GameUtil.drawText(graphics, heap, textOffset, x + (width / 2 - textWidth / 2), y + 2, 0,
                Graphics.LEFT | Graphics.TOP);
        GameUtil.setCurrentFont(savedFont);
    }

    /**
     * Draws the five score texts of one table: texts 66 to 70 for freestyle and 74 to 78 for race,
     * 27 pixels apart.
     */
    void drawHighScores(Graphics graphics, int x, int y, boolean freestyle) {
        byte[] heap = GameCanvas.getHeap(0);
        int columnX = 107;
        int rowHeight = 27;
        int savedFont = GameUtil.getCurrentFont();
        int last = 4;
        GameUtil.setCurrentFont(2);
        for (int i = 0; i <= last; i++) {
            short scoreOffset;
            if (freestyle) {
                scoreOffset = GameUtil.readShort(heap, 4329 + 2 * (66 + i));
            } else {
                scoreOffset = GameUtil.readShort(heap, 4329 + 2 * (74 + i));
            }
            GameUtil.textWidth(heap, scoreOffset);
            GameUtil.drawText(graphics, heap, scoreOffset, x + columnX, rowHeight * i + y, 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        GameUtil.setCurrentFont(savedFont);
    }

    /**
     * A selection sort over the first count values, which is cheap for the six entries it sorts.
     */
    private void sortAscending(int[] values, int count) {
        for (int i = 0; i < count - 1; i++) {
            int min = i;
            for (int j = i + 1; j < count; j++) {
                if (values[j] < values[min]) {
                    min = j;
                }
            }
            int swap = values[i];
            values[i] = values[min];
            values[min] = swap;
        }
    }

    /** Shifts the high score names down from the given position and stores the new name there. */
    private void insertScore(boolean freestyle, int count, int position, int nameOffset) {
        byte[] heap = GameCanvas.getHeap(0);
        short target;
        if (freestyle) {
            target = GameUtil.readShort(heap, 4329 + 2 * (79 + position));
            // Rows shift from the bottom upward so each row is copied before it is overwritten.
            // For position 1, rows 4, 3 and 2 take the names from rows 3, 2 and 1, and row 4's old
            // name is lost.
            for (int i = count - 1; i >= position + 1; i--) {
                GameUtil.copyBytes(heap, GameUtil.readShort(heap, 4329 + 2 * (79 + i - 1)) + 3, 10, heap,
                        GameUtil.readShort(heap, 4329 + 2 * (79 + i)) + 3);
            }
        } else {
            target = GameUtil.readShort(heap, 4329 + 2 * (84 + position));
            for (int i = count - 1; i >= position + 1; i--) {
                GameUtil.copyBytes(heap, GameUtil.readShort(heap, 4329 + 2 * (84 + i - 1)) + 3, 10, heap,
                        GameUtil.readShort(heap, 4329 + 2 * (84 + i)) + 3);
            }
        }
        // Names are 10 bytes stored 3 bytes into each row. Name rows are texts 79 to 83 for
        // freestyle and 84 to 88 for race.
        GameUtil.copyBytes(heap, nameOffset, 10, heap, target + 3);
    }

    private int parseDigits(int[] scores, byte[] heap, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int digit = heap[offset + i];
            // Each byte minus 48 is weighted by position from 10000 down to 1. Bytes giving 0, 1,
            // 2, 3 and 4 produce 1234.
            digit -= 48;
            switch (i) {
                case 0:
                    value += digit * 10000;
                    break;
                case 1:
                    value += digit * 1000;
                    break;
                case 2:
                    value += digit * 100;
                    break;
                case 3:
                    value += digit * 10;
                    break;
                case 4:
                    value += digit * 1;
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Restarts both seasons at their first track (0 for race, 15 for freestyle), clears the
     * finished flags and totals, and saves at once.
     */
    void resetSeason() {
        raceProgress = 0;
        freestyleProgress = 15;
        GameLevel.raceSeasonDone = false;
        GameLevel.freestyleSeasonDone = false;
        raceTotals[0] = 0;
        raceTotals[1] = 0;
        raceTotals[2] = 0;
        freestyleTotals[0] = 0;
        freestyleTotals[1] = 0;
        freestyleTotals[2] = 0;
        saveProgress();
    }

    private void loadProgress(boolean loadMusicSetting) {
        RecordStore store = null;
        try {
            try {
                progressLoaded = false;
                // Opening without create makes a missing store raise RecordStoreNotFoundException.
                // A first run then starts freestyle progress at track 15.
                store = RecordStore.openRecordStore(saveStoreName, false);
                // Record ids follow saveProgress's addRecord order in a freshly created store: 1
                // to 3 are progress and racer, 4 to 9 the totals, 10 the settings, 11 the season
                // flags and 12 the name.
                store.getRecord(1, buffer, 0);
                raceProgress = buffer[0];
                store.getRecord(2, buffer, 0);
                freestyleProgress = buffer[0];
                store.getRecord(3, buffer, 0);
                savedSlot = buffer[0];
                store.getRecord(4, buffer, 0);
                // Totals are stored as two bytes, low byte first: bytes 44 and 1 give 44 + 256 =
                // 300. Values above 65535 keep only their low 16 bits.
                freestyleTotals[0] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(5, buffer, 0);
                freestyleTotals[1] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(6, buffer, 0);
                freestyleTotals[2] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(7, buffer, 0);
                raceTotals[0] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(8, buffer, 0);
                raceTotals[1] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(9, buffer, 0);
                raceTotals[2] = (0xff & buffer[0]) + ((0xff & buffer[1]) << 8);
                store.getRecord(10, buffer, 0);
                GameLevel.optionFlag = buffer[0] != 0;
                if (loadMusicSetting) {
                    GameLevel.soundEnabled = buffer[1] != 0;
                }
                store.getRecord(11, buffer, 0);
                GameLevel.freestyleSeasonDone = buffer[0] != 0;
                GameLevel.raceSeasonDone = buffer[1] != 0;
                byte[] heap = GameCanvas.getHeap(0);
                int nameOffset = GameUtil.readShort(heap, 4507);
                // The 10-byte name record is copied into the name-entry buffer that the high score
                // insertion reads.
                store.getRecord(12, buffer, 0);
                for (int i = 0; i < 10; i++) {
                    heap[nameOffset + i] = buffer[i];
                }
                // Set only after every record was read, so a partial read leaves progressLoaded
                // false and the main menu routes to name entry.
                progressLoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            freestyleProgress = 15;
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            // Any other read error deletes the store, so the next save starts from a fresh store.
            try {
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (RecordStoreException e2) {}
        }
    }

    private void saveProgress() {
        try {
            // The old store is deleted first so the new records get ids starting at 1 in the order
            // loadProgress expects.
            RecordStore.deleteRecordStore(saveStoreName);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
            buffer[0] = raceProgress;
            store.addRecord(buffer, 0, 1);
            buffer[0] = freestyleProgress;
            store.addRecord(buffer, 0, 1);
            buffer[0] = savedSlot;
            store.addRecord(buffer, 0, 1);
            buffer[0] = (byte) (freestyleTotals[0] & 0xff);
            buffer[1] = (byte) (freestyleTotals[0] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (freestyleTotals[1] & 0xff);
            buffer[1] = (byte) (freestyleTotals[1] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (freestyleTotals[2] & 0xff);
            buffer[1] = (byte) (freestyleTotals[2] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (raceTotals[0] & 0xff);
            buffer[1] = (byte) (raceTotals[0] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (raceTotals[1] & 0xff);
            buffer[1] = (byte) (raceTotals[1] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (raceTotals[2] & 0xff);
            buffer[1] = (byte) (raceTotals[2] >> 8);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (GameLevel.optionFlag ? 1 : 0);
            buffer[1] = (byte) (GameLevel.soundEnabled ? 1 : 0);
            store.addRecord(buffer, 0, 2);
            buffer[0] = (byte) (GameLevel.freestyleSeasonDone ? 1 : 0);
            buffer[1] = (byte) (GameLevel.raceSeasonDone ? 1 : 0);
            store.addRecord(buffer, 0, 2);
            byte[] heap = GameCanvas.getHeap(0);
            // The name is taken from the name-entry buffer, so the name typed at entry is saved
            // with the progress.
            store.addRecord(heap, GameUtil.readShort(heap, 4507), 10);
            progressLoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }

    private void loadFreestyleScores() {
        RecordStore store = null;
        try {
            try {
                freestyleScoresLoaded = false;
                // Opening with create means a missing store is created empty. Reading record 1
                // then fails, the store is deleted, and the heap keeps the default table from the
                // menu resource.
                store = RecordStore.openRecordStore(freestyleScoreStoreName, true);
                byte[] heap = GameCanvas.getHeap(0);
                for (int i = 1; i < 6; i++) {
                    // Records are read straight into the heap: 1 to 5 into the score texts 66 to
                    // 70, and 6 to 10 into the name rows 79 to 83.
                    store.getRecord(i, heap, GameUtil.readShort(heap, 4329 + 2 * (66 + i - 1)));
                }
                for (int i = 1; i < 6; i++) {
                    store.getRecord(5 + i, heap, GameUtil.readShort(heap, 4329 + 2 * (79 + i - 1)));
                }
                freestyleScoresLoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(freestyleScoreStoreName);
            } catch (RecordStoreException e2) {}
        }
    }

    private void saveFreestyleScores() {
        try {
            // Deleting and recreating the store keeps the record ids at 1 to 10, matching
            // loadFreestyleScores.
            RecordStore.deleteRecordStore(freestyleScoreStoreName);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(freestyleScoreStoreName, true);
            byte[] heap = GameCanvas.getHeap(0);
            // Uses the same layout loadFreestyleScores reads: 5 bytes per score and 13 per name
            // row, which is 3 bytes plus the 10-byte name.
            for (int i = 0; i < 5; i++) {
                store.addRecord(heap, GameUtil.readShort(heap, 4329 + 2 * (66 + i)), 5);
            }
            for (int i = 0; i < 5; i++) {
                store.addRecord(heap, GameUtil.readShort(heap, 4329 + 2 * (79 + i)), 13);
            }
            freestyleScoresLoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }

    private void loadRaceScores() {
        RecordStore store = null;
        try {
            try {
                raceScoresLoaded = false;
                // Same scheme as loadFreestyleScores, for scores in texts 74 to 78 and names in
                // texts 84 to 88.
                store = RecordStore.openRecordStore(raceScoreStoreName, true);
                byte[] heap = GameCanvas.getHeap(0);
                // Records 1 to 5 fill the race score texts, and 6 to 10 the race name rows.
                for (int i = 1; i < 6; i++) {
                    store.getRecord(i, heap, GameUtil.readShort(heap, 4329 + 2 * (74 + i - 1)));
                }
                for (int i = 1; i < 6; i++) {
                    store.getRecord(5 + i, heap, GameUtil.readShort(heap, 4329 + 2 * (84 + i - 1)));
                }
                raceScoresLoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(raceScoreStoreName);
            } catch (RecordStoreException e2) {}
        }
    }

    /**
     * Rewrites the race table from the heap in the order loadRaceScores reads it.
     */
    private void saveRaceScores() {
        try {
            RecordStore.deleteRecordStore(raceScoreStoreName);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(raceScoreStoreName, true);
            byte[] heap = GameCanvas.getHeap(0);
            // Same record layout as saveFreestyleScores, for the second table's texts.
            for (int i = 0; i < 5; i++) {
                store.addRecord(heap, GameUtil.readShort(heap, 4329 + 2 * (74 + i)), 5);
            }
            for (int i = 0; i < 5; i++) {
                store.addRecord(heap, GameUtil.readShort(heap, 4329 + 2 * (84 + i)), 13);
            }
            raceScoresLoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }
}
