/*
 * Holds audio clips read from resources and plays one at a time through a single MMAPI `Player`.
 * `loadSound` stores an entry's bytes and type tag in a slot by index. `play` stops any playback,
 * and `prepare` builds a new `Player` from the slot unless that index is already prepared; `play`
 * then sets the loop count and starts it. `currentSound` records which clip the player holds, or
 * -1 after `release` tears it down. The class listens to its own player and releases it on an
 * ERROR event.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    // Audio type tags are the format name packed as three ASCII bytes
    private static final int AUDIO_TYPE_AMR = 6385010;
    private static final int AUDIO_TYPE_MIDI = 7170404;
    private static final int AUDIO_TYPE_WAV = 7823734;

    /**
     * The single player; it is null between `release` and a successful `prepare`.
     */
    private Player player;
    private byte[][] dataBlocks;
    private int[] blockTypes;
    /**
     * Number of slots; `loadSound` rejects any index at or above it.
     */
    private int blockCount;

    /**
     * Index prepared in the player, or -1. `GameCanvas` saves and restores it around its pause
     * menu.
     */
    public int currentSound;

    public boolean loop;
    /**
     * Static, so one switch covers every instance; while false, `play`, `stop` and `prepare` do
     * nothing.
     */
    public static boolean enabled;
    public boolean playing;
    public boolean volumeLowered;
    private VolumeControl volumeControl = null;

    public SoundPlayer(boolean volumeLowered) {
        this.player = null;
        this.playing = false;
        this.enabled = true;
        this.currentSound = -1;
        this.loop = false;
        this.volumeLowered = volumeLowered;
        this.blockTypes = null;
        this.dataBlocks = null;
        this.blockCount = 0;
    }

    /**
     * Existing clips keep their slots and the new slots start empty; going from 0 to 11 slots
     * gives 11 empty slots.
     */
    public final void resizeBlocks(int count) {
        byte[][] oldData = this.dataBlocks;
        int[] oldTypes = this.blockTypes;
        this.dataBlocks = new byte[count][];
        this.blockTypes = new int[count];

        if (oldData != null) {
            for (int index = 0; index < this.blockCount; index++) {
                this.dataBlocks[index] = oldData[index];
                this.blockTypes[index] = oldTypes[index];
            }
        }

        for (int index = this.blockCount; index < count; index++) {
            this.dataBlocks[index] = null;
            this.blockTypes[index] = 0;
        }

        this.blockCount = count;
    }

    /**
     * Stop errors are ignored, and the player reference ends up null either way, so the next
     * `prepare` starts from scratch.
     */
    private void release() {
        this.stop();
        this.currentSound = -1;
        this.loop = false;
        this.playing = false;

        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (IllegalStateException ex) {
            }
            catch (MediaException ex) {
            }

            try {
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
            catch (IllegalStateException ex) {
            }

            this.player = null;
        }
    }

    /**
     * An entry is an int length that counts the type int, then that type int, then the audio, so a
     * length of 1004 gives 1000 bytes of audio. On any exception the slot is left unchanged and
     * the method returns false.
     */
    public final boolean loadSound(int index) {
        if (index >= this.blockCount) {
            return false;
        }

        try {
            DataInputStream stream;
            byte[] data = new byte[(stream = GameResources.openEntry(index, 13)).readInt() - 4];
            int type = stream.readInt();
            stream.readFully(data);
            stream.close();

            this.dataBlocks[index] = data;
            this.blockTypes[index] = type;
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Does nothing when sound is disabled, the slot is empty or the clip is already prepared, so
     * replaying the same index reuses the prepared player. An unknown type tag leaves the MIME
     * type null. Any failure releases the player, leaving `currentSound` at -1.
     */
    private void prepare(int sound) {
        if (enabled && dataBlocks[sound] != null && currentSound != sound) {
            String mimeType = null;

            switch (blockTypes[sound]) {
            case AUDIO_TYPE_MIDI:
                mimeType = "audio/midi";
                break;

            case AUDIO_TYPE_WAV:
                mimeType = "audio/x-wav";
                break;

            case AUDIO_TYPE_AMR:
                mimeType = "audio/amr";
                break;
            }

            release();

            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.dataBlocks[sound]), mimeType);
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.prefetch();
                this.currentSound = sound;
                return;
            }
            catch (IOException ex) {
                release();
                return;
            }
            catch (MediaException ex) {
                release();
                return;
            }
            catch (IllegalStateException ex) {
                release();
                return;
            }
        }
    }

    /**
     * A loop count of -1 repeats without end and 1 plays once. The player starts only from
     * PREFETCHED, and a lowered volume is set to level 20 on the 0 to 100 scale. Any exception,
     * including a null player after a failed prepare, releases the player.
     */
    public final void play(int index, boolean loop) {
        if (!enabled || this.dataBlocks[index] == null) {
            return;
        }

        try {
            Thread.yield();
            Thread.sleep(100L);
        }
        catch (Exception ex) {
        }

        this.stop();

        try {
            Thread.yield();
            Thread.sleep(100L);
        }
        catch (Exception ex) {
        }

        prepare(index);
        this.loop = loop;

        try {
            // MMAPI rejects `setLoopCount` on a started or closed player, hence this state check.
            if (this.player.getState() != Player.STARTED && this.player.getState() != Player.CLOSED) {
                if (loop) {
                    this.player.setLoopCount(-1);
                } else {
                    this.player.setLoopCount(1);
                }
            }

            if (player.getState() != Player.PREFETCHED || player.getState() == Player.CLOSED) {
                return;
            }

            if (volumeLowered) {
                volumeControl = (VolumeControl)player.getControl("VolumeControl");

                if (volumeControl != null) {
                    volumeControl.setLevel(20);
                }
            }

            this.player.start();
            this.playing = true;
        }
        catch (Exception ex) {
            this.release();
        }
    }

    public final void playOnce(int sound) {
        this.play(sound, false);
    }

    /**
     * Acts only while `playing` is set. A started player is stopped until it reports PREFETCHED. A
     * player that exists but has not started only has `currentSound` cleared, so the next
     * `prepare` rebuilds it.
     */
    public final void stop() {
        if (!enabled) {
            return;
        }

        if (this.playing) {
            try {
                if (this.player != null)  {
                    if (this.player.getState() == Player.STARTED) {

                        if (this.player.getState() != Player.CLOSED) {
                            while (this.player.getState() != Player.PREFETCHED) {
                                this.player.stop();
                            }
                        }

                        this.playing = false;
                        return;
                    }

                    this.currentSound = -1;
                    return;
                }
            }
            catch (IllegalStateException ex) {
                this.playing = false;
                this.release();
                return;
            }
            catch (MediaException ex) {
                this.playing = false;
                this.release();
                return;
            }
        }
    }

    /**
     * Only ERROR is handled, compared by reference with the library constant.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.ERROR) {
            this.release();
        }
    }
}
