/**
 * Draws text wrapped to a box with a fixed-width font of 6 by 11 pixel glyphs from image 24.
 * drawWrappedText starts at a chosen line, aligns only that first line around x, puts later lines
 * at the box's left edge, and reports through bit flags whether lines lie above or below what was
 * drawn.
 */
public class TextBox {
    // The glyphs of the font strip in image 24, in order, each 6 pixels wide.
    private static final char[] glyphs = "abcdefghijklmnopqrstuvwxyz0123456789 .,'/>".toCharArray();
    private BitmapFont font = null;
    private BitmapFont altFont = null;
    private int[] lineBreaks = null;

    public TextBox() {
        byte[] widths = new byte[glyphs.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = 6;
        }
        font = new BitmapFont((short)24, widths, (byte)11, glyphs);
    }

    public int drawWrappedText(ScreenGraphics graphics, String string, int x, int y, int index, int left, int right, int top, int bottom, int alignment) {
        int boxFlags = 0;
        int boxLeft = 0;
        int boxWidth = 0;
        int boxHeight = 0;

        if (string == null || string.length() == 0) {
            return 0;
        }
        boxLeft = left;
        boxWidth = right - left;
        boxHeight = bottom - top;
        if (index > 0) {
            boxFlags |= 1;
        }
        // toCharArray gives a fresh copy, so wrapLines rewriting newlines leaves the caller's
        // string alone.
        String[] lines = font.wrapLines(string.toCharArray(), boxWidth);
        if (index < 0) {
            index = 0;
        } else if (index > lines.length - 1) {
            index = lines.length - 1;
        }
        if (alignment == 1) {
            x -= font.measureChars(lines[index].toCharArray()) / 2;
        } else if (alignment == 2) {
            x -= font.measureChars(lines[index].toCharArray());
        }
        int boxX = x;
        // Lines are drawn while they start inside the box height: with height 30 and 11-pixel
        // lines, three fit at y, y + 11 and y + 22.
        for (int lineY = y; lineY < y + boxHeight && index < lines.length; lineY += getLineHeight(), index++) {
            font.drawString(graphics, boxX, lineY, lines[index]);
            boxX = boxLeft;
        }
        if (index < lines.length) {
            boxFlags |= 2;
        }
        return boxFlags;
    }

    public int measureText(String string) {
        return font.measureString(string);
    }

    public int getLineHeight() {
        return 11;
    }
}
