package fensaro.app;

/** Steers the player through the gates as a person would, with the left and right keys. */
final class Drive
{
    /** Drives until the run is over: each tick, turn toward the next gate. */
    static void race( Game game ) throws Exception
    {
        Object player = game.player();
        Class<?> level = game.type( "app.GameLevel" );
        int held = 0;
        game.until( () -> Game.get( game.scene(), "state" ).equals( 194 ), 10000 );
        while ( game.screen() == -1 )
        {
            short[] points = (short[]) Game.get( level, "points" );
            Object sprite = Game.get( player, "sprite" );
            int cursor = (Integer) Game.call( player, "getCursor", new Class<?>[0] );
            int x = (Integer) Game.call( sprite, "centerX", new Class<?>[0] );
            int y = (Integer) Game.call( sprite, "centerY", new Class<?>[0] );
            int want = (Integer) Game.call( level, "directionFor", new Class<?>[] { int.class, int.class },
                points[cursor] - x, points[cursor + 1] - y );
            int heading = (Integer) Game.call( player, "getPosUnits", new Class<?>[0] );
            int turn = Integer.signum( ((want - heading + 24) % 16) - 8 );
            int key = turn > 0 ? Game.LEFT : turn < 0 ? Game.RIGHT : 0;
            if ( key != held )
            {
                if ( held != 0 )
                {
                    game.up( held );
                }
                if ( key != 0 )
                {
                    game.down( key );
                }
                held = key;
            }
            game.frame();
        }
    }
}
