/*
 * One race on track 0 is started once and shared by every test in the class, which change its
 * units and GameLevel statics in place. Each test sets the fields it needs through reflection,
 * calls one game method directly and checks what it computed or changed. Drive is built in setup
 * only for its constructor, which waits until the run is running. Only the sound test puts back
 * what it changed.
 */
package fensaro.app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules runs rest on, in a race the emulator runs: directions, buoys, lanes and gates. */
public class RunRulesTest
{
    /**
     * Parameter type lists reused by the reflective calls.
     */
    private static final Class<?>[] NONE = new Class<?>[0];
    private static final Class<?>[] INTS = { int.class, int.class };

    static Game race;

    @BeforeClass
    public static void start() throws Exception
    {
        race = Game.toMainMenu();
        race.press( Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE );   // track 0
        new Drive( race );
        assertEquals( 194, Game.get( race.scene(), "state" ) );
    }

    @Test
    public void directionsAndBuoyRoutes() throws Exception
    {
        Class<?> level = race.type( "app.GameLevel" );
        // Each case is {dx, dy, direction}: 0 points along +x, 8 along -x, 12 along +y (down on
        // screen), a zero offset gives 4, and a shallow (20, -1) still gives 0.
        int[][] cases = { { 8, -2, 1 }, { 0, 0, 4 }, { 5, 0, 0 }, { -5, 0, 8 }, { 0, 5, 12 }, { 1, -1, 3 }, { -1, 1, 11 }, { 20, -1, 0 } };
        for ( int[] c : cases )
        {
            assertEquals( c[2], Game.call( level, "directionFor", INTS, c[0], c[1] ) );
        }

        // Each side of the course gets a buoy every 42 pixels and one on every corner; the corner
        // of the start line is marked apart.
        Object track = Game.get( race.scene(), "track" );
        short[][] outline = (short[][]) Game.call( track, "buildOutline", NONE );
        short[] route = (short[]) Game.call( track, "buildRoute", new Class<?>[] { short[].class, boolean.class }, outline[0], true );
        int expected = 0;
        int corners = 0;
        int starts = 0;
        // Edges run between the outline's x,y pairs from the fourth pair on; the first of them
        // wraps back to the last pair, closing the loop. Each edge adds one buoy per whole 42 of
        // its approxDistance, so a length of 100 adds 2.
        for ( int k = 6; k < outline[0].length; k += 2 )
        {
            int previous = k == 6 ? outline[0].length - 2 : k - 2;
            expected += (Integer) Game.call( race.type( "game.GameUtil" ), "approxDistance", INTS,
                outline[0][k] - outline[0][previous], outline[0][k + 1] - outline[0][previous + 1] ) / 42;
        }
        // The route holds three shorts per buoy; a first value of 71 is counted as a corner and
        // -126 as the start.
        for ( int k = 0; k < route.length; k += 3 )
        {
            corners += route[k] == 71 ? 1 : 0;
            starts += route[k] == -126 ? 1 : 0;
        }
        assertEquals( expected * 3, route.length );
        assertEquals( 1, starts );
        // The pairs from the fourth on number length / 2 - 3; one of them is the start corner,
        // counted apart, leaving length / 2 - 4 corners.
        assertEquals( outline[0].length / 2 - 4, corners );
    }

    @Test
    public void steeringLeadsTheHeadingAndSpeedKeepsToItsLimit() throws Exception
    {
        // The second unit is used so the player's own unit is left alone.
        Object lane = ((Object[]) race.level( "units" ))[1];
        Game.call( lane, "setCourse", new Class<?>[] { int.class }, 15 );
        for ( int i = 0; i < 6; i++ )
        {
            Game.call( lane, "moveToward", new Class<?>[] { int.class }, 5 );
        }
        // The turn leads the heading by five units at most, on a ring of sixteen: from 15, five
        // steps of five reach 6 while the heading has come round to 2.
        assertEquals( 6, Game.call( lane, "getFacing", NONE ) );
        assertEquals( 2, Game.call( lane, "getCourse", NONE ) );

        // With the lift state at 0, steering off and drag -20, forty updates are enough for the
        // speed to reach and hold its limit of 65 - 20 = 45.
        Game.set( lane, "state", 0 );
        Game.set( lane, "steering", false );
        Game.call( lane, "setDrag", new Class<?>[] { int.class }, -20 );
        for ( int i = 0; i < 40; i++ )
        {
            Game.call( lane, "update", NONE );
        }
        assertEquals( 65 - 20, Game.get( lane, "speed" ) );
        Game.set( lane, "state", 1 );
        Game.call( lane, "update", NONE );
        assertEquals( 65 - 20 + 2, Game.get( lane, "speed" ) );   // a running lift adds the bonus
    }

    /** Lands a lift sequence of the given state with these dice and returns the points it gave. */
    private static int land( int state, int[] dice, boolean tripled, boolean doubled, int repeats ) throws Exception
    {
        // The third unit's lift is set up by hand, then one processFrame must land it and put its
        // state back to 0.
        Object lane = ((Object[]) race.level( "units" ))[2];
        Object sprite = Game.get( lane, "sprite" );
        int x = (Integer) Game.get( sprite, "x" );
        // hitY lies 200 from the sprite's x, on the side that depends on the lift state.
        Game.set( lane, "hitY", state == 2 ? x - 200 : x + 200 );
        Game.set( lane, "state", state );
        Game.set( lane, "dice", dice.clone() );
        int kinds = 0;
        // The tricks done are the leading non-zero dice, at most six; their count is the score
        // type.
        while ( kinds < 6 && dice[kinds] != 0 )
        {
            kinds++;
        }
        Game.set( lane, "scoreType", kinds );
        Game.set( lane, "pendingKind", dice[0] );
        Game.set( lane, "doubled", doubled );
        // The history repeats the six dice repeats times; five repeats fill all 30 slots.
        int[] history = new int[30];
        for ( int k = 0; k < repeats * 6; k++ )
        {
            history[k] = dice[k % 6];
        }
        Game.set( lane, "history", history );
        Game.set( lane, "round", repeats == 0 ? 0 : 5 );
        Game.set( lane, "score", 0 );
        Game.set( race.type( "app.GameLevel" ), "tripleNextLanding", tripled );
        Game.call( lane, "processFrame", new Class<?>[] { race.type( "app.GameLevel" ), int.class }, Game.get( race.scene(), "track" ), 0 );
        assertEquals( 0, Game.get( lane, "state" ) );
        return (Integer) Game.get( lane, "score" );
    }

    @Test
    public void landingsScoreTheTricksDoneInTheAir() throws Exception
    {
        // Both lift states score alike: two tricks make 30, four make 100, five make 300, and the
        // triple flag multiplies each by three.
        for ( int state = 1; state <= 2; state++ )
        {
            assertEquals( 30, land( state, new int[] { 2, 1, 0, 0, 0, 0 }, false, false, 0 ) );
            assertEquals( 90, land( state, new int[] { 2, 1, 0, 0, 0, 0 }, true, false, 0 ) );
            assertEquals( 100, land( state, new int[] { 2, 1, 3, 4, 0, 0 }, false, false, 0 ) );
            assertEquals( 300, land( state, new int[] { 2, 1, 3, 4, 0, 0 }, true, false, 0 ) );
            assertEquals( 900, land( state, new int[] { 4, 3, 2, 1, 5, 0 }, true, false, 0 ) );
            // The same roll five times over is worth nothing, unless the wave item is on.
            assertEquals( 0, land( state, new int[] { 2, 1, 3, 4, 0, 0 }, false, false, 5 ) );
            assertEquals( 100, land( state, new int[] { 2, 1, 3, 4, 0, 0 }, false, true, 5 ) );
            // Five repeats cancel the 100, the doubled flag keeps it in full, and three repeats
            // leave 25, a quarter of it.
            assertEquals( 25, land( state, new int[] { 2, 1, 3, 4, 0, 0 }, false, false, 3 ) );
        }
    }

    @Test
    public void gatesScoreOnOneHalfAndBoostOnTheOther() throws Exception
    {
        Object run = race.scene();
        Object player = race.player();
        Object sprite = Game.get( player, "sprite" );
        short[] points = (short[]) race.level( "points" );
        boolean[] visited = (boolean[]) race.level( "visited" );
        // The fifth x,y pair of points is gate 4, whose visited flag is checked.
        int gateX = points[8];
        int gateY = points[9];
        // An offset of 8 puts the sprite on the half that gives 4 boost ticks and no points, -12
        // on the half that gives 10 points and no boost.
        int[] offsets = { 8, -12 };
        for ( int half = 0; half < 2; half++ )
        {
            // Visits, last hit, course, steps, points and boost are reset so each half is scored
            // from the same start within a single frame.
            java.util.Arrays.fill( visited, false );
            Game.set( run, "lastHitIndex", 0 );
            Game.call( player, "setCourse", new Class<?>[] { int.class }, 0 );
            Game.set( player, "steps", 7 );
            Game.set( player, "racePoints", 0 );
            Game.set( player, "boostTicks", 0 );
            Game.call( sprite, "setPosition", INTS, gateX - 4 - 16, gateY + offsets[half] - 20 );
            race.frame();
            assertTrue( visited[4] );
            assertEquals( half == 0 ? 0 : 10, Game.get( player, "racePoints" ) );
            assertEquals( half == 0 ? 4 : 0, Game.get( player, "boostTicks" ) );
        }
    }

    @Test
    public void placesGoByLapsThenGatesThenDistance() throws Exception
    {
        Object[] units = (Object[]) race.level( "units" );
        // Each pair is {hits, moves}: laps first, then gates. The third unit leads on 2 laps, the
        // second beats the first on moves, so phase, a 0-based place, comes out 2, 1, 0.
        int[][] laps = { { 1, 3 }, { 1, 5 }, { 2, 0 } };
        for ( int k = 0; k < 3; k++ )
        {
            Game.set( units[k], "hits", laps[k][0] );
            Game.set( units[k], "moves", laps[k][1] );
        }
        Game.call( race.scene(), "rankCars", new Class<?>[] { boolean.class }, true );
        assertEquals( 2, Game.get( units[0], "phase" ) );
        assertEquals( 1, Game.get( units[1], "phase" ) );
        assertEquals( 0, Game.get( units[2], "phase" ) );
    }

    @Test
    public void theRadarArrowPointsToTheEdgeTowardTheGate() throws Exception
    {
        Object run = race.scene();
        Object radar = Game.get( run, "radar" );
        Class<?> scene = race.type( "game.Scene" );
        // With the camera at (100, 300) and no scroll, the arrow's x is the target's 188 less 100,
        // that is 88.
        Game.set( scene, "cameraX", 100 );
        Game.set( scene, "cameraY", 300 );
        Game.set( run, "scrollX", 0 );
        Game.set( run, "scrollY", 0 );
        Class<?>[] four = { int.class, int.class, int.class, int.class };
        // A target below the view gives frame 3 at the bottom, y 200; one above gives frame 1 at y
        // 0.
        Game.call( run, "placeRadarArrow", four, 188, 410, 188, 900 );     // straight below
        assertEquals( 3, Game.call( radar, "getCurrentFrame", NONE ) );
        assertEquals( 88, Game.get( radar, "x" ) );
        assertEquals( 200, Game.get( radar, "y" ) );
        Game.call( run, "placeRadarArrow", four, 188, 410, 188, 100 );     // straight above
        assertEquals( 1, Game.call( radar, "getCurrentFrame", NONE ) );
        assertEquals( 0, Game.get( radar, "y" ) );
    }

    @Test
    public void theEndOfARunStopsOnlyTheEffectThatExists() throws Exception
    {
        Class<?> level = race.type( "app.GameLevel" );
        Object sfx = Game.get( level, "sfxPlayer" );
        Object sound = Game.get( level, "soundEnabled" );
        // Without an effect player, the stinger alone exists; stopEffect(false) keeps it and
        // stopEffect(true) clears it. The two statics are put back for the other tests.
        Game.set( level, "sfxPlayer", null );
        Game.set( level, "soundEnabled", true );
        Class<?>[] effect = { String.class, boolean.class };
        Game.call( level, "playEffect", effect, "/Wc.bin", true );
        Game.call( level, "stopEffect", new Class<?>[] { boolean.class }, false );
        assertNotNull( Game.get( level, "stingerPlayer" ) );
        Game.call( level, "stopEffect", new Class<?>[] { boolean.class }, true );
        assertNull( Game.get( level, "stingerPlayer" ) );
        Game.set( level, "sfxPlayer", sfx );
        Game.set( level, "soundEnabled", sound );
    }
}
