/*
 * Full-screen canvas that links platform events to GameLoop: hiding pauses the scene, showing
 * after a hide resumes it, keys are forwarded, and a repaint thread redraws until the loop stops.
 * Painting centres the 176 by 208 game area on larger screens and fills the borders with a solid
 * color.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    private GameLoop game;

    private int repaintDelay = 40;
    private int offsetX, offsetY, bgColor;

    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);


    protected GameCanvas(GameLoop game) {
        this.game = game;
    }

    protected void hideNotify() {
        game.paused = true;
        game.pauseScene();
    }

    protected void showNotify() {
        // The first showing has no pause to undo, so it sets up a white letterbox instead.
        if (game.paused) {
            game.paused = false;
            game.resumeScene();
        } else {
            setLetterbox(true, 0xFFFFFF);
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(font);

        ScreenGraphics g = game.getGraphics();
        g.setGraphics(graphics);
        // Shifting the origin lets the scene draw at 0,0 inside the centred area.
        g.translate(offsetX, offsetY);
        game.renderScene();

        if (offsetY > 0 || offsetX > 0) {
            // The translation and the scene's last clip are undone before the borders are filled.
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(bgColor);
        }

        if (offsetY > 0) {
            g.fillRect(0, 0, game.getCanvas().getWidth(), offsetY);
            g.fillRect(0, 208 + offsetY, game.getCanvas().getWidth(), offsetY);
        }

        if (offsetX > 0) {
            g.fillRect(0, offsetY, offsetX, 208);
            g.fillRect(176 + offsetX, offsetY, offsetX, 208);
        }
    }

    protected void keyReleased(int key) {
        game.releaseKey(key);
    }

    protected void keyPressed(int key) {
        game.pressKey(key);
    }

    public void setLetterbox(boolean l, int c) {
        if (l) {
            // A 240 by 320 canvas gives offsets 32 and 56.
            offsetX = (getWidth() - 176) / 2;
            offsetY = (getHeight() - 208) / 2;
            bgColor = c;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    public void setRepaintDelay(int d) {
        repaintDelay = d;
    }

    public void run() {
        while (!game.stopped) {
            if (!game.paused) {
                repaint();
                // Waits for the paint to finish so repaint requests don't pile up.
                serviceRepaints();
            }

            try {
                Thread.sleep(repaintDelay);
            } catch (Exception e) {}
        }
    }
}
