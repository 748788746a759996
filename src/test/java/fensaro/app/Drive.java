/*
 * Steers the player's unit toward a point by holding the left or right key through Game, one frame
 * per step, as a person would. The constructor runs frames until a run is on screen with scene
 * state 194, the state runPausesAndResumes sees while a run is not paused. race aims each step at
 * the points pair at the player's cursor until the menus come back. to aims at one fixed point
 * until a condition holds or time runs out. At most one key is down at a time, tracked in held,
 * and both loops release it before returning.
 */
package fensaro.app;

import java.util.function.BooleanSupplier;

/** Steers the player as a person would, with the left and right keys. */
final class Drive
{
    private final Game game;
    private final Object player;
    private final Class<?> level;
    private int held;

    Drive( Game game ) throws Exception
    {
        this.game = game;
        this.player = game.player();
        this.level = game.type( "app.GameLevel" );
        game.until( () -> game.screen() == -1 && Game.get( game.scene(), "state" ).equals( 194 ), 10000 );
    }

    /** Drives a race until it is over, each tick toward the next gate. */
    void race()
    {
        while ( game.screen() == -1 )
        {
            short[] points = (short[]) Game.get( level, "points" );
            int cursor = (Integer) Game.call( player, "getCursor", new Class<?>[0] );
            // The points table holds x,y pairs, so the cursor indexes the x and the next entry is
            // its y.
            step( points[cursor], points[cursor + 1] );
        }
        release();
    }

    /** Heads for (x, y) until done, or for at most the given time. */
    boolean to( int x, int y, BooleanSupplier done, long millis )
    {
        long end = System.currentTimeMillis() + millis;
        while ( !done.getAsBoolean() && System.currentTimeMillis() < end )
        {
            step( x, y );
        }
        release();
        // The condition is read again after release, because releasing a key runs one more frame.
        return done.getAsBoolean();
    }

    private void step( int x, int y )
    {
        Object sprite = Game.get( player, "sprite" );
        int want = (Integer) Game.call( level, "directionFor", new Class<?>[] { int.class, int.class },
            x - (Integer) Game.call( sprite, "centerX", new Class<?>[0] ),
            y - (Integer) Game.call( sprite, "centerY", new Class<?>[0] ) );
        int heading = (Integer) Game.call( player, "getFacing", new Class<?>[0] );
        // Signed shortest turn on the ring of sixteen directions; adding 24 keeps the operand
        // non-negative for values 0 to 15. Example: want 2, heading 15 gives (11 % 16) - 8 = 3, so
        // LEFT; want 14, heading 1 gives 5 - 8 = -3, so RIGHT; equal values give 0 and no key.
        int turn = Integer.signum( ((want - heading + 24) % 16) - 8 );
        hold( turn > 0 ? Game.LEFT : turn < 0 ? Game.RIGHT : 0 );
        game.frame();
    }

    private void hold( int key )
    {
        // A key that stays wanted stays down across frames; a change lifts the old key first so
        // left and right are never down together.
        if ( key != held )
        {
            release();
            if ( key != 0 )
            {
                game.down( key );
            }
            held = key;
        }
    }

    private void release()
    {
        if ( held != 0 )
        {
            game.up( held );
            held = 0;
        }
    }
}
