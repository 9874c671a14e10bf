// Stand-in for the phone's Nokia UI API: the tone player, a device, so nothing is heard.
// It keeps whether it is playing and tells its listener when it stops.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_STOPPED = 1;

    private boolean playing;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        playing = false;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    // loop 0 plays until stop(); a sound played a set number of times is over at once, as
    // nothing is heard.
    public void play(int loop) {
        playing = true;
        if (loop != 0) {
            stop();
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
