/*
 * Plays one bundled MIDI resource as looping background music, tied to a canvas's active flag.
 * load creates and realizes the player once and registers this object as its listener.
 * playerUpdate then restarts playback at end of media and when the device is available again, but
 * only while game.active is true. stop, resume and release let the owning code pause and free the
 * player. Each swallows any exception, including the one thrown when loading failed and player is
 * still null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    private BaseCanvas game;
    private Player player;
    public boolean loaded = false;

    public MidiPlayer(BaseCanvas game) {
        this.game = game;
    }

    public final void load() {
        if (loaded) {
            return;
        }

        try {
            player = Manager.createPlayer(
                    getClass().getResourceAsStream("/doa.mid"), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            System.out.println("loaded sounds chamone");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set even after a failure, so later load calls return at once and never retry.
        loaded = true;
    }

    /**
     * Repeat loop.
     */
    public final void onEndOfMedia() {
        if (game.active) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops the music.
     */
    public final void stop() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Resumes the music.
     */
    public final void resume() {
        if (game.active) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Releases the player from memory.
     */
    public final void release() {
        try {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            // The inner try lets deallocate run even when stop throws.
            player.deallocate();
        } catch (Exception ex1) {
        }
    }

    /**
     * Handles callbacks from the media playback engine.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Restarting on END_OF_MEDIA loops the tune, and DEVICE_AVAILABLE resumes it once the
        // audio device can be used again.
        if (event.equals(END_OF_MEDIA)) {
            onEndOfMedia();
        } else if (event.equals(DEVICE_AVAILABLE)) {
            resume();
        }
    }
}
