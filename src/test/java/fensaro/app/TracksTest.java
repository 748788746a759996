/*
 * Walks tracks 0 to 19 by reflection into the game's classes. For each track, one level object
 * reused across all tracks and one fresh object load it, and their hitboxes must match. Tracks
 * below 15 must leave at least 14 points on the class itself. Later tracks must give at least
 * three markers and three items.
 */
package fensaro.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Every track a menu can offer loads, with its buoys, or its ramps and items, also after another. */
public class TracksTest
{
    @Test
    public void everyTrackLoads() throws Exception
    {
        Game game = Game.toMainMenu();
        Class<?> level = game.type( "app.GameLevel" );
        Object run = game.type( "app.PlayScene" ).getConstructor().newInstance();
        Object reloaded = level.getConstructor().newInstance();
        for ( int t = 0; t < 20; t++ )
        {
            Game.set( level, "level", t );
            Game.call( run, "loadImages", new Class<?>[0] );
            // This object loads every track in turn, so state left over from the previous track
            // would show up as a hitbox difference from the fresh object.
            Game.call( reloaded, "loadLevel", new Class<?>[] { int.class, int.class }, t, 0 );
            Object track = level.getConstructor().newInstance();
            Game.call( track, "loadLevel", new Class<?>[] { int.class, int.class }, t, 0 );
            assertArrayEquals( "track " + t, (short[]) Game.get( track, "hitboxes" ), (short[]) Game.get( reloaded, "hitboxes" ) );
            short[] points = (short[]) Game.get( level, "points" );
            if ( t < 15 )
            {
                assertTrue( "track " + t, points.length >= 14 );
            }
            else
            {
                assertTrue( "track " + t, ((short[]) Game.get( track, "markers" )).length >= 3 );
                assertTrue( "track " + t, ((Object[]) Game.get( track, "items" )).length >= 3 );
            }
        }
    }
}
