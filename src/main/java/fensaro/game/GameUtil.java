/*
 * Collects static helpers for the game: the registered MIDlet and canvas, integer geometry, 16.16
 * fixed-point arithmetic, a cached clip rectangle, bitmap font measuring and drawing, stream
 * decoding and byte-buffer packing. Every Graphics clip this class sets goes through setClipRect,
 * which also records it in static fields, so getClip and intersectClip read that record rather
 * than the Graphics. Fonts are registered into numbered slots with setFont and chosen with
 * setCurrentFont. charWidth, textWidth and drawText decode the chosen slot's record in fontData
 * and walk zero-terminated byte strings. drawText borrows savedClip, the same scratch array
 * saveClip uses.
 */
package fensaro.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** game utility functions */
public class GameUtil
{
    public static GameCanvas canvas;
    private static MIDlet midlet;
    public static Random random = new Random( System.currentTimeMillis() );
    
    public static void setMidlet( MIDlet mid )
    {
        // Only the first MIDlet passed in is kept; later calls are ignored.
        if ( midlet == null )
        {
            midlet = mid;
        }
    }
    
    public static MIDlet getMidlet()
    {
        return midlet;
    }
    
    public static int approxDistance( int x, int y )
    {
        // Approximates the length of (x, y) as about 0.961 times the larger absolute component
        // plus 0.398 times the smaller, with shifts only.
        x = x < 0 ? -x : x;
        y = y < 0 ? -y : y;
        
        if ( x < y )
        {
            int temp = x;
            x = y;
            y = temp;
        }
        
        // The shifts sum to 246*x + 102*y, then divide by 256. Example: (3, 4) swaps to x=4, y=3,
        // giving (984 + 306) >> 8 = 5.
        return (((x << 8) + (x << 3) - (x << 4) - (x << 1)) + ((y << 7) - (y << 5) + (y << 3) - (y << 1))) >> 8;
    }
    
    public static int sign( int delta )
    {
        return ( delta > 0 ) ? 1 : ( delta < 0 ) ? -1 : 0;
    }

    public static int floorDiv( int value, int multiple )
    {
        // Java division truncates toward zero, so a negative quotient with a remainder is stepped
        // down once. Example: floorDiv(-7, 2) gives -3, the product -14 is negative and -7 % 2 is
        // -1, so the result is -4.
        int quotient = value / multiple;
        if ( (value * multiple) < 0 && value % multiple != 0 )
        {
            --quotient;
        }
        return quotient;
    }

    public static int floorMod( int value, int multiple )
    {
        // For a positive multiple the result is in 0..multiple-1. Example: -7 % 3 is -1, plus 3
        // gives 2.
        int mod = value % multiple;
        if ( mod < 0 )
        {
            mod += multiple;
        }
        return mod;
    }
    
    public static int wrappedDelta( int origin, int destination, int range )
    {
        int delta = destination - origin;
        // Picks the shorter way round a cycle of length range. Example: origin 1, destination 9,
        // range 10: delta 8 exceeds 5, so the result is 8 - 10 = -2.
        return Math.abs( delta ) > range / 2 ? (delta + (-sign( delta ) * range)) : delta;
    }
    
// =============================================================================
// # Fixed-point math
// =============================================================================

    public static final int fixedFromParts( int scale, int whole, int fraction )
    {
        // Values are 16.16 fixed point, with 1.0 being 65536, and fraction counts ten-thousandths.
        // Example: fixedFromParts(1, 3, 2500) is 3 << 16 plus fixedDiv(2500, 10000) = 16384, so
        // 212992, which is 3.25.
        return toFixed( scale*whole ) + fixedDiv( scale*fraction, 10000 );
    }

    public static final int toFixed( final int f )
    {
        return f << 16;
    }

    public static final int fixedToInt( final int f )
    {
        // The arithmetic shift rounds toward negative infinity, so -1.5 (-98304) becomes -2.
        return f >> 16;
    }

    public static final int fixedMul( final int a, final int b )
    {
        // The long product keeps the 32 extra fraction bits before shifting back. Example: 2.0 *
        // 1.5 is 131072 * 98304 >> 16 = 196608, which is 3.0.
        return (int)(((long)a * b) >> 16);
    }

    public static final int fixedDiv( final int a, final int b )
    {
        // Shifting the dividend up 32 and the quotient down 16 leaves a 16.16 result whether both
        // inputs are fixed point or both plain integers; b of 0 throws ArithmeticException.
        return (int)((((long)a << 32) / b) >> 16);
    }

// =============================================================================
// # Clipping
// =============================================================================

    private static int[] savedClip = new int[4];
    /**
     * Record of the last clip set through setClipRect, in translated coordinates; the getters
     * below return these instead of asking the Graphics.
     */
    private static int clipX, clipY, clipWidth, clipHeight;

    /**
     * clip must hold at least six ints: translation x and y, then clip x, y, width and height.
     */
    public static void saveClip( Graphics graphics, int[] clip )
    {
        clip[0] = graphics.getTranslateX();
        clip[1] = graphics.getTranslateY();
        getClip( graphics, savedClip );
        clip[2] = savedClip[0];
        clip[3] = savedClip[1];
        clip[4] = savedClip[2];
        clip[5] = savedClip[3];
    }

    public static void restoreClip( Graphics graphics, int[] clip )
    {
        // Translates by the difference so the Graphics ends at the saved translation, then
        // reapplies the saved clip, which setClipRect trims to the screen again.
        graphics.translate( clip[0] - graphics.getTranslateX(), clip[1] - graphics.getTranslateY() );
        setClipRect( graphics, clip[2], clip[3], clip[4], clip[5] );
    }

    /**
     * Relies on Scene.screenWidth and Scene.screenHeight already holding the canvas width and
     * height, which GameCanvas.initialize sets before calling this.
     */
    public static void resetClip( Canvas canvas )
    {
        clipX = 0;
        clipY = 0;
        clipWidth = Scene.screenWidth;
        clipHeight = Scene.screenHeight;
    }

    public static void getClip( Graphics graphics, int[] clip )
    {
        clip[0] = clipX;
        clip[1] = clipY;
        clip[2] = clipWidth;
        clip[3] = clipHeight;
    }

    public static int getClipWidth( Graphics graphics )
    {
        return clipWidth;
    }

    public static int getClipHeight( Graphics graphics )
    {
        return clipHeight;
    }

    public static void applyClip( Graphics graphics, int[] clip )
    {
        setClipRect( graphics, clip[0], clip[1], clip[2], clip[3] );
    }

    public static void setClipRect( Graphics graphics, int x, int y, int width, int height )
    {
        // The visible screen in translated coordinates starts at the negated translation.
        int screenX = -graphics.getTranslateX();
        int screenY = -graphics.getTranslateY();
        int screenRight = screenX + Scene.screenWidth;
        int screenBottom = screenY + Scene.screenHeight;
        int clipRight = x + width;
        int clipBottom = y + height;

        // Intersects the requested rectangle with the screen. Example: no translation, a 176x208
        // screen and (-10, 5, 30, 300) become (0, 5, 20, 203).
        x = Math.max( x, screenX );
        y = Math.max( y, screenY );
        width = Math.min( clipRight, screenRight ) - x;
        height = Math.min( clipBottom, screenBottom ) - y;

        // An empty intersection collapses to a zero-size clip at the screen origin, so the
        // recorded clip never holds a negative width or height.
        if ( width <= 0 || height <= 0 )
        {
            x = screenX;
            y = screenY;
            width = 0;
            height = 0;
        }

        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    public static void intersectClip( Graphics graphics, int x, int y, int width, int height )
    {
        // Intersects with the recorded clip; setClipRect then also trims the result to the screen.
        int left = Math.max( x, clipX );
        int top = Math.max( y, clipY );
        setClipRect( graphics, left, top, Math.min( x + width, clipX + clipWidth ) - left, Math.min( y + height, clipY + clipHeight ) - top );
    }

// =============================================================================
// # Font rendering
// =============================================================================

    private static int currentFont = -1, fontSlots = 4, letterSpacing = 1;
    /**
     * Slot arrays sized by fontSlots, so setFont and setCurrentFont take indices 0..3.
     */
    private static Image[] fontImages = new Image[ fontSlots ];
    private static byte[] fontData;
    private static int[] fontOffsets = new int[ fontSlots ];

    /**
     * fontData is shared by all slots, so every font must live in the most recently passed array.
     * offset is where the font's record starts in that array.
     */
    public static void setFont( Image image, byte[] data, int offset, int index )
    {
        // Dropping the old image and calling System.gc before storing the new one lets the
        // previous glyph image go first.
        if ( fontImages[ index ] != null )
        {
            fontImages[ index ] = null;
            System.gc();
        }
        fontImages[ index ] = image;
        fontData = data;
        fontOffsets[ index ] = offset;
    }

    public static int getCurrentFont()
    {
        return currentFont;
    }

    public static void setCurrentFont( int index )
    {
        // Must name a slot filled by setFont before any measuring or drawing, since currentFont
        // starts at -1.
        currentFont = index;
    }

    public static int getFontHeight( int index )
    {
        // Byte 0 of a font record is the glyph height.
        return fontData[ fontOffsets[index] + 0 ];
    }

    public static void setLetterSpacing( int spacing )
    {
        letterSpacing = spacing;
    }

    public static int rawLength( byte[] text, int index )
    {
        // Counts bytes from index up to the first 0; without that terminator the loop throws
        // ArrayIndexOutOfBoundsException.
        byte ch = text[ index ];
        int length = 0;

        while ( ch != 0 )
        {
        	length++;
            index++;
            ch = text[ index ];
        }
        return length;
    }

    public static int textWidth( byte[] text, int index )
    {
        boolean prevIsSpace = false;
        byte ch = text[ index ];
        int width = 0;

        while ( ch != 0 )
        {
            // A space counts as charWidth 4, and subtracting twice the spacing nets 4 -
            // letterSpacing. With spacing 1 that is the 3-pixel step drawText takes after a glyph.
            width += charWidth( ch ) + letterSpacing;
            prevIsSpace = ch == 0x20;
            if ( prevIsSpace )
            {
                width -= letterSpacing * 2;
            }
            index++;
            ch = text[ index ];
        }

        // The spacing after the last glyph is not part of the width. Example: glyph widths 5 and 6
        // with spacing 1 give 6 + 7 - 1 = 12.
        return width - (!prevIsSpace && width > 0 ? letterSpacing : 0);
    }

    /**
     * A font record holds: byte 0 the height, 1 the padding, 2 style bits (1 lower case, 2 upper
     * case, 4 digits, 8 extra glyphs) and 3 the number of group sizes that follow. After those
     * sizes come two bytes (image offset, width) per enabled standard glyph in lower, upper, digit
     * order, then three-byte extra entries (character, offset, width) ended by -1.
     */
    private static int charWidth( byte ch )
    {
        int fontOffset = fontOffsets[ currentFont ];
        byte fontStyle = fontData[ fontOffset + 2 ];
        int fontOffset2 = fontOffset + 4 + fontData[ fontOffset + 3 ];
        byte charWidth = 0;

        if ( ch != 0 )
        {
            boolean lowerCase = (fontStyle & 1) != 0;
            boolean upperCase = (fontStyle & 2) != 0;
            boolean numbers = (fontStyle & 4) != 0;
            boolean accents = (fontStyle & 8) != 0;
            int total = 0;
            if ( lowerCase )
            {
                total += 26;
            }
            if ( upperCase )
            {
                total += 26;
            }
            if ( numbers )
            {
                total += 10;
            }

            // Extra entries start after the 2*total bytes of standard entries, so findGlyph gets
            // that start relative to the record.
            int accCharPos = findGlyph( ch, fontOffset2 - fontOffset + total * 2 );
            // chNorm is the distance from ASCII 'a': 0..25 are 'a'..'z', -32..-7 are 'A'..'Z',
            // -49..-40 are '0'..'9' and -65 is a space.
            int chNorm = ch - 97;
            boolean isLowerCase = lowerCase && chNorm >= 0 && chNorm < 26;
            boolean isUpperCase = upperCase && chNorm >= -32 && chNorm < -6;
            boolean isDigit = numbers && chNorm >= -49 && chNorm <= -40;
            boolean isExtra = accents && accCharPos != -1;

            if ( isLowerCase || isUpperCase || isDigit || isExtra )
            {
                // A width is the second byte of its two-byte entry, hence 1 + 2*ordinal, with
                // upper case and digits counted after any earlier enabled groups.
                int charIndex;
                if ( isLowerCase )
                {
                    charIndex = 1 + 2 * chNorm;
                }
                else
                {
                    if ( isUpperCase )
                    {
                        charIndex = 1 + 2 * ((lowerCase ? 26 : 0) + chNorm + 32);
                    }
                    else
                    {
                        if ( isDigit )
                        {
                            charIndex = 1 + 2 * ((lowerCase ? 26 : 0) + (upperCase ? 26 : 0) + chNorm + 49);
                        }
                        else
                        {
                            // An extra entry's width is its third byte: the table start 2*total,
                            // plus the entry's position, plus 2.
                            charIndex = 2 + total * 2 + accCharPos;
                        }
                    }
                }

                charWidth = fontData[ fontOffset2 + charIndex ];
            }
            else
            {
                // A space without its own glyph is 4 pixels wide; any other unsupported byte is 0.
                if ( chNorm == -65 )
                {
                    charWidth = 4;
                }
            }
        }

        return charWidth;
    }

    /** returns the position of the glyph entry relative to index, or -1 if absent */
    private static int findGlyph( int ch, int index )
    {
        int fontOffset = fontOffsets[ currentFont ];
        int fontOffset2 = fontOffset + index;
        byte ch2 = fontData[ fontOffset2 ];

        // Scans three-byte entries up to the -1 marker. The returned position is a multiple of 3,
        // so callers add 1 or 2 to reach the offset and width bytes.
        while ( ch2 != -1 )
        {
            if ( ch == ch2 )
            {
                return fontOffset2 - fontOffset - index;
            }
            ch2 = fontData[ (fontOffset2 += 3) ];
        }

        return -1;
    }

    public static void drawText( Graphics graphics, byte[] text, int index, int x, int y, int row, int dividend )
    {
        // The clip in force on entry is kept in savedClip. Each glyph reapplies it before
        // narrowing to its own cell, and it is restored after the last glyph.
        getClip( graphics, savedClip );
        int fontOffset = fontOffsets[ currentFont ];
        Image fontImage = fontImages[ currentFont ];
        byte charHeight = fontData[ fontOffset + 0 ];
        byte charPadding = fontData[ fontOffset + 1 ];
        byte fontStyle = fontData[ fontOffset + 2 ];
        byte colSizesLength = fontData[ fontOffset + 3 ];
        int fontOffset2 = fontOffset + 4 + colSizesLength;
        boolean afterGlyph = false;
        boolean lowerCase = (fontStyle & 1) != 0;
        boolean upperCase = (fontStyle & 2) != 0;
        boolean numbers = (fontStyle & 4) != 0;
        boolean accents = (fontStyle & 8) != 0;
        int total = 0;

        if ( lowerCase )
        {
            total += 26;
        }
        if ( upperCase )
        {
            total += 26;
        }
        if ( numbers )
        {
            total += 10;
        }

        // text must end with a 0 byte; spaces and glyphs advance x, and other bytes are skipped.
        byte ch = text[ index ];
        while ( ch != 0 )
        {
            int accCharPos = findGlyph( ch, fontOffset2 - fontOffset + total * 2 );
            int chNorm = ch - 97;
            boolean isLowerCase = lowerCase && chNorm >= 0 && chNorm < 26;
            boolean isUpperCase = upperCase && chNorm >= -32 && chNorm < -6;
            boolean isDigit = numbers && chNorm >= -49 && chNorm <= -40;
            boolean isExtra = accents && accCharPos != -1;

            if ( isLowerCase || isUpperCase || isDigit || isExtra )
            {
                afterGlyph = true;
                int col = 0;
                int i;
                int charIndex;
                int vOff;
                if ( isLowerCase )
                {
                    i = chNorm;
                    charIndex = 2 * i;
                }
                else
                {
                    if ( isUpperCase )
                    {
                        i = (lowerCase ? 26 : 0) + chNorm + 32;
                        charIndex = 2 * i;
                    }
                    else
                    {
                        if ( isDigit )
                        {
                            i = (lowerCase ? 26 : 0) + (upperCase ? 26 : 0) + chNorm + 49;
                            charIndex = 2 * i;
                        }
                        else
                        {
                            // An extra glyph's ordinal follows the standard glyphs, one per
                            // three-byte entry; charIndex points at its offset byte, one past its
                            // character byte.
                            i = total + accCharPos / 3;
                            charIndex = 1 + 2 * total + accCharPos;
                        }
                    }
                }

                // Subtracting each group size from byte 4 on finds the group col and the ordinal
                // within it. Example: sizes 20 and 20 with ordinal 27 give col 1.
                for ( int j = 0; j < colSizesLength; j++ )
                {
                    int charCount = fontData[ fontOffset + 4 + j ];
                    if ( i < charCount )
                    {
                        break;
                    }
                    col++;
                    i -= charCount;
                }

                // The offset byte is masked to 0..255. The image is drawn shifted left by it and
                // up by vOff, where each cell is charHeight plus padding above and below, row
                // steps down two cells and col one.
                int hOff = 0xFF & fontData[ fontOffset2 + charIndex ];
                vOff = (2 * row + col) * (charHeight + 2 * charPadding);
                charIndex++;

                byte charWidth = fontData[ fontOffset2 + charIndex ];
                applyClip( graphics, savedClip );
                // Clipping to the glyph's cell hides the rest of the font image.
                intersectClip( graphics, x, y - charPadding, charWidth, charHeight + 2 * charPadding );
                graphics.drawImage( fontImage, x - hOff, y - charPadding - vOff, Graphics.TOP | Graphics.LEFT );
                x += charWidth + letterSpacing;
            }
            else
            {
                if ( chNorm == -65 )
                {
                	// After a glyph, which already added letterSpacing, a space advances 3;
                	// otherwise it advances 4.
                	x += afterGlyph ? 3 : 4;
                    afterGlyph = false;
                }
            }
            ch = text[ ++index ];
        }

        applyClip( graphics, savedClip );
    }

// =============================================================================
// # Data reading
// =============================================================================

    public static int readBits( InputStream input, int bytes )
    {
        try
        {
            int bits = 0;
            
            for ( int i = 0; i < bytes; ++i )
            {
                // Combines bytes big-endian, first byte highest, so 0x01 then 0x02 give 258; any
                // exception returns 0.
                bits = bits * 256 + input.read();
            }
            return bits;
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    private static StringBuffer textBuffer = new StringBuffer( 25 );

    public static String readToken( InputStream input )
    {
        try
        {
            // The shared buffer is emptied so each token starts fresh.
            textBuffer.delete( 0, textBuffer.length() );
            boolean isEmpty = true;
            
            // Reads up to a comma or the end of the stream, one char per byte with no charset
            // decoding. An empty field and the end of the stream both return null.
            for ( int c ; (c = input.read()) != -1 && c != ','; isEmpty = false )
            {       
                textBuffer.append( (char)c );
            }
            
            return isEmpty ? null : textBuffer.toString();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /** read data from the stream, compressed by bit-packing */
    public static void readPackedBytes( InputStream input, byte[] values, int streamLength, int depth )
    {
        unpackBits( input, 1, values, streamLength, depth );
    }

    public static void readPackedShorts( InputStream input, short[] values, int streamLength, int depth )
    {
        unpackBits( input, 2, values, streamLength, depth );
    }

    private static void unpackBits( InputStream input, int type, Object arrayObj, int streamLength, int depth )
    {
        // bytesPerValue covers a value starting at any bit of its first byte: depth 5 needs 2
        // bytes, depth 9 needs 3.
        int bytesPerValue = (depth + 7) / 8 + 1;
        int bitsPerValue = bytesPerValue * 8;

        byte[] byteArray = null;
        short[] shortArray = null;
        int[] intArray = null;

        switch ( type )
        {
        case 1:
            byteArray = (byte[])arrayObj;
            break;
        case 2:
            shortArray = (short[])arrayObj;
            break;
        case 3:
            intArray = (int[])arrayObj;
            break;
        default:
            return;
        }

        try
        {
            int mask = (1 << depth) - 1;
            int avail = 0;
            int i = 0;
            int offset = 0;
            // byteVector is a ring of the last bytesPerValue bytes read. i indexes the byte
            // holding the current bit offset, and avail counts bits loaded from there.
            int[] byteVector = new int[ bytesPerValue ];

            for ( int j = 0; j < streamLength; ++j )
            {
                // Drops the whole bytes the previous value used, moving the ring start and both
                // bit counts forward.
                i = (i + (offset / 8)) % bytesPerValue;
                avail -= (offset / 8) * 8;
                offset %= 8;
                // Reads just enough bytes to cover this value. Example, depth 5: the first value
                // loads one byte and takes its top 5 bits, and the second loads another byte and
                // takes bits 5..9. The third moves i to the second byte at offset 2 and reads
                // nothing.
                while ( avail < offset + depth )
                {
                    avail += 8;
                    byteVector[ (i + (avail / 8 - 1)) % bytesPerValue ] = input.read();
                }
                int buffered = 0;
                for ( int byteIndex = 0; byteIndex < bytesPerValue; ++byteIndex )
                {
                    // Joins the ring from i in stream order; bytes past the loaded ones are stale
                    // but lie below the extracted bits.
                    buffered = buffered * 0x100 + byteVector[ (i + byteIndex) % bytesPerValue ];
                }
                // Shifts the wanted bits to the bottom and masks them to depth bits, so values
                // come out unsigned before the cast.
                int value = buffered >> (bitsPerValue - offset - depth) & mask;
                offset += depth;
                try
                {
                    switch ( type )
                    {
                    case 1:
                        byteArray[ j ] = (byte)value;
                        break;
                    case 2:
                        shortArray[ j ] = (short)value;
                        break;
                    case 3:
                        intArray[ j ] = value;
                        break;
                    }
                }
                catch ( ArrayIndexOutOfBoundsException e )
                {
                	// end of array
                }
            }
        }
        catch ( IOException e )
        {
        	// end of stream
        }
    }

    /** load a binary resource into dest, skipping its leading int */
    public static void loadResource( String fileName, byte[] dest )
    {
        InputStream stream = null;
        try
        {
            // getResourceAsStream on String's class resolves a name without a leading slash
            // against that class's package, so root resources need the slash.
            stream = fileName.getClass().getResourceAsStream( fileName );
            DataInputStream dataStream = new DataInputStream( stream );
            // The leading 4-byte int is read and discarded; the remaining bytes go into dest from
            // index 0, so dest must be at least that long.
            dataStream.readInt();
            int read = 0;
            int destIndex = 0;
            
            while ( read != -1 )
            {
            	read = stream.read();
                if ( read != -1 )
                {
                	dest[ destIndex ] = (byte)read;
                }

                destIndex++;
            }
            stream.close();
        }
        catch ( IOException e )
        {
        }
    }

// =============================================================================
// # Data manipulation
// =============================================================================

    public static short readShort( byte[] buffer, int offset )
    {
        // Big-endian, with both bytes masked so a negative low byte does not borrow: 0x01, 0x2C
        // gives 300, and 0x8000 and above wrap negative on the cast.
        return (short)( 0x100 * (0xFF & buffer[offset]) + (0xFF & buffer[offset + 1]) );
    }

    public static void writeShort( byte[] buffer, int offset, short num )
    {
        buffer[offset] = (byte)(num >> 8);
        buffer[offset + 1] = (byte)(num & 0xFF);
    }

    public static void writeString( String text, byte[] array, int offset )
    {
        int length = text.length();
        int i;

        for ( i = 0; i < length; ++i )
        {
            // Only the low 8 bits of each char are kept, and a 0 terminator follows, so array
            // needs text.length() + 1 bytes from offset; rawLength and drawText read this format.
            array[offset + i] = (byte)text.charAt( i );
        }
        array[offset + i] = 0;
    }

    public static void copyBytes( byte[] src, int srcOffset, int count, byte[] dest, int destOffset )
    {
        for ( int i = 0; i < count; ++i )
        {
            dest[ destOffset + i ] = src[ srcOffset + i ];
        }
    }

    public static int writeDecimal( int value, byte[] buffer, int offset )
    {
        int result = value;
        // Zero needs one digit and the counting loop finds the rest, so a negative value writes
        // nothing and returns 0.
        int digits = value == 0 ? 1 : 0;
        
        while ( result > 0 )
        {
            ++digits;
            result /= 10;
        }
        
        result = value;
        // Digits are written from the last position back. Example: 305 fills offset..offset+2 with
        // '3', '0', '5' and returns 3.
        for ( int i = digits - 1; i >= 0; result /= 10, --i )
        {
            buffer[offset + i] = (byte)('0' + result % 10);
        }
        return digits;
    }

    /**
     * Each 6-int record is a line from (lineX1, lineY1) to (lineX0, lineY0) plus two class values.
     * A cross product of 0 or more (points on the line included) picks classInside, and the
     * classes of both endpoints are ORed.
     */
    public static int classifyPoint( int[] data, int[] clippingRegions )
    {
        int result = 0;
        int index = 0;
        int x0 = data[0];
        int y0 = data[1];
        int x1 = data[2];
        int y1 = data[3];

        while ( true )
        {
            int lineX0 = clippingRegions[index + 0];
            int lineY0 = clippingRegions[index + 1];
            int lineX1 = clippingRegions[index + 2];
            int lineY1 = clippingRegions[index + 3];
            int classOutside = clippingRegions[index + 4];
            int classInside = clippingRegions[index + 5];
            int lineDx = lineX0 - lineX1;
            int lineDy = lineY0 - lineY1;
            // Each term is the cross product of the line direction (lineX1, lineY1) to (lineX0,
            // lineY0) with the point's offset from (lineX1, lineY1). Example: record (10, 0, 0, 0,
            // ...) puts (5, 3) at 30, inside, and (5, -3) at -30, outside.
            result |= (lineDx * (y0 - lineY1) - (x0 - lineX1) * lineDy >= 0 ? classInside : classOutside) | (lineDx * (y1 - lineY1) - (x1 - lineX1) * lineDy >= 0 ? classInside : classOutside);
            // A 0x80 bit in the combined classes means the next record must also be tested. It is
            // cleared before moving on, and the loop ends at the first record leaving it unset, so
            // clippingRegions must end with such a record.
            if ( (result & 0x80) == 0 )
            {
                return result;
            }
            index += 6;
            result &= ~0x80;
        }
    }
}
