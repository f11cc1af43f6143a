/*
 * Loads the game's sounds in the background and plays, stops and adjusts them by composite id. run
 * creates one WAV player for resource 36 and MIDI players for resources 37 to 43, tagging each id
 * with its kind in the upper 16 bits, and tries to prefetch each at load time. If any prefetch of
 * a kind fails, that kind's flag is set, and prepare then readies its players just before they
 * start. currentId tracks the last started sound, which isPlaying and startPlayer check; stopClip
 * clears it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends BackgroundWorker {

    private PngSheet resources;
    private Player[] clips;
    /**
     * Composite ids parallel to clips; slots whose player could not be created keep 0.
     */
    private int[] clipIds;
    /**
     * Set once a WAV realize or prefetch fails; later WAV players are left for prepare to ready on
     * demand.
     */
    private boolean clipFailed;
    private Player[] midiPlayers;
    private int[] midiIds;
    private boolean midiFailed;
    /**
     * Last sound started, -1 when none; any stopClip resets it.
     */
    private int currentId;
    private boolean enabled;

    /**
     * The player arrays are still null here, so the close loops below do nothing at construction.
     */
    public SoundPlayer(MainMidlet context, PngSheet loader) {
        this.resources = loader;
        currentId = -1;
        enabled = true;
        if (clips != null) {
            for (int i = 0; i < clips.length; i++) {
                clips[i].close();
            }
            clips = null;
        }
        if (midiPlayers != null) {
            for (int i = 0; i < midiPlayers.length; i++) {
                midiPlayers[i].close();
            }
            midiPlayers = null;
        }
    }

    public final void run() {
        int clipIndex = 0;
        int midiIndex = 0;
        currentId = -1;
        clipFailed = false;
        clips = new Player[1];
        clipIds = new int[clips.length];
        midiFailed = false;
        midiPlayers = new Player[7];
        midiIds = new int[midiPlayers.length];

        // Pass 0 fills clips and pass 1 fills midiPlayers; the pass value also becomes the kind
        // tag of each id.
        int pass = 0;
        for (int i = 36; i < 44; i++) {
            int soundId = i & 0xFFFF;
            switch (pass) {
                case 0:
                    InputStream stream = resources.openResource(soundId);
                    try {
                        // sound ids carry the player kind (0 = wav, 1 = midi) in the upper 16 bits
                        clips[clipIndex] = Manager.createPlayer(stream, "audio/x-wav");
                        // A WAV id is the resource number itself, since pass 0 adds no upper bits.
                        clipIds[clipIndex] = i | (pass << 16);
                    } catch (Exception e) {
                        // Some devices accept only the other WAV MIME type, so creation is retried
                        // once with it before the stream is closed.
                        try {
                            clips[clipIndex] = Manager.createPlayer(stream, "audio/wav");
                            clipIds[clipIndex] = i | (pass << 16);
                        } catch (Exception e2) {
                            try {
                                stream.close();
                            } catch (Exception e3) {
                            }
                        }
                    }
                    if (!clipFailed) {
                        try {
                            // If creation failed, the slot is null and realize throws, which is
                            // caught here and marks the kind as failed.
                            clips[clipIndex].realize();
                            clips[clipIndex].prefetch();
                        } catch (Exception e) {
                            clipFailed = true;
                        }
                    }
                    clipIndex++;
                    break;
                case 1:
                    InputStream midi = resources.openResource(soundId);
                    try {
                        midiPlayers[midiIndex] = Manager.createPlayer(midi, "audio/midi");
                        // MIDI resource 37 becomes 37 | 1 << 16 = 65573.
                        midiIds[midiIndex] = i | (pass << 16);
                        if (!midiFailed) {
                            try {
                                midiPlayers[midiIndex].realize();
                                midiPlayers[midiIndex].prefetch();
                            } catch (Exception e) {
                                midiFailed = true;
                            }
                        }
                        midiIndex++;
                    } catch (Exception e) {
                        try {
                            midi.close();
                        } catch (Exception e2) {
                        }
                    }
                    break;
            }
            // clips holds one player, so after resource 36 every later id goes to pass 1, and the
            // seven MIDI slots take resources 37 to 43.
            if (pass == 0 && clipIndex >= clips.length) {
                pass++;
            }
            if (pass == 1 && midiIndex >= midiPlayers.length) {
                pass++;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // Runs only after all eight resources have been tried.
        dispatcher.popFrame();
    }

    public final boolean play(int soundId) {
        // Delegates with fixed loop, volume and priority arguments.
        return startPlayer(soundId, 1, 0, false);
    }

    private boolean prepare(int soundId) {
        Player player = findPlayer(soundId);
        // Only kinds whose load-time prefetch failed are readied here.
        if (hasFailed(soundId) && player.getState() != Player.REALIZED) {
            try {
                player.realize();
                player.prefetch();
            } catch (Exception e) {
                // Stopping everything deallocates the players of kinds that loaded fine, and then
                // realize and prefetch are tried once more.
                stopAll();
                try {
                    player.realize();
                    player.prefetch();
                } catch (Exception e2) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean startPlayer(int soundId, int looping, int volume, boolean priorityFlag) {
        try {
            Player player = findPlayer(soundId);
            if (player == null) {
                return false;
            }
            // Refuses a restart of a sound that is still running, and refuses everything when
            // sound is disabled.
            if (currentId == soundId && player.getState() == Player.STARTED || !enabled) {
                return false;
            }
            if (currentId >= 0 && currentId != soundId) {
                // Runs when a different sound was started last, so the newly started sound plays
                // once.
                player.setLoopCount(1);
            }
            if (!prepare(soundId)) {
                return false;
            }
            try {
                player.start();
            } catch (Exception e) {
                try {
                    // A failed start is retried once after all players are stopped.
                    stopAll();
                    player.start();
                } catch (Exception e2) {
                    return false;
                }
            }
            currentId = soundId;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stopClip(int soundId) {
        Player player = findPlayer(soundId);
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // Only kinds whose load-time prefetch succeeded are deallocated; a failed kind's
            // players keep their realized state.
            if (!hasFailed(soundId)) {
                player.deallocate();
            }
        }
        // Cleared whichever id was stopped, so isPlaying is false afterwards for every sound.
        currentId = -1;
    }

    public final void stopAll() {
        // The id arrays stay null until run starts, so calls made earlier do nothing.
        if (clipIds != null) {
            for (int i = 0; i < clipIds.length; i++) {
                stopClip(clipIds[i]);
            }
        }
        if (midiIds != null) {
            for (int i = 0; i < midiIds.length; i++) {
                stopClip(midiIds[i]);
            }
        }
    }

    private Player findPlayer(int soundId) {
        // The upper 16 bits pick the table: 65573 >> 16 = 1 searches the MIDI ids, 36 >> 16 = 0
        // the WAV ids; other kinds give null.
        switch (soundId >> 16) {
            case 0:
                for (int i = 0; i < clipIds.length; i++) {
                    if (clipIds[i] == soundId) {
                        return clips[i];
                    }
                }
                break;
            case 1:
                for (int i = 0; i < midiIds.length; i++) {
                    if (midiIds[i] == soundId) {
                        return midiPlayers[i];
                    }
                }
                break;
        }
        return null;
    }

    private boolean hasFailed(int soundId) {
        // Unknown kinds count as not failed.
        switch (soundId >> 16) {
            case 0:
                return clipFailed;
            case 1:
                return midiFailed;
            default:
                return false;
        }
    }

    public final boolean isPlaying(int soundId) {
        // True only for the most recently started sound while its player reports STARTED.
        if (currentId == soundId) {
            Player player = findPlayer(soundId);
            if (player != null && player.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    public final void setVolume(int soundId, int volume) {
        Player player = findPlayer(soundId);
        if (player != null) {
            try {
                // A player without a volume control returns null, and the resulting exception is
                // ignored, as are levels the control rejects.
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(volume);
            } catch (Exception e) {
            }
        }
    }
}
