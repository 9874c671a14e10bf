/**
 * Renders and measures text from a single image strip that holds every glyph side by side. The
 * constructor turns glyph widths into each glyph's x start in the strip, and drawing clips to one
 * glyph cell and shifts the strip under it. A character's glyph is its position in chars, and
 * characters not found are skipped when drawing and measuring.
 */
public class BitmapFont {
    private short imageId;
    private byte[] widths;
    private short[] offsets;
    private byte height;
    private char[] chars;
    private int spacing;

    public BitmapFont(short imageId, byte[] widths, byte height, char[] chars) {
        this.imageId = imageId;
        this.widths = widths;
        this.height = height;
        this.chars = chars;
        offsets = new short[widths.length];
        // Each offset is the sum of all earlier widths, so widths {6, 6, 6} give offsets {0, 6,
        // 12}; offsets[0] stays 0 from array initialisation.
        for (int i = 1; i < widths.length; i++) {
            offsets[i] += (offsets[i-1] + widths[i-1]);
        }
    }

    public void drawString(ScreenGraphics g, int x, int y, String string) {
        drawChars(g, x, y, string.toCharArray(), 0, string.length());
    }

    public void drawChars(ScreenGraphics graphics, int x, int y, char[] string, int start, int end) {
        int offset = 0;
        for (int i = start; i < end; i++) {
            int charIndex = indexOf(string[i]);
            if (charIndex != -1) {
                // The clip limits output to this glyph's cell, and drawing the whole strip shifted
                // left by the glyph's offset puts that glyph inside it.
                graphics.setClip(x + offset, y, widths[charIndex], height);
                graphics.drawImage(imageId, x + offset - offsets[charIndex], y);
                offset += widths[charIndex] - spacing;
            }
        }
        // Resets the clip to the full 176 by 208 game area so later drawing isn't cut to the last
        // glyph.
        graphics.setClip(0, 0, 176, 208);
    }

    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c)
                return i;
        }

        return -1;
    }

    public int getCharWidth(char c) {
        int index = indexOf(c);
        if (index != -1) {
            return widths[index];
        }
        return -1;
    }

    public int measureChars(char[] chars) {
        return measureRange(chars, 0, chars.length);
    }

    public int measureRange(char[] string, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int charWidth = getCharWidth(string[i]);
            if (charWidth != -1) {
                width += charWidth;
            }
        }
        if (string.length > 0) {
            width -= ((string.length - 1) * spacing);
        }
        return width;
    }

    public int measureString(String string) {
        return measureChars(string.toCharArray());
    }


    /**
     * Returns substrings laid end to end, so joining them rebuilds the text; breaks holds each
     * line's exclusive end and can't outgrow the array because each break moves forward at least
     * one character.
     */
    public String[] wrapLines(char[] string, int maxWidth) {
        int[] breaks = new int[string.length];
        int lineWidth = 0, lineStart = 0, lineEnd, wordEnd = 0, numBreaks = 0;
        while (lineStart < string.length) {
            lineWidth = 0;
            wordEnd = 0;
            for (lineEnd = lineStart; lineEnd < string.length; lineEnd++) {
                if (string[lineEnd] == '\n') {
                    breaks[numBreaks++] = lineEnd + 1;
                    lineStart = lineEnd + 1;
                    // Overwrites the newline in the caller's array with a space, which then ends
                    // this line.
                    string[lineEnd] = ' ';
                    break;
                }
                lineWidth += (getCharWidth(string[lineEnd]) - spacing);
                // With 6-pixel glyphs, no spacing and maxWidth 20, "ab cd" passes 20 at c after a
                // space at index 2, so it splits into "ab " and "cd".
                if (lineWidth > maxWidth) {
                    // Break after the last space if there is one, else mid-word
                    if (wordEnd > lineStart) {
                        breaks[numBreaks++] = wordEnd + 1;
                        lineStart = wordEnd + 1;
                    } else {
                        // A line takes at least one glyph, however narrow the width
                        if (lineEnd == lineStart) {
                            lineEnd++;
                        }
                        breaks[numBreaks++] = lineEnd;
                        lineStart = lineEnd;
                    }
                    break;
                } else {
                    if (string[lineEnd] == ' ') {
                        wordEnd = lineEnd;
                    }
                }
            }

            if (lineEnd == string.length) {
                break;
            }
        }
        if (lineStart != string.length) {
            breaks[numBreaks++] = string.length;
        }

        String[] lines = new String[numBreaks];
        int start = 0;
        for (int i = 0; i < numBreaks; i++) {
            int end = breaks[i];
            lines[i] = new String(string, start, end - start);
            start = end;
        }

        return lines;
    }
}
