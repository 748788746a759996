package fensaro.app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on, in a game the emulator runs: layout, places and the score table. */
public class MenuRulesTest
{
    static Game menu;

    @BeforeClass
    public static void start() throws Exception
    {
        menu = Game.toMainMenu();
    }

    /** Field 0-3 (x, y, width, height) of an item's rect; the rect table starts at 0. */
    private static int rect( Game game, int item, int field ) throws Exception
    {
        return game.heapShort( 8 * item + 2 * field );
    }

    @Test
    public void menuRowsShareTheHeightBelowTheTitle() throws Exception
    {
        // 220 less the 9-pixel margin and the 19-pixel title leaves 192 for six rows of 9: the
        // 138 to spare make nine units of 15, two above the first row and one between rows.
        for ( int row = 0; row < 6; row++ )
        {
            assertEquals( 50 + 24 * row, rect( menu, 2 + 2 * row, 1 ) );
            assertEquals( (176 - rect( menu, 2 + 2 * row, 2 )) / 2, rect( menu, 2 + 2 * row, 0 ) );
        }
        menu.press( Game.DOWN, Game.DOWN, Game.FIRE );
        assertEquals( 25, menu.screen() );
        for ( int row = 0; row < 5; row++ )
        {
            assertEquals( 63 + 27 * row, rect( menu, 5 + 2 * row, 1 ) );   // beside the scores
        }
        menu.press( Game.SOFT_LEFT );
    }

    @Test
    public void placesAndTheScoreTable() throws Exception
    {
        Object screen = menu.scene();
        Class<?>[] rankArgs = { int.class, int[].class };
        int[] scores = { 5, 10, 10 };
        assertEquals( 3, Game.call( screen, "rankOf", rankArgs, 0, scores ) );
        assertEquals( 1, Game.call( screen, "rankOf", rankArgs, 1, scores ) );
        assertEquals( 2, Game.call( screen, "rankOf", rankArgs, 2, scores ) );

        byte[] heap = (byte[]) Game.get( menu.type( "game.GameCanvas" ), "heapBlock" );
        int name = menu.heapShort( 4329 + 2 * 89 );
        heap[name] = 'z';
        heap[name + 1] = 0;
        Game.call( screen, "insertScore", new Class<?>[] { boolean.class, int.class, int.class, int.class }, false, 5, 2, name );
        assertEquals( "1. marina", JobsTest.text( menu, 84 ) );
        assertEquals( "3. z", JobsTest.text( menu, 86 ) );
        assertEquals( "4. bay", JobsTest.text( menu, 87 ) );
        assertEquals( "5. reef", JobsTest.text( menu, 88 ) );
    }

}
