/*
 * Checks line wrapping, span overlap and colour brightening on their own, with a tiny font built
 * from four 5-pixel glyphs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on that need no phone. */
public class RulesTest {

    private static String[] wrap(String text, int width) {
        // four glyphs, each 5 pixels wide
        BitmapFont font = new BitmapFont((short)24, new byte[] { 5, 5, 5, 5 }, (byte)11, new char[] { 'a', 'b', ' ', '.' });
        return font.wrapLines(text.toCharArray(), width);
    }

    @Test
    public void wrapLinesBreaksAtNewLinesAtTheLastSpaceAndMidWord() {
        assertArrayEquals(new String[] { "ab ", "ba" }, wrap("ab\nba", 100));
        // Width 20 holds four glyphs; "ab ab" would need 25, so each line ends at its last space.
        assertArrayEquals(new String[] { "ab ", "ab ", "ab." }, wrap("ab ab ab.", 20));
        assertArrayEquals(new String[] { "aaaa", "aaaa", "aa" }, wrap("aaaaaaaaaa", 20));
        assertArrayEquals(new String[] { "ab" }, wrap("ab", 100));
        // A width below one glyph still yields one glyph per line rather than empty lines.
        assertArrayEquals("narrower than a glyph", new String[] { "a", "b" }, wrap("ab", 3));
    }

    @Test
    public void collidesOnlyWhenTheSpansOverlapInEitherOrder() {
        assertTrue(GraphicsUtil.collides(88, 58, 100, 58));
        assertTrue(GraphicsUtil.collides(100, 58, 88, 58));
        // 88 + 58 = 146, so a span starting at 146 only touches the first and is expected apart.
        assertFalse(GraphicsUtil.collides(88, 58, 146, 58));
        assertFalse(GraphicsUtil.collides(146, 58, 88, 58));
        assertTrue(GraphicsUtil.collides(88, 58, 88, 58));
    }

    @Test
    public void adjustBrightnessShiftsEachChannelAndClamps() {
        assertEquals(0xFF102030, GraphicsUtil.adjustBrightness(0x203040, -16));
        // The red channel 0x10 - 0x20 clamps to 0; every result comes back with alpha FF.
        assertEquals(0xFF000010, GraphicsUtil.adjustBrightness(0x102030, -32));
        assertEquals(0xFFFFFFF0, GraphicsUtil.adjustBrightness(0xF0F0E0, 16));
        assertEquals("an opaque colour, as the palettes pass", 0xFF806963, GraphicsUtil.adjustBrightness(0xFF88716B, -8));
    }
}
