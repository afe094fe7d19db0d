/*
 * Holds the sound and vibration settings and runs a background thread that plays sounds through
 * one Mobile Media API Player. play, stopSound, stopAll, pauseAll and resumeAll only append int[]
 * commands to queue under its monitor and notify. run drains those commands, settles on one
 * operation per pass and then, outside the lock, releases or builds the player from bytes fetched
 * through ResourceLoader. state gates playback, with 0 meaning muted, and is saved together with
 * the vibration flag. initialize must run first, because it creates the command vectors and starts
 * the thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class InputHandler implements Drawable2, Runnable {

    /**
     * The playback thread's object. run loops while it is non-null, so shutdown clearing it ends
     * the thread, and pauseAll and resumeAll do nothing while it is null.
     */
    private static InputHandler instance;

    // Commands for the playback thread: {command, sound index, loop count}
    private static Vector[] queue = new Vector[1];

    /**
     * Deferred commands (code 3), held until no player is active and then requeued one at a time
     * as play commands. A play that takes over or a stop-all clears them.
     */
    private static Vector[] pending = new Vector[1];

    /**
     * Volume level per sound index, handed to VolumeControl.setLevel when that sound starts. There
     * is one value per soundTable row.
     */
    private static final int[] volumes = {80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80};

    /**
     * Only channel 0 exists. The entry is null when no player is loaded.
     */
    private static Player[] players = new Player[1];

    /**
     * Set by the pause command. While true, run neither starts nor stops a player for play or stop
     * commands, so those requests are lost rather than deferred.
     */
    private static boolean suspended;

    /**
     * Index of the sound on channel 0, or -1 when idle. initialize and releasePlayer set it to -1.
     */
    private static int[] currentSounds = new int[1];

    /**
     * Priority of the playing sound, and -1 after releasePlayer so that any sound may start. A
     * play command whose soundTable priority is lower is ignored.
     */
    private static int[] currentPriorities = new int[1];

    /**
     * Loop count the current player was started with. A value of 1 lets run notice when a one-shot
     * sound has finished and free its player.
     */
    private static int[] loopCounts = new int[1];

    private static boolean vibrationEnabled;

    /**
     * Sound setting: 0 is muted and 1 is on. toggleSound cycles between the two.
     */
    private static int state;

    /**
     * Sound setting that enableSound restores. It is also the value that load reads back.
     */
    private static int savedState;

    public static int getSoundIcon() {
        if (state == 1) {
            return 394;
        }
        return 392;
    }

    /**
     * Shares the 392 result with the muted case of getSoundIcon.
     */
    public static int getVibrateIconId() {
        if (vibrationEnabled) {
            return 391;
        }
        return 392;
    }

    /**
     * Cycles state from 0 to 1 and back to 0. From 1 the increment gives 2, which wraps to 0 and
     * also queues a stop, so no sound keeps playing while muted.
     */
    public static void toggleSound() {
        if (++state > 1) {
            state = 0;
            stopAll();
        }
    }

    /**
     * Has no effect unless muted. It restores savedState, falling back to 1 when savedState is 0,
     * as after disableSound was called while already muted or after load read a 0.
     */
    public static void enableSound() {
        if (state == 0) {
            state = savedState == 0 ? 1 : savedState;
        }
    }

    /**
     * Remembers the current state for enableSound, then mutes and stops playback.
     */
    public static void disableSound() {
        savedState = state;
        state = 0;
        stopAll();
    }

    /**
     * Turning vibration on buzzes once as feedback; vibrate halves 500 to 250 ms.
     */
    public static void toggleVibration() {
        vibrationEnabled = !vibrationEnabled;
        if (vibrationEnabled) {
            vibrate(500);
        }
    }

    /**
     * Sets defaults without changing state, so sound stays as it is until enableSound picks up
     * savedState 1.
     */
    public static void resetSettings() {
        vibrationEnabled = true;
        savedState = 1;
    }

    /**
     * Loads into savedState, not state, so the loaded value takes effect only on enableSound.
     */
    public static void load(DataInputStream dataInputStream) throws IOException {
        vibrationEnabled = dataInputStream.readBoolean();
        savedState = dataInputStream.readInt();
    }

    /**
     * Writes the live state, which load loads back as savedState.
     */
    public static void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(vibrationEnabled);
        dataOutputStream.writeInt(state);
    }

    /**
     * Halves the requested duration, so vibrate(500) buzzes for 250 ms. Does nothing while
     * vibration is off.
     */
    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            Display.getDisplay(App.instance).vibrate(duration / 2);
        }
    }

    /**
     * Indexed by soundTable column 1.
     */
    private static final String[] mimeTypes = {"audio/midi", "audio/amr", "audio/X-wav"};

    // Per sound: {resource id, mime type index, priority, keep cached, group, queue index}
    private static final int[][] soundTable = {{307, 2, 4, 1, 0, 0}, {-1, 2, 4, 0, 0, 0}, {-1, 2, 4, 0, 0, 0}, {308, 2, 4, 0, 0, 0}, {309, 2, 4, 0, 0, 0}, {310, 2, 4, 0, 0, 0}, {311, 2, 4, 1, 0, 0}, {-1, 2, 0, 0, 0, 0}, {-1, 2, 0, 0, 1, 0}, {-1, 2, 0, 0, 1, 0}, {-1, 2, 0, 0, 1, 0}, {-1, 2, 0, 0, 0, 0}, {-1, 2, 0, 0, 0, 0}, {312, 0, 4, 0, 1, 0}, {313, 0, 4, 1, 0, 0}, {314, 0, 4, 0, 1, 0}};

    /**
     * Must run before any command is queued, because the vectors in queue and pending are created
     * here. The loop body runs once, for channel 0. state is set to 0, so sound stays muted until
     * enableSound or toggleSound.
     */
    public static void initialize() {
        InputHandler.instance = new InputHandler();
        int channel = 1;
        while (channel-- > 0) {
            InputHandler.currentSounds[0] = -1;
            InputHandler.queue[0] = new Vector();
            InputHandler.pending[0] = new Vector();
        }
        InputHandler.suspended = false;
        InputHandler.state = 0;
        new Thread(InputHandler.instance).start();
    }

    /**
     * 459059 is 0x70133, so markRange marks ids 307 through 314, every resource id in soundTable,
     * for dropping both bytes and objects. setFlag then replaces those marks with a bytes request
     * on each playable group 0 row, and release performs the load. As a result ids 307, 308, 309,
     * 310, 311 and 313 are read, while 312 and 314 are freed. Load failures are ignored, and
     * nothing happens while muted.
     */
    public static void loadRaceSounds() {
        if (InputHandler.state == 0) {
            return;
        }
        ResourceLoader.markRange(459059, 3);
        for (int i = InputHandler.soundTable.length; --i >= 0;) {
            if (InputHandler.soundTable[i][4] == 0 && isPlayable(i)) {
                ResourceLoader.setFlag(InputHandler.soundTable[i][0], 1);
            }
        }
        try {
            ResourceLoader.release();
        } catch (Exception ex) {
        }
    }

    /**
     * Same as loadRaceSounds, but for group 1 rows.
     */
    public static void loadMenuSounds() {
        if (InputHandler.state == 0) {
            return;
        }
        ResourceLoader.markRange(459059, 3);
        for (int i = InputHandler.soundTable.length; --i >= 0;) {
            // Only rows 13 and 15 are both group 1 and playable, so ids 312 and 314 are loaded and
            // the other sound ids are dropped.
            if (InputHandler.soundTable[i][4] == 1 && isPlayable(i)) {
                ResourceLoader.setFlag(InputHandler.soundTable[i][0], 1);
            }
        }
        try {
            ResourceLoader.release();
        } catch (Exception ex) {
        }
    }

    /**
     * Queues a stop, then clears instance so that the run loop ends at its next check.
     */
    public static void shutdown() {
        stopAll();
        InputHandler.instance = null;
    }

    /**
     * Frees the rows marked keep cached, which are rows 0, 6 and 14 (ids 307, 311 and 313) and
     * whose bytes run otherwise leaves in the cache. kinds 3 clears both the bytes and the decoded
     * objects.
     */
    public static void dropCachedSounds() {
        for (int i = InputHandler.soundTable.length; --i >= 0;) {
            if (InputHandler.soundTable[i][3] == 1) {
                ResourceLoader.clearCache(InputHandler.soundTable[i][0], 3);
            }
        }
    }

    /**
     * Returns false for every sound while muted. The rejected indices are exactly the soundTable
     * rows whose resource id is -1.
     */
    private static boolean isPlayable(int index) {
        if (InputHandler.state == 0) {
            return false;
        }
        switch (index) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Queues the command on the queue named by soundTable column 5, which is 0 for every row. A
     * loop count of -1 makes the Player repeat indefinitely, while 1 plays once and lets run free
     * the player when it ends.
     */
    public static void play(int index, boolean loop) {
        if (!isPlayable(index)) {
            return;
        }
        synchronized (InputHandler.queue) {
            InputHandler.queue[InputHandler.soundTable[index][5]].addElement(new int[]{0, index, loop ? -1 : 1});
            InputHandler.queue.notify();
        }
    }

    /**
     * Not gated by state, so it still stops playback while muting. The stop command clears pending
     * sounds and releases the player.
     */
    public static void stopAll() {
        synchronized (InputHandler.queue) {
            int channel = 1;
            while (channel-- > 0) {
                InputHandler.queue[0].addElement(new int[]{1, -1, -1});
            }
            InputHandler.queue.notify();
        }
    }

    /**
     * Acts only if, when run reaches this command, index is still the sound being tracked.
     * Otherwise the command is discarded.
     */
    public static void stopSound(int index) {
        synchronized (InputHandler.queue) {
            InputHandler.queue[InputHandler.soundTable[index][5]].addElement(new int[]{2, index, -1});
            InputHandler.queue.notify();
        }
    }

    /**
     * The pause command sets suspended and releases the player. It also ends the current drain, so
     * commands queued behind it wait for the next pass.
     */
    public static void pauseAll() {
        if (InputHandler.instance == null) {
            return;
        }
        synchronized (InputHandler.queue) {
            int channel = 1;
            while (channel-- > 0) {
                InputHandler.queue[0].addElement(new int[]{4, -1, -1});
            }
            InputHandler.queue.notify();
        }
    }

    /**
     * Clears suspended but does not restart what played before the pause, so a new play call is
     * needed.
     */
    public static void resumeAll() {
        if (InputHandler.instance == null) {
            return;
        }
        synchronized (InputHandler.queue) {
            int channel = 1;
            while (channel-- > 0) {
                InputHandler.queue[0].addElement(new int[]{5, -1, -1});
            }
            InputHandler.queue.notify();
        }
    }

    /**
     * Deallocates only in state 300, which is PREFETCHED, then closes the player. After that it
     * clears the channel's bookkeeping so that the next play of any priority can start.
     */
    private static void releasePlayer() {
        if (InputHandler.players[0] != null) {
            try {
                InputHandler.players[0].stop();
                if (InputHandler.players[0].getState() == 300) {
                    InputHandler.players[0].deallocate();
                }
                InputHandler.players[0].close();
                InputHandler.players[0] = null;
                InputHandler.loopCounts[0] = 0;
                InputHandler.currentSounds[0] = -1;
                InputHandler.currentPriorities[0] = -1;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Each pass waits up to 200 ms for a command, drains the queue into a single decision and then
     * acts on it without holding the lock, so callers never block on player calls. The local sound
     * and priority start from the playing sound and are updated by each command, so later commands
     * in one batch are judged against earlier ones.
     */
    @Override
    public final void run() {
        while (InputHandler.instance != null) {
            int channel = 1;
            while (channel-- > 0) {
                int operation = -1;
                int sound = InputHandler.currentSounds[0];
                int priority = InputHandler.currentPriorities[0];
                int loopCount = 1;
                synchronized (InputHandler.queue) {
                    try {
                        if (InputHandler.queue[0].size() == 0) {
                            // The timed wait also returns without a notify, so finished one-shot
                            // sounds and pending entries are still checked roughly every 230 ms.
                            InputHandler.queue.wait(200L);
                        }
                    } catch (InterruptedException ex) {
                    }
                    boolean done = false;
                    while (InputHandler.queue[0].size() > 0 && !done) {
                        final int[] command = (int[]) InputHandler.queue[0].firstElement();
                        InputHandler.queue[0].removeElementAt(0);
                        switch (command[0]) {
                            case 0: {
                                // Equal or higher priority takes over. For example, a priority 4
                                // sound replaces another priority 4 sound, while a priority 0
                                // sound is ignored during it.
                                if (InputHandler.soundTable[command[1]][2] >= priority) {
                                    InputHandler.pending[0].removeAllElements();
                                    sound = command[1];
                                    priority = InputHandler.soundTable[command[1]][2];
                                    loopCount = command[2];
                                    boolean restart;
                                    // Sounds 7 to 10 restart even when they are already current.
                                    // Any other sound that is already playing keeps running,
                                    // because operation is set back to -1.
                                    switch (sound) {
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10: {
                                            restart = true;
                                            break;
                                        }
                                        default: {
                                            restart = false;
                                            break;
                                        }
                                    }
                                    if (restart || sound != InputHandler.currentSounds[0]) {
                                        operation = 0;
                                        break;
                                    }
                                    operation = -1;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                InputHandler.pending[0].removeAllElements();
                                sound = -1;
                                priority = -1;
                                loopCount = command[2];
                                operation = 1;
                                break;
                            }
                            case 2: {
                                // Compared with the local sound, so a stop for a sound that an
                                // earlier command in this batch replaced does nothing.
                                if (sound == command[1]) {
                                    sound = (priority = -1);
                                    loopCount = command[2];
                                    operation = 1;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // Deferred until the player is idle; the promotion happens at the
                                // end of the pass.
                                InputHandler.pending[0].addElement(command);
                                break;
                            }
                            case 4: {
                                InputHandler.suspended = true;
                                operation = 4;
                                // Stops draining so that pause or resume takes effect before any
                                // later command.
                                done = true;
                                break;
                            }
                            case 5: {
                                InputHandler.suspended = false;
                                operation = 5;
                                done = true;
                                break;
                            }
                        }
                    }
                }
                // While suspended, play and stop decisions are discarded rather than applied.
                if (!InputHandler.suspended && (operation == 0 || operation == 1)) {
                    releasePlayer();
                    if (operation == 0) {
                        Player player = null;
                        try {
                            byte[] bytes = null;
                            try {
                                // When the bytes are not cached, the first release finishes and
                                // rewinds any loader pass, setFlag requests this entry, and the
                                // second release reads it.
                                if (ResourceLoader.getBytes(InputHandler.soundTable[sound][0]) == null) {
                                    ResourceLoader.release();
                                    ResourceLoader.setFlag(InputHandler.soundTable[sound][0], 1);
                                    ResourceLoader.release();
                                }
                                bytes = ResourceLoader.getBytes(InputHandler.soundTable[sound][0]);
                                // Rows not marked keep cached drop the loader's copy at once. The
                                // local bytes array still supplies the player.
                                if (InputHandler.soundTable[sound][3] == 0) {
                                    ResourceLoader.clearCache(InputHandler.soundTable[sound][0], 1);
                                }
                            } catch (Exception ex2) {
                            }
                            (player = Manager.createPlayer(new ByteArrayInputStream(bytes), InputHandler.mimeTypes[InputHandler.soundTable[sound][1]])).realize();
                            ((VolumeControl) player.getControl("VolumeControl")).setLevel(InputHandler.volumes[sound]);
                            // The Player lifecycle needs volume to be set after realize and the
                            // loop count to be set before start.
                            player.setLoopCount(loopCount);
                            player.prefetch();
                            player.start();
                            // The channel state is recorded only after start succeeds, so a
                            // failure leaves currentSounds at the -1 set by releasePlayer.
                            InputHandler.loopCounts[0] = loopCount;
                            InputHandler.players[0] = player;
                            InputHandler.currentSounds[0] = sound;
                            InputHandler.currentPriorities[0] = InputHandler.soundTable[sound][2];
                        } catch (Exception ex3) {
                            // Closes a half-built player, and the requested sound is then not
                            // played.
                            if (player != null) {
                                player.close();
                            }
                        }
                    }
                } else if (operation == 4) {
                    releasePlayer();
                } else if (operation != 5 && operation == -1) {
                    // A one-shot player back in state 300, PREFETCHED, has finished, so it is
                    // freed. Looping players have loopCounts -1 and are not freed here.
                    if (InputHandler.players[0] != null && InputHandler.loopCounts[0] == 1 && InputHandler.players[0].getState() == 300) {
                        releasePlayer();
                    }
                    // When idle, the oldest pending command is rewritten in place to code 0 and
                    // requeued. The next pass then plays it like any play request, including the
                    // priority check.
                    if (InputHandler.players[0] == null && InputHandler.pending[0].size() > 0 && !InputHandler.suspended) {
                        final int[] command;
                        (command = (int[]) InputHandler.pending[0].firstElement())[0] = 0;
                        InputHandler.queue[0].addElement(command);
                        InputHandler.pending[0].removeElementAt(0);
                    }
                }
            }
            try {
                // Paces the outer loop between passes.
                Thread.sleep(30L);
            } catch (Exception ex4) {
            }
        }
    }
}
