/*
 * Entry point; startApp can run again after a pause, so the started flag makes sure only one Game
 * is built and started.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet{

    private boolean started;

    protected void startApp() throws MIDletStateChangeException {
        if (!started) {
            new Game(this, (byte)0).start();
            started = true;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean c) throws MIDletStateChangeException {
    }
}
