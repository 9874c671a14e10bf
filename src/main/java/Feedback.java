/*
 * Plays numbered sound cues through SoundManager and records the last cue started in state, which
 * is -1 until one plays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class Feedback implements SoundListener {
    public int state;

    public Feedback() {
        state = -1;
    }

    public void soundStateChanged(Sound sound, int state) { }

    private void playSound(int id, int loop) {
        // A loop argument of 0 asks SoundManager to loop, so cues two and six repeat and the
        // others play once.
        SoundManager.playSound(id, loop == 0);
    }

    public void stopSound() {
        SoundManager.stopAll();
    }

    void playCueTwo() {
        playSound(2, 0);
        state = 2;
    }

    void playCueThree() {
        playSound(3, 1);
        state = 3;
    }

    public void playCueFour() {
        playSound(4, 1);
        state = 4;
    }

    public void playCueOne() {
        playSound(1, 1);
        state = 1;
    }

    public void playCueZero() {
        playSound(0, 1);
        state = 0;
    }

    public void playCueFive() {
        playSound(5, 1);
        state = 5;
    }

    public void playCueSix() {
        playSound(6, 0);
        state = 6;
    }

    void vibrate() {
        // Any failure to start vibration is ignored.
        try {
            DeviceControl.startVibra(100, 200);
        } catch (Exception e) {}
    }
}
