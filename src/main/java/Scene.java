/**
 * Callbacks GameLoop makes on the current scene, each under the loop's lock; Game calls init when
 * loading it.
 */
public interface Scene {
    public abstract void init();

    public abstract void pause();

    public abstract void resume();

    public abstract void update();

    public abstract void keyReleased(int key);

    public abstract void keyPressed(int key);

    public abstract void render(ScreenGraphics graphics);
}
