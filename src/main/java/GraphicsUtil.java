/*
 * Static helpers for layout, overlap tests, color shifts, random numbers, and drawing sprite
 * frames and filled shapes through ScreenGraphics.
 */
import java.util.Random;

import com.nokia.mid.ui.DirectGraphics;

import constants.Bounds;

public class GraphicsUtil {
    private static Random random;

    public static int centerOffset(int a, int b) {
        // Offset that centres b within a, for example (176 - 50) / 2 = 63.
        return (a - b) / 2;
    }

    public static void clipRect(ScreenGraphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * One-axis overlap test with p as centres and d as full sizes, halves rounded down; edges that
     * only touch don't collide. p1 10, d1 8, p2 16, d2 6 gives 14 > 13, so true.
     */
    public static boolean collides(int p1, int d1, int p2, int d2) {
        boolean c = false;

        if (p1 < p2) {
            if (p1 + d1 / 2 > p2 - d2 / 2) {
                c = true;
            }
        } else {
            if (p2 + d2 / 2 > p1 - d1 / 2) {
                c = true;
            }
        }

        return c;
    }

    public static int adjustBrightness(int color, int offset) {
        // Shifting a channel into the top byte and back sign-extends it, so values from 128 up
        // come out negative and get 256 added.
        int r = color << 8 >> 24;
        int g = color << 16 >> 24;
        int b = color << 24 >> 24;

        if (r < 0) {
            r += 256;
        }
        if (g < 0) {
            g += 256;
        }
        if (b < 0) {
            b += 256;
        }

        r += offset;
        g += offset;
        b += offset;

        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        return 0xFF000000 + (r << 16) + (g << 8) + b;
    }

    public static int randomInt(int n) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        // The remainder lies between -n and n, so after the sign flip the result is in 0..n
        // inclusive.
        int ret = (random.nextInt() % (n + 1));
        if (ret < 0) {
            return -ret;
        }
        return ret;
    }


    public static void drawFrame(ScreenGraphics graphics, short image, int x, int y, Bounds frame) {
        // The frame's right and bottom serve as its width and height, and its left and top as its
        // position in the image.
        graphics.drawImageClipped(image, x, y, frame.right, frame.bottom, -frame.left, -frame.top);
    }

    public static void drawFrameFlipped(ScreenGraphics graphics, int image, int x, int y, Bounds frame) {
        graphics.drawImageTransformed(image, x, y, frame.right, frame.bottom, -frame.left, -frame.top, DirectGraphics.FLIP_HORIZONTAL);
    }


    public static void drawFrameMirrored(ScreenGraphics graphics, int image, int x, int y, Bounds frame) {
        graphics.drawImageTransformed(image, x, y, frame.right, frame.bottom, -frame.left, -frame.top, DirectGraphics.FLIP_VERTICAL);
    }



    public static void fillGradientSpan(ScreenGraphics graphics, int[] xs, int count, int[] ys, int start, int end, int color) {
        int y;
        int yEnd;

        // When ys[0] equals ys[1] the loop below draws nothing, so the divisions never see zero.
        if (ys[0] > ys[1]) {
            y = ys[1];
            yEnd = ys[0];
        } else {
            y = ys[0];
            yEnd = ys[1];
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);

        // Interpolate the left and right edges for each scanline
        for (int i = y; i < yEnd; ++i) {
            // The left end runs from xs[0] to xs[1] and the right end from xs[3] to xs[2] as y
            // goes from ys[0] to ys[1].
            graphics.drawLine((xs[0] + (xs[1] - xs[0]) * (i - ys[0]) / (ys[1] - ys[0])), i, (xs[3] + (xs[2] - xs[3]) * (i - ys[0]) / (ys[1] - ys[0])), i);
        }
    }

    public static void fillTriangle(ScreenGraphics graphics, int[] xs, int[] ys, int p1, int p2, int p3) {
        graphics.fillTriangle(xs[p1], ys[p1], xs[p2], ys[p2], xs[p3], ys[p3]);
    }

}
