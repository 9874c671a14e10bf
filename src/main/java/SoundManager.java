/*
 * Static registry of sounds loaded on first play from /sound.dat, with one current sound at a time
 * and looping done by restarting it from the listener. Sound and vibration settings persist in the
 * GameEffect store as records 1 and 2. The constructor must run before any static method, as it
 * allocates the slots and sets the listener.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundManager implements SoundListener {
    private static Sound[] sounds;
    private static int currentId;

    private static boolean enabled = true;
    private static boolean vibration = false;
    private static boolean loaded = false;
    private static SoundManager instance;
    private static boolean playing;

    protected SoundManager(short numSounds) {
        sounds = new Sound[numSounds];
        loadSettings();
        instance = this;
    }

    public static void loadSound(int id) {
        DataInputStream data = null;
        try {
            data = RecordStoreUtil.openResource("/sound.dat");

            // Same layout as the image archive: a count, then count + 1 offsets measured from the
            // end of that header.
            int[] offsets = new int[data.readInt() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = data.readInt();
            }

            byte[] dst = new byte[offsets[id + 1] - offsets[id]];
            data.skip(offsets[id]);
            data.readFully(dst);
            sounds[id] = new Sound(dst, 1);
            sounds[id].init(dst, 1);
            sounds[id].setSoundListener(instance);

            data.close();
        } catch (Exception e) {
            try {
                data.close();
            } catch (Exception e1) {}
        }
    }

    public static void playSound(int id, boolean loop) {
        if (!enabled) {
            return;
        }

        try {
            // Starting a sound first stops whichever one is current.
            stopSound(currentId);

            // A failed load leaves the slot null; play then throws, the catch swallows it and
            // currentId stays unchanged.
            if (sounds[id] == null) {
                loadSound(id);
            }

            // Set before playing so the listener knows whether to restart this sound when it
            // stops.
            playing = loop;

            if (loop) {
                sounds[id].play(0);
            } else {
                sounds[id].play(1);
            }

            currentId = id;
        } catch (Exception e) {}
    }

    public static void stopSound(int id) {
        // Only the current sound is stopped; other ids do nothing.
        if (currentId == id && sounds[id] != null) {
            playing = false;
            sounds[id].stop();
        }
    }

    public static void stopAll() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                playing = false;
                sounds[i].stop();
            }
        }
    }

    private static void loadSettings() {
        if (RecordStoreUtil.storeExists("GameEffect")) {
            byte[] b = RecordStoreUtil.getRecord("GameEffect", 1);
            byte[] c = RecordStoreUtil.getRecord("GameEffect", 2);
            // getRecord returns {-1} on failure, which reads as enabled.
            setSoundEnabled(b[0] != 0);
            setVibrationEnabled(c[0] != 0);

        } else {
            // First run: sound on in record 1, vibration off in record 2.
            RecordStoreUtil.createStore("GameEffect");
            RecordStoreUtil.addRecord("GameEffect", new byte[] { 1 });
            RecordStoreUtil.addRecord("GameEffect", new byte[1]);
        }
    }

    public static void setSoundEnabled(boolean enabled_) {
        // The setting is written to the store before the flag changes.
        RecordStoreUtil.setRecord("GameEffect", 1, new byte[] { (byte) (enabled_ ? 1 : 0) });
        enabled = enabled_;
        if (!enabled_) {
            stopSound(currentId);
        }
    }

    public static void setVibrationEnabled(boolean enabled_) {
        RecordStoreUtil.setRecord("GameEffect", 2, new byte[] { (byte) (enabled_ ? 1 : 0) });
        vibration = enabled_;
    }

    public void soundStateChanged(Sound sound, int state) {
        // Restart the current sound when it stops while looping
        if (playing && state == Sound.SOUND_STOPPED && sounds[currentId] != null && sound.equals(sounds[currentId])) {
            sound.play(0);
        }
    }
}
