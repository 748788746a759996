/*
 * Checks the engine's low-level rules by calling them directly: key handling, fixed-point and
 * integer helpers, packed stream reads, font widths, bucketed sprite drawing and tile lookup.
 * Recorder and Screen log what the engine sends them as text, so each test compares that log with
 * an expected string. The scene and tile tests set Scene's static screen size and reset the clip
 * before building anything.
 */
package fensaro.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The engine's rules that every job rests on: keys, fixed point, packed data and text widths. */
public class EngineRulesTest
{
    /**
     * Logs each move and key-bit change in arrival order, so one string check covers a whole
     * sequence; the other callbacks do nothing.
     */
    static final class Recorder implements GameScreen
    {
        final List<String> events = new ArrayList<>();

        public void onKeyDown( int dx, int dy ) { events.add( "move " + dx + " " + dy ); }
        public void onKeyState( int bit, boolean down ) { events.add( "key " + bit + " " + down ); }
        public void update() {}
        public void start() {}
        public boolean isDone() { return true; }
        public void render( Graphics g ) {}
        public void pause() {}
        public void resume() {}
        public void setVisible( boolean visible ) {}
    }

    @Test
    public void keysMapToMovesAndKeyBits()
    {
        Recorder screen = new Recorder();
        KeyInput input = new KeyInput();
        input.setScreen( screen );
        input.queuePress( -3, 0 );
        input.queueRelease( -3, 0 );
        input.queuePress( Canvas.KEY_NUM8, 0 );
        input.queuePress( Canvas.KEY_NUM3, 0 );
        input.queuePress( Canvas.KEY_NUM1, 0 );
        input.queuePress( Canvas.KEY_NUM0, 0 );
        input.queuePress( Canvas.KEY_NUM5, 0 );
        input.queuePress( -6, 0 );
        input.queuePress( -7, 0 );
        input.queuePress( -5, Canvas.FIRE );
        input.queuePress( 99, 0 );
        input.flush();
        // Flush delivers the queue in order: direction keys arrive as moves, a release as move 0
        // 0, and the rest as single bits such as 1<<9 and 1<<16; one of the eleven inputs gives no
        // event.
        assertEquals( "[move -1 0, move 0 0, move 0 -1, move 0 1, move -1 0, move 1 0, key 512 true, key 2097152 true,"
            + " key 4194304 true, key 65536 true]", screen.events.toString() );

        // The queue holds 30 events until the next flush.
        screen.events.clear();
        for ( int i = 0; i < 40; i++ )
        {
            input.queuePress( Canvas.KEY_NUM5, 0 );
        }
        input.flush();
        assertEquals( 30, screen.events.size() );
    }

    @Test
    public void fixedPointAndIntegerHelpers()
    {
        // 163840 is 0x28000, which is 2.5 in the 16.16 fixed point the next lines use; 0x18000
        // times 0x20000 is 1.5 times 2.0.
        assertEquals( 163840, GameUtil.fixedFromParts( 1, 2, 5000 ) );
        assertEquals( 0x30000, GameUtil.fixedMul( 0x18000, 0x20000 ) );
        assertEquals( 0x18000, GameUtil.fixedDiv( GameUtil.toFixed( 3 ), GameUtil.toFixed( 2 ) ) );
        // -1.5 becomes -2, so the conversion rounds down, not toward zero.
        assertEquals( -2, GameUtil.fixedToInt( -0x18000 ) );
        // Unlike Java's / and %, these round down: -65/64 is -2, not -1, and -3 mod 5 is 2, not
        // -3.
        assertEquals( -1, GameUtil.floorDiv( -64, 64 ) );
        assertEquals( -2, GameUtil.floorDiv( -65, 64 ) );
        assertEquals( 3, GameUtil.floorDiv( 7, 2 ) );
        assertEquals( 2, GameUtil.floorMod( -3, 5 ) );
        // On a ring of 100 the step between 10 and 90 goes the short way, -20, not 80.
        assertEquals( -20, GameUtil.wrappedDelta( 10, 90, 100 ) );
        assertEquals( 5, GameUtil.approxDistance( -3, 4 ) );
        byte[] digits = new byte[4];
        // Three ASCII digits are written from index 1, and the count is returned.
        assertEquals( 3, GameUtil.writeDecimal( 307, digits, 1 ) );
        assertEquals( "307", new String( digits, 1, 3 ) );
    }

    @Test
    public void packedRunsStartOnByteBoundaries()
    {
        // 12-bit reads turn AB C1 23 into ABC and 123; 2-bit reads split C6 = 11 00 01 10 into 3,
        // 0, 1; the next read starts at 0x40 = 01..., giving 1, so C6's last two bits are skipped.
        InputStream in = new ByteArrayInputStream( new byte[] { (byte) 0xAB, (byte) 0xC1, 0x23, (byte) 0xC6, 0x40 } );
        short[] shorts = new short[2];
        GameUtil.readPackedShorts( in, shorts, 2, 12 );
        assertArrayEquals( new short[] { 0xABC, 0x123 }, shorts );
        byte[] bytes = new byte[3];
        GameUtil.readPackedBytes( in, bytes, 3, 2 );
        assertArrayEquals( new byte[] { 3, 0, 1 }, bytes );
        GameUtil.readPackedBytes( in, bytes, 1, 2 );
        assertEquals( 1, bytes[0] );

        InputStream names = new ByteArrayInputStream( "\1\2ab,cd".getBytes() );
        // The bytes 1 and 2 are read high first: 1*256 + 2 = 258. Tokens end at a comma or at the
        // stream's end, and null comes back after the last one.
        assertEquals( 258, GameUtil.readBits( names, 2 ) );
        assertEquals( "ab", GameUtil.readToken( names ) );
        assertEquals( "cd", GameUtil.readToken( names ) );
        assertNull( GameUtil.readToken( names ) );
    }

    @Test
    public void textWidthsComeFromTheFont() throws Exception
    {
        byte[] file = Files.readAllBytes( Paths.get( "src/main/resources/menu.bin" ) );
        // The heap given to setFont is the resource file without its first four bytes.
        byte[] heap = new byte[ file.length - 4 ];
        System.arraycopy( file, 4, heap, 0, heap.length );
        GameUtil.setFont( null, heap, 7410, 0 );
        GameUtil.setCurrentFont( 0 );
        assertEquals( 9, GameUtil.getFontHeight( 0 ) );
        // Text ends at a zero byte. "ab" measures 15 and "a b" 18, so the space adds 3. rawLength
        // counts the three bytes before the zero.
        assertEquals( 15, GameUtil.textWidth( "ab\0".getBytes(), 0 ) );
        assertEquals( 18, GameUtil.textWidth( "a b\0".getBytes(), 0 ) );
        assertEquals( 10, GameUtil.textWidth( "a.\0".getBytes(), 0 ) );
        assertEquals( 8, GameUtil.textWidth( "a#\0".getBytes(), 0 ) );
        assertEquals( 3, GameUtil.rawLength( "a b\0".getBytes(), 0 ) );
    }

    /** A screen-sized Graphics that notes where images go; its clip is the whole screen. */
    static final class Screen extends Graphics
    {
        final List<String> drawn = new ArrayList<>();
        int x, y;

        public void translate( int dx, int dy ) { x += dx; y += dy; }
        public int getTranslateX() { return x; }
        public int getTranslateY() { return y; }
        /**
         * After translate(dx, dy) the clip starts at (-dx, -dy), so it stays at the screen's
         * corner.
         */
        public int getClipX() { return -x; }
        public int getClipY() { return -y; }
        public void setClip( int x, int y, int width, int height ) {}
        public void drawImage( Image image, int x, int y, int anchor ) { drawn.add( x + "," + y ); }
    }

    /**
     * Makes a sprite that logs its name instead of drawing, placed at (x, y) with the given depth.
     */
    private static Sprite sprite( final String name, int x, int y, int width, int depth, final List<String> drawn )
    {
        Sprite sprite = new Sprite( width, 5 )
        {
            public void render( Graphics g ) { drawn.add( name ); }
        };
        sprite.setPosition( x, y );
        sprite.depth = depth;
        return sprite;
    }

    @Test
    public void sceneDrawsEveryVisibleSpriteOnce()
    {
        Scene.screenWidth = 100;
        Scene.screenHeight = 100;
        GameUtil.resetClip( null );
        List<String> drawn = new ArrayList<>();
        Scene scene = new Scene( 4 );
        scene.add( sprite( "a", 10, 10, 5, 7, drawn ) );
        scene.add( sprite( "b", 110, 10, 5, 7, drawn ) );      // same depth, next bucket
        scene.add( sprite( "c", 95, 50, 10, 3, drawn ) );      // in both buckets
        scene.add( sprite( "d", 1590, 1590, 5, 1, drawn ) );   // in the last bucket
        scene.buildBuckets( 100, 100 );
        scene.setCamera( 50, 0 );
        scene.paint( new Screen() );
        // At depth 3, c is drawn before a and b at depth 7. The order of a and b is not checked,
        // hence the sort. c spans two buckets yet is drawn once.
        assertEquals( "c", drawn.get( 0 ) );
        java.util.Collections.sort( drawn );
        assertEquals( "[a, b, c]", drawn.toString() );

        drawn.clear();
        // With the camera moved to the far corner, only d from the last bucket is drawn.
        scene.setCamera( 1550, 1550 );
        scene.paint( new Screen() );
        assertEquals( "[d]", drawn.toString() );
    }

    @Test
    public void tilesComeFromWholeTilesOfTheSheet()
    {
        Scene.screenWidth = 100;
        Scene.screenHeight = 100;
        GameUtil.resetClip( null );
        Image sheet = new Image()
        {
            public int getWidth() { return 100; }
            public int getHeight() { return 32; }
        };
        TileMap map = new TileMap( 1, 1, new Image[] { sheet }, 16, 16 );
        map.setTile( 0, 0, (byte) 8 );   // tile 7: the second of the second row, six to a row
        Screen screen = new Screen();
        map.render( screen );
        // The whole sheet is drawn shifted by the tile's place in it, 16 across and 16 down, so
        // that tile lands on the cell.
        assertEquals( "-16,-16", screen.drawn.get( 0 ) );   // the cell at (0, 0)
    }
}
