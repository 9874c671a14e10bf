/*
 * Owns the canvas, the shared ScreenGraphics and the sound slots, and runs the update thread at a
 * fixed frame period. Every call into the current scene is synchronized on this object, so updates
 * on this thread and paints and key events on others never overlap. Subclasses fill scenes and
 * sceneIndex before start is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable {
    private GameCanvas canvas;
    private ScreenGraphics graphics;
    private MIDlet midlet;
    private int frameDelay = 40;

    protected byte sceneIndex;
    protected Scene[] scenes;
    protected boolean stopped;
    protected boolean paused;

    public GameLoop(MIDlet midlet, short numImages, short numSounds) {
        this.midlet = midlet;
        graphics = new ScreenGraphics(numImages);
        canvas = new GameCanvas(this);
        // SoundManager records this instance in its own static field.
        new SoundManager(numSounds);
    }

    public void start() {
        new Thread(this).start();
        new Thread(canvas).start();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    protected synchronized void pauseScene() {
        scenes[sceneIndex].pause();
    }

    protected synchronized void resumeScene() {
        scenes[sceneIndex].resume();
    }

    protected synchronized void renderScene() {
        scenes[sceneIndex].render(graphics);
    }

    protected synchronized void releaseKey(int key) {
        scenes[sceneIndex].keyReleased(key);
    }

    protected synchronized void pressKey(int key) {
        scenes[sceneIndex].keyPressed(key);
    }

    protected synchronized void updateScene() {
        scenes[sceneIndex].update();
    }

    public void setFrameDelay(int d) {
        frameDelay = d;
    }

    public void run() {
        long start;

        while (!stopped) {
            start = System.currentTimeMillis();
            if (!paused) {
                updateScene();
            }

            // Sleeps out the rest of the period: with frameDelay 40 and a 15 ms update it sleeps
            // 25, and an update over 40 ms leads straight into the next.
            long elapsed = (System.currentTimeMillis() - start);
            try {
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            } catch (Exception e) {
            }
        }
        // Ends the MIDlet once stop has been called.
        midlet.notifyDestroyed();
    }

    public GameCanvas getCanvas() {
        return canvas;
    }

    public ScreenGraphics getGraphics() {
        return graphics;
    }

    public void stop() {
        stopped = true;
    }
}
