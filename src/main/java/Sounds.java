/*
 * Loads three WAV clips from the application's resources at construction and plays one on request.
 * Each play method first calls stopAll, then re-initialises its Sound from the stored bytes and
 * plays it once. A clip that failed to load stays null, and its play method then does nothing.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

class Sounds{

    private Sound firstSound;
    private byte[] firstSoundBytes;

    private Sound secondSound;
    private byte[] secondSoundBytes;

    private Sound thirdSound;
    private byte[] thirdSoundBytes;

    private InputStream tune;

    Sounds(){
        // Each clip is read into a fixed 10000-byte buffer with a single read call. An exception
        // or OutOfMemoryError leaves only that clip null, and loading continues with the next one.
        firstSoundBytes = new byte[10000];
        try
        {
            tune = getClass().getResourceAsStream("/s1.wav");
            tune.read(firstSoundBytes, 0, firstSoundBytes.length);
            tune.close();
            firstSound = new Sound(firstSoundBytes, Sound.FORMAT_WAV);
        }
        catch (OutOfMemoryError err)
        {
            err.printStackTrace();
            firstSound = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            firstSound = null;
        }
        secondSoundBytes = new byte[10000];
        try {
            tune = getClass().getResourceAsStream("/s2.wav");
            tune.read(secondSoundBytes, 0, secondSoundBytes.length);
            tune.close();

            secondSound = new Sound(secondSoundBytes, Sound.FORMAT_WAV);
        }
        catch (OutOfMemoryError err)
        {
            err.printStackTrace();
            secondSound = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            secondSound = null;
        }
        thirdSoundBytes = new byte[10000];
        try {
            tune = getClass().getResourceAsStream("/s3.wav");
            tune.read(thirdSoundBytes, 0, thirdSoundBytes.length);
            tune.close();

            thirdSound = new Sound(thirdSoundBytes, Sound.FORMAT_WAV);
        }
        catch (OutOfMemoryError err)
        {
            err.printStackTrace();
            thirdSound = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            thirdSound = null;
        }
    }

    void playfirstSound() {
        stopAll();
        if(firstSound != null){
            // init reloads the stored bytes before each play; play(1) plays the clip once.
            firstSound.init(firstSoundBytes, Sound.FORMAT_WAV);
            firstSound.play(1);
        }
    }

    void playsecondSound() {
        stopAll();
        if(secondSound != null){
            secondSound.init(secondSoundBytes, Sound.FORMAT_WAV);
            secondSound.play(1);
        }
    }

    void playthirdSound() {
        stopAll();
        if(thirdSound != null){
            thirdSound.init(thirdSoundBytes, Sound.FORMAT_WAV);
            thirdSound.play(1);
        }
    }

    /**
     * Checks the clips in order and stops only the first one found playing.
     */
    void stopAll() {
        if (firstSound != null && firstSound.getState() == Sound.SOUND_PLAYING)
            firstSound.stop();
        else if (secondSound != null && secondSound.getState() == Sound.SOUND_PLAYING)
            secondSound.stop();
        else if (thirdSound != null && thirdSound.getState() == Sound.SOUND_PLAYING)
            thirdSound.stop();
    }
}
