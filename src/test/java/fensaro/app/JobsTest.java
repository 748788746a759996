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
        assertTrue( game.until( () -> game.screen() == -1, 5000 ) );
        assertEquals( 1, game.level( "level" ) );
        Object player = game.player();
        assertEquals( 1, Game.get( player, "variant" ) );
        Drive.race( game );
        assertTrue( game.until( () -> game.screen() == 6, 20000 ) );
        assertEquals( 2, Game.get( player, "hits" ) );
        assertTrue( (Integer) Game.get( player, "bonus2" ) > 0 );
    }
}
