/*
 * Builds the game loop with 36 image slots and 7 sound slots and makes a RaceGame the active scene
 * at index 0.
 */
import javax.microedition.midlet.MIDlet;

public class Game extends GameLoop {
    public Game(MIDlet midlet, byte startScene) {
        super(midlet, (short)36, (short)7);

        scenes = new Scene[32];
        loadTitleScene(startScene);
    }
    public synchronized void loadTitleScene(byte param) {
        sceneIndex = 0;
        scenes[0] = new RaceGame(this);
        scenes[0].init();
    }
}
