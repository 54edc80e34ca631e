package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's UI API Sound, which no registry serves. The phone's speaker is a device
 * and is not rebuilt: a clip keeps only its state, playing after play and stopped after stop,
 * and makes no noise.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    public static final int FORMAT_WAV = 5;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
