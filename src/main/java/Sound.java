import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources (MIDI bytes) through MMAPI; nothing plays while disabled. A phone
 * that cannot play leaves the game silent.
 */
final class Sound {
    private static boolean enabled;
    private static Player player;

    /** Plays loaded sound id loops times, or forever for -1, in place of the one playing. */
    static void play(int id, int loops) {
        stop();
        Object data = Resources.getData(id);
        if (!enabled || !(data instanceof byte[])) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            System.out.println("sound " + id + ": " + e);
        }
    }

    static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            System.out.println("sound: " + e);
        }
    }

    static void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            stop();
        }
    }

    static boolean isEnabled() {
        return enabled;
    }
}
