/*
 * Caches images by id and wraps the Graphics of the current paint with its DirectGraphics view.
 * setGraphics must run before any drawing call, as GameCanvas does at the start of every paint.
 * Images load on first use from a per-id PNG resource or from the packed /image.dat archive, and a
 * slot that fails to load stays null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenGraphics {
    private Image[] images;
    private Graphics graphics = null;
    private DirectGraphics directGraphics = null;

    protected ScreenGraphics(short numImages) {
        images = new Image[numImages];
    }

    public void loadImage(int id) {
        try {
            if (images[id] == null) {
                images[id] = Image.createImage(new StringBuffer("/").append(id).append(".png").toString());
            }
        } catch (Exception e) {
            // Fall back to the packed image archive
            try {
                DataInputStream data = RecordStoreUtil.openResource("/image.dat");
                // The archive holds an image count, then count + 1 offsets measured from the end
                // of that header; with offsets {0, 100, 250}, image 1 is the 150 bytes starting
                // 100 bytes in.
                int[] offsets = new int[data.readInt() + 1];
                // Ids beyond the archive's count return with the slot still empty.
                if (id >= offsets.length - 1) {
                    data.close();
                    return;
                }

                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = data.readInt();
                }
                byte[] dst = new byte[offsets[id + 1] - offsets[id]];
                data.skip(offsets[id]);
                data.readFully(dst);
                data.close();
                images[id] = Image.createImage(dst, 0, dst.length);
            } catch (Exception e1) {}
        }
    }

    private Image getImage(int id) {
        if (images[id] == null) {
            loadImage(id);
        }
        return images[id];
    }

    public int getImageWidth(int id) {
        return getImage(id).getWidth();
    }

    public int getImageHeight(int id) {
        return getImage(id).getHeight();
    }

    protected void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    public void drawImage(int id, int x, int y) {
        graphics.drawImage(getImage(id), x, y, 0);
    }

    public void drawImageClipped(int id, int x, int y, int w, int h, int fx, int fy) {
        // Clips to the destination rectangle and draws the whole image shifted by fx, fy so the
        // wanted region lands inside it; GraphicsUtil passes the frame's negated left and top.
        setClip(x, y, w, h);
        drawImage(id, x + fx, y + fy);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2,y2);
    }

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public void drawPolygon(int[] xpoints, int[] ypoints) {
        if (xpoints.length < 1 || ypoints.length < 1    || xpoints.length != ypoints.length) {
            return;
        }

        for (int i = 1; i < xpoints.length; i++) {
            drawLine(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i]);
        }

        drawLine(xpoints[xpoints.length - 1], ypoints[ypoints.length - 1], xpoints[0], ypoints[0]);
    }

    public void fillPolygon(int[] xpoints, int[] ypoints) {
        if (xpoints.length < 2 || ypoints.length < 2 || xpoints.length != ypoints.length) {
            return;
        }

        // Fans triangles out from point 0, which fills convex polygons, then outlines the edges so
        // their pixels are covered too.
        for (int i = 2; i < xpoints.length; i++) {
            fillTriangle(xpoints[0], ypoints[0], xpoints[i-1], ypoints[i-1], xpoints[i], ypoints[i]);
        }

        drawPolygon(xpoints, ypoints);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            int temp;

            // Sort the vertices by x
            if (x1 > x2) {
                temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
            }
            if (x2 > x3) {
                temp = x2;
                x2 = x3;
                x3 = temp;
                temp = y2;
                y2 = y3;
                y3 = temp;
            }
            if (x1 > x2) {
                temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
            }

            int dy1 = y2 - y1;
            int dx1 = x2 - x1;
            int dy2 = y3 - y1;
            int dx2 = x3 - x1;
            int y31 = y3 - y2;
            int x32 = x3 - x2;
            // Doubling the slope and adding 1 before the final halving nudges each edge's y down
            // by up to half a pixel: from 0,0 to 4,4, column 2 gives 2 * 9 / 4 / 2 = 2.
            int dt_dy1 = (dy1 << 1) + 1;
            int dt_dy2 = (dy2 << 1) + 1;
            int dt_y31 = (y31 << 1) + 1;

            // Columns x1 to x2 span between edges 1-2 and 1-3, columns x2 to x3 between edges 2-3
            // and 1-3; a zero x-span skips its loop, so points sharing one column draw nothing.
            if (dx1 != 0 && dx2 != 0) {
                for (int i = 0; i < dx1; i++) {
                    graphics.drawLine(i + x1, y1 + (i * dt_dy1 / dx1 / 2), i + x1, y1 + (i * dt_dy2 / dx2 / 2));
                }
            }

            if (x32 != 0 && dx2 != 0) {
                for (int i = 0; i <= x32; i++) {
                    graphics.drawLine(i + x2, y2 + (i * dt_y31 / x32 / 2), i + x2, y1 + ((i + dx1) * dt_dy2 / dx2 / 2));
                }
            }
    }

    public void drawImageTransformed(int id, int x, int y, int w, int h, int fx, int fy, int flags) {
        setClip(x, y, w, h);
        // A horizontally flipped frame is placed counting from the right: image width 100, frame
        // left 20 and width 30 give x - 50, putting mirrored column 50, the frame's left edge, at
        // x. Other flags use this rule on heights.
        if (flags == DirectGraphics.FLIP_HORIZONTAL) {
            directGraphics.drawImage(getImage(id), x -fx - getImage(id).getWidth() + w, y + fy, 0, flags);
        } else {
            directGraphics.drawImage(getImage(id), x + fx, y - fy - getImage(id).getHeight() + h, 0, flags);
        }
    }

    public void drawImageWithFlags(int id, int x, int y, int flags) {
        directGraphics.drawImage(getImage(id), x, y, 0, flags);
    }
}
