/*
 * Each test starts its own emulated game at the main menu and plays one job with key presses
 * through Game, checking menu screen numbers, GameLevel statics and strings read from the canvas
 * heap. Races are steered with Drive, and runs are ended early by moving GameLevel.elapsed back
 * instead of waiting out the clock. text reads a zero-terminated string through the heap's offset
 * table at 4329. The music test restarts the game in the same emulator, whose in-memory record
 * stores survive, to show that a setting was saved.
 */
package fensaro.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job, played from the game's own start with keys as the canvas receives them. */
public class JobsTest
{
    @Test
    public void startsToTheMainMenu() throws Exception
    {
        Game game = Game.toMainMenu();
        // The main menu opens on its first item, and one DOWN moves the selection to the second.
        assertEquals( 0, Game.get( game.scene(), "selected" ) );
        game.press( Game.DOWN );
        assertEquals( 1, Game.get( game.scene(), "selected" ) );
    }

    @Test
    public void singleRaceRunsToResults() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.FIRE );                     // single race
        assertEquals( 148, game.screen() );
        game.press( Game.DOWN, Game.FIRE );          // second racer
        assertEquals( 147, game.screen() );
        game.press( Game.DOWN, Game.FIRE );          // race, not freestyle
        assertEquals( 149, game.screen() );
        game.press( Game.RIGHT, Game.FIRE );         // second track
        // screen() returns -1 once the scene is no longer a MainScreen, so this waits for the run
        // to begin.
        assertTrue( game.until( () -> game.screen() == -1, 5000 ) );
        // RIGHT from the first track picked level index 1.
        assertEquals( 1, game.level( "level" ) );
        Object player = game.player();
        assertEquals( 1, Game.get( player, "variant" ) );
        // race returns once the menus are back; the results screen, 6, is then waited for
        // separately.
        new Drive( game ).race();
        assertTrue( game.until( () -> game.screen() == 6, 20000 ) );
        // placesGoByLapsThenGatesThenDistance sets laps through this same hits field.
        assertEquals( 2, Game.get( player, "hits" ) );
        assertTrue( (Integer) Game.get( player, "racePoints" ) > 0 );
    }

    @Test
    public void freestyleRunHasRampsTricksItemsAndTimer() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.FIRE, Game.FIRE, Game.FIRE );   // single race, first racer, freestyle
        assertEquals( 149, game.screen() );
        assertEquals( 15, game.level( "level" ) );
        game.press( Game.FIRE );
        assertTrue( game.until( () -> game.screen() == -1, 5000 ) );
        // Building the Drive waits until the run is in its running state; it steers only later,
        // for the clock.
        Drive drive = new Drive( game );
        Object player = game.player();
        Object run = game.scene();

        // Straight ahead lies a ramp: in the air, up is a trick, scored on landing.
        assertTrue( game.until( () -> Game.get( player, "busy" ).equals( true ), 10000 ) );
        game.press( Game.UP );
        assertTrue( game.until( () -> Game.get( player, "busy" ).equals( false ), 10000 ) );
        // One trick on landing is worth 10 points.
        assertEquals( 10, Game.get( player, "score" ) );

        // The clock item adds ten seconds and hides for a while.
        Object track = Game.get( run, "track" );
        // The first track item is the clock; it is picked up by driving to (408, 163) until it
        // turns invisible.
        Object clock = ((Object[]) Game.get( track, "items" ))[0];
        assertTrue( drive.to( 408, 163, () -> Game.get( clock, "visible" ).equals( false ), 20000 ) );
        // 130000 ms is the limit with the item's ten seconds added, so the run began at 120000,
        // the amount the season helper takes off.
        assertEquals( 130000, Game.get( run, "timeLimitMs" ) );

        // When the clock runs out the run ends with the results.
        Class<?> level = game.type( "app.GameLevel" );
        // Moving elapsed back by the whole 130000 ms limit lets the clock run out within the
        // following frames.
        Game.set( level, "elapsed", (Long) Game.get( level, "elapsed" ) - 130000 );
        assertTrue( game.until( () -> game.screen() == 6, 10000 ) );
        // Third in the finish order is the racer holding the single trick's 10 points.
        assertEquals( 10, Game.get( ((Object[]) game.level( "finishOrder" ))[2], "score" ) );
    }

    @Test
    public void seasonSavesProgressAndEndsWithTheHighScoreCheck() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.DOWN, Game.FIRE );            // season: no save yet, so a name first
        assertEquals( 154, game.screen() );
        // These keys spell the name "ab" and confirm it; the name is string 89, the same entry
        // MenuRulesTest writes into.
        game.press( Game.FIRE, Game.DOWN, Game.FIRE, Game.UP, Game.UP, Game.FIRE );
        assertEquals( "ab", text( game, 89 ) );
        assertEquals( 148, game.screen() );
        game.press( Game.FIRE, Game.FIRE );            // first racer, freestyle
        assertEquals( 22, game.screen() );
        for ( int run = 1; run <= 5; run++ )
        {
            // Season freestyle runs take levels 15 to 19 in turn.
            assertEquals( 14 + run, game.level( "level" ) );
            game.press( Game.FIRE );
            assertTrue( game.until( () -> game.screen() == -1, 5000 ) );
            freestyleJumpWithFiveTricks( game );
            assertTrue( game.until( () -> game.screen() == 6, 10000 ) );
            game.press( Game.FIRE );
            assertEquals( 8, game.screen() );
            // The results screen is a new menu: its totals were read back from the record store.
            assertEquals( 200 * run, ((int[]) Game.get( game.scene(), "freestyleTotals" ))[0] );
            game.press( Game.FIRE );
        }
        // After the fifth run comes screen 35, the high-score check; pendingIndex 0 means the new
        // score takes first place.
        assertEquals( 35, game.screen() );
        assertEquals( 0, Game.get( game.scene(), "pendingIndex" ) );
        // The 1000 season total appears zero-padded to five digits, with "ab" above the "marina"
        // entry.
        assertEquals( "01000", text( game, 66 ) );
        assertEquals( "1. ab", text( game, 79 ) );
        assertEquals( "2. marina", text( game, 80 ) );
        game.press( Game.FIRE );
        assertEquals( 22, game.screen() );
        game.press( Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE );   // new season: yes
        assertEquals( 154, game.screen() );
        // A new season resets freestyleProgress to level 15 and clears the season-done flag.
        assertEquals( (byte) 15, Game.get( game.scene().getClass(), "freestyleProgress" ) );
        assertEquals( false, game.level( "freestyleSeasonDone" ) );
    }

    private static void freestyleJumpWithFiveTricks( Game game ) throws Exception
    {
        // Built only for its constructor, which waits until the run is running.
        new Drive( game );
        Object player = game.player();
        assertTrue( game.until( () -> Game.get( player, "busy" ).equals( true ), 10000 ) );
        // Pressed while busy, that is in the air, these five keys are the five tricks scored on
        // landing.
        game.press( Game.UP, Game.DOWN, Game.RIGHT, Game.LEFT, Game.FIRE );
        assertTrue( game.until( () -> Game.get( player, "busy" ).equals( false ), 10000 ) );
        Class<?> level = game.type( "app.GameLevel" );
        // Taking off 120000 ms, the freestyle limit without the clock item, ends the run early.
        Game.set( level, "elapsed", (Long) Game.get( level, "elapsed" ) - 120000 );
    }

    static String text( Game game, int index ) throws Exception
    {
        byte[] heap = (byte[]) Game.get( game.type( "game.GameCanvas" ), "heapBlock" );
        // The table at heap offset 4329 holds one two-byte string offset per index; for index 89
        // it is read at 4329 + 178 = 4507.
        int offset = game.heapShort( 4329 + 2 * index );
        StringBuilder text = new StringBuilder();
        // Bytes are copied one char each up to the terminating zero; a string with no zero would
        // run past the heap's end and throw.
        while ( heap[offset] != 0 )
        {
            text.append( (char) heap[offset++] );
        }
        return text.toString();
    }

    @Test
    public void highScoreTablesSwitchAndGoBack() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.DOWN, Game.DOWN, Game.FIRE );
        // The third main menu item opens the tables at screen 25; FIRE switches to 27 and back,
        // and SOFT_LEFT returns to the main menu, 135.
        assertEquals( 25, game.screen() );
        game.press( Game.FIRE );
        assertEquals( 27, game.screen() );
        game.press( Game.FIRE );
        assertEquals( 25, game.screen() );
        assertEquals( "00500", text( game, 66 ) );
        game.press( Game.SOFT_LEFT );
        assertEquals( 135, game.screen() );
    }

    @Test
    public void musicToggleIsSavedOnExit() throws Exception
    {
        Game game = Game.toMainMenu();
        // String 5 is the music item's label, which keeps its trailing space when it reads "Music
        // on ".
        assertEquals( "Music off", text( game, 5 ) );
        game.press( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
        assertEquals( true, game.level( "soundEnabled" ) );
        assertNotNull( game.level( "musicPlayer" ) );
        assertEquals( "Music on ", text( game, 5 ) );
        game.press( Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE );   // exit, yes
        assertTrue( game.until( () -> !game.loop.isAlive(), 5000 ) );

        // The emulator was started with in-memory record stores, which a restart keeps, so the
        // setting can only come back from what the exit saved.
        Game again = game.restart();
        assertEquals( true, again.level( "soundEnabled" ) );
        assertEquals( "Music on ", text( again, 5 ) );
    }

    @Test
    public void infoPagesScroll() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
        assertEquals( 138, game.screen() );
        // Page n is the (n - 10)th info item, reached with n - 11 DOWN presses before FIRE.
        for ( int page = 11; page <= 13; page++ )
        {
            for ( int down = 11; down < page; down++ )
            {
                game.press( Game.DOWN );
            }
            game.press( Game.FIRE );
            assertEquals( page, game.screen() );
            Object menu = game.scene();
            int limit = (Integer) Game.get( menu, "scrollLimit" );
            // Every page but 13 has text to scroll.
            assertTrue( page == 13 || limit > 0 );
            // down and up rather than press keep DOWN held for 200 ms of frames, which scrolls the
            // page to its limit and no further.
            game.down( Game.DOWN );
            game.run( 200 );
            assertEquals( limit, Game.get( menu, "scrollPos" ) );
            game.up( Game.DOWN );
            game.press( Game.SOFT_LEFT );
            assertEquals( 138, game.screen() );
        }
    }

    @Test
    public void exitAsksFirst() throws Exception
    {
        Game game = Game.toMainMenu();
        game.press( Game.SOFT_LEFT );
        // SOFT_LEFT on the main menu asks first on screen 16, and its yes ends the game loop
        // thread.
        assertEquals( 16, game.screen() );
        game.press( Game.DOWN, Game.FIRE );          // no
        assertEquals( 135, game.screen() );
        game.press( Game.SOFT_LEFT, Game.FIRE );     // yes
        assertTrue( game.until( () -> !game.loop.isAlive(), 5000 ) );
    }

    @Test
    public void runPausesAndResumes() throws Exception
    {
        Game game = Game.toMainMenu();
        // Single race, first racer, race rather than freestyle, first track: the same start
        // RunRulesTest calls track 0.
        game.press( Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE );
        new Drive( game );
        Object run = game.scene();
        Object sprite = Game.get( game.player(), "sprite" );
        // SOFT_RIGHT toggles between state 197, paused, and 194, running.
        game.press( Game.SOFT_RIGHT );
        assertEquals( 197, Game.get( run, "state" ) );
        Object x = Game.get( sprite, "x" );
        game.run( 100 );
        // While paused, 100 ms of frames leave the sprite's x where it was.
        assertEquals( x, Game.get( sprite, "x" ) );
        game.press( Game.SOFT_RIGHT );
        assertEquals( 194, Game.get( run, "state" ) );
        game.run( 50 );
        assertNotEquals( x, Game.get( sprite, "x" ) );

        // A system pause holds the run until the MIDlet is started again.
        Game.call( game.midlet, "pauseApp", new Class<?>[0] );
        game.frame();
        assertEquals( 197, Game.get( run, "state" ) );
        Game.call( game.midlet, "startApp", new Class<?>[0] );
        game.frame();
        assertEquals( 194, Game.get( run, "state" ) );

        // Hidden, then shown again: paused until the player resumes.
        Game.call( game.canvas, "hideNotify", new Class<?>[0] );
        Game.call( game.canvas, "showNotify", new Class<?>[0] );
        game.frame();
        assertEquals( 197, Game.get( run, "state" ) );
        game.press( Game.SOFT_RIGHT );
        assertEquals( 194, Game.get( run, "state" ) );
    }
}
