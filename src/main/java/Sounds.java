import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects.
 */
public final class Sounds {
    private static final int SOUNDRES = 94;     // ResourceList: 1st sound index
    private static final int NUMSOUNDS = 7;     // ResourceList: number of MID sounds

    private static int currentSound;            // resource index of the playing sound, or -1
    private static int pendingSound;            // resource index of the requested sound, or -1
    private static Player players[];


    public static final void loadSounds() {
        pendingSound = -1;
        currentSound = -1;
        try {
            players = new Player[NUMSOUNDS];
            for (int i = 0; i < NUMSOUNDS; i++) {
                try {
                    byte res[];
                    // A missing or empty resource leaves its player null. Each sound's failure is
                    // caught on its own, so the rest still load.
                    if ((res = GraphicsUtil.readResource(SOUNDRES + i)) == null || res.length == 0) {
                        continue;
                    }
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(res), "audio/midi");
                    players[i].realize();
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
        currentSound = -1;
    }


    /**
     * Queues a sound (94 <= n < 94 + NUMSOUNDS) to be played by playPending().
     */
    public static final void requestSound(int sound) {
        // Requests are dropped while GameWorld.fastForward is set.
        if (GameWorld.fastForward) return;
        pendingSound = sound;
    }


    /**
     * Plays the queued sound, if sound is enabled.
     */
    public static final void playPending() {
        int sound = pendingSound;

        // The request is cleared before playing so it plays once. The catch below requeues it on
        // failure.
        pendingSound = -1;
        if (!Settings.isFlagSet(0) || sound < 0) return;

        try {
            // This stops the current sound, then rewinds the requested one so it restarts from the
            // beginning.
            stopCurrent();
            stopSound(sound);
            int soundIndex = sound - SOUNDRES;
            if (players[soundIndex] != null) {
                // When muted, currentSound is still recorded even though nothing starts.
                if (!canvas.paused && players[soundIndex].getState() != Player.STARTED) {
                    players[soundIndex].start();
                }
            }
            currentSound = sound;
        } catch (Throwable t) {
            pendingSound = sound;
        }
    }


    /** Stops the sound that is currently playing. */
    public static final void stopCurrent() {
        stopSound(currentSound);
    }


    /** (94 <= n < 94 + NUMSOUNDS) */
    public static final void stopSound(int sound) {
        if (sound < 0) return;

        try {
            int soundIndex = sound - SOUNDRES;
            if (players != null && players[soundIndex] != null) {
                players[soundIndex].stop();
                players[soundIndex].setMediaTime(0L);
            }
        } catch (Throwable t) {
        }
        // This is cleared whichever sound was stopped.
        currentSound = -1;
    }
}
