/*
 * Plays the game's sounds through MMAPI with one player per channel. init sizes the tables, and
 * load keeps each sound's bytes and its MIME-type index. play closes the channel's player and
 * builds a fresh one from those bytes. The requested array records what was asked for, even when
 * no player can be made.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sounds kept as loaded bytes; each channel (0 music, 1 effects) plays one MMAPI player at a time.
// Without a sound device the players fail and the game stays silent, so no method throws.
final class SoundPlayer {
    private static byte[][] sounds;
    private static int[] types;
    private static Player[] channels = new Player[2];
    // the sound each channel was last asked to play, -1 once stopped; kept without a sound device
    static int[] requested = {-1, -1};

    /**
     * Must run before load; ids then run from 0 to count - 1.
     */
    static void init(int count) {
        sounds = new byte[count][];
        types = new int[count];
    }

    // type is the index of the MIME type in the /0 string table
    static void load(byte[] data, int type, int id, boolean flag) {
        sounds[id] = data;
        types[id] = type;
    }

    // loops 0 (what Game makes of a scene's -1) plays without end
    static void play(int channel, int id, int loops, int volume, int priority) {
        stop(channel);
        // Set before the try, so a player that fails to start still leaves the request recorded.
        requested[channel] = id;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), Game.getString(types[id]));
            channels[channel] = player;
            player.realize();
            player.prefetch();
            // A loop count of 1 is the player's default; 3 plays three times, and 0 or less
            // becomes -1, MMAPI's endless loop.
            if (loops != 1) {
                player.setLoopCount(loops > 0 ? loops : -1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Throwable e) {
        }
    }

    static void stop(int channel) {
        try {
            if (channels[channel] != null) {
                channels[channel].close();
            }
        } catch (Throwable e) {
        }
        // Cleared even when close throws.
        channels[channel] = null;
        requested[channel] = -1;
    }

    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    static void pauseAll() {
        for (int i = 0; i < channels.length; i++) {
            stop(i);
        }
    }
}
