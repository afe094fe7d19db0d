
/*
 * Keeps the music and vibration settings and runs one background thread that plays a single sound
 * at a time through the Mobile Media API. Public calls turn requests into int[] commands {action,
 * table row, loop count}, append them to queues[0] under the queues lock and wake the thread. run
 * drains them, settles which sound wins by priority, then closes the current Player and builds a
 * new one from bytes fetched through ResourceLoader. Sounds added with queueSound wait in
 * pendingQueues until no player is left. startThread must run first, since it creates the queues
 * and the thread, and shutdown ends the thread's loop.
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

public final class SoundPlayer
implements MidletHooks, Runnable {

/**
 * Non-null while the playback thread should keep running; pauseAll, suspendAll and resumeAll do
 * nothing without it.
 */
private static SoundPlayer instance;
/**
 * Commands waiting for the thread; the queues array also serves as the lock and the wait/notify
 * monitor.
 */
private static Vector[] queues = new Vector[1];
/**
 * QUEUE commands held back until the current sound ends; an accepted PLAY or a STOP clears them.
 */
private static Vector[] pendingQueues = new Vector[1];
private static Player[] players = new Player[1];

/**
 * Set by PAUSE and cleared by RESUME; while set, the thread starts no new sound.
 */
private static boolean paused;
/**
 * Row of the sound playing now, or -1; used to ignore a repeat PLAY of the same row.
 */
private static int[] playingIndex = new int[1];
/**
 * Priority of the playing sound; a PLAY needs at least this value to take over, and the -1 left by
 * closePlayer lets any sound in.
 */
private static int[] playingPriority = new int[1];
/**
 * Loop count of the playing sound; only one-shot players (count 1) are closed when they return to
 * PREFETCHED.
 */
private static int[] playingLoops = new int[1];
private static boolean vibrateEnabled;
/**
 * 0 means sound off, 1 on.
 */
private static int soundState;
/**
 * State brought back by enableSound; set by disableSound, readSettings and resetSettings.
 */
private static int savedState;

/**
 * Indexed by column 1 of soundTable.
 */
private static final String[] mimeTypes = {
"audio/midi",
"audio/amr",
"audio/X-wav"
};

// columns: resource id, mime type index, priority, keep cached, preload group, queue
private static final int[][] soundTable = {
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 4, 0, 0, 0},
{-1, 2, 0, 0, 0, 0},
{-1, 2, 0, 0, 1, 0},
{-1, 2, 0, 0, 1, 0},
{-1, 2, 0, 0, 1, 0},
{-1, 2, 0, 0, 0, 0},
{-1, 2, 0, 0, 0, 0},
{227, 0, 4, 0, 1, 0},
{228, 0, 4, 1, 0, 0},
{229, 0, 4, 0, 1, 0}
};

public static int getMusicStatus() {
    if (soundState == 1) return 306;
      else return 304;
}
 
public static int getVibrateStatus() {
    if (vibrateEnabled) return 303;
      else  return 304;
}
 
public static void toggleMusic() {
    // Cycles soundState 0 to 1 and back to 0; wrapping to 0 also queues a STOP.
    soundState++;
        if (soundState > 1)  {
        soundState = 0;
        stopAll();
    }
}
 
public static void enableSound() {
    // Acts only while off; a savedState of 0 falls back to 1, so sound ends up on.
    if (soundState == 0)  soundState = savedState != 0 ? savedState : 1;
}
 
public static void disableSound() {
    // Kept so enableSound can bring back the state in effect before disableSound.
    savedState = soundState;
    soundState = 0;
    stopAll();
}
 
public static void toggleVibrate() {
    vibrateEnabled = !vibrateEnabled;
    // A short buzz confirms the new on state; vibrate checks the flag itself.
    if (vibrateEnabled) vibrate(500);
}
 
public static void resetSettings() {
    // Defaults: vibration on, and sound on at the next enableSound.
    vibrateEnabled = true;
    savedState = 1;
}
 
/**
 * The loaded value goes to savedState, so sound stays off until enableSound runs.
 */
public static void readSettings(DataInputStream dis) throws IOException {
    vibrateEnabled = dis.readBoolean();
    savedState = dis.readInt();
}
 
public static void writeSettings(DataOutputStream dos) throws IOException {
    dos.writeBoolean(vibrateEnabled);
    // Writes the live state, which readSettings later loads into savedState.
    dos.writeInt(soundState);
}
 
public static void vibrate(int duration) {
    // App.instance must be set, since the display is looked up from it.
    if (vibrateEnabled)
        Display.getDisplay(App.instance).vibrate(duration);
}
 
public static void startThread() {
    instance = new SoundPlayer();
    int i = 1;
        while (i-- > 0) {
        // Runs once, for the single queue slot.
        playingIndex[0] = -1;
        queues[0] = new Vector();
        pendingQueues[0] = new Vector();
    }
    paused = false;
    // Starts with sound off; enableSound turns it on from savedState.
    soundState = 0;
    new Thread(instance).start();
}
 
public static void preloadMusic() {
        if (soundState == 0) return;
    
    // 131299 is 2<<16 | 227, so ids 227 to 229 are marked to be dropped on the next load unless
    // setFlag requests them below.
    ResourceLoader.markRange(131299, 3);
    // Requests rows of preload group 0 that isPlayable accepts; with the table above that is row
    // 14, id 228.
    for (int i = soundTable.length; --i >= 0;) {
        if (soundTable[i][4] == 0 && isPlayable(i))
        ResourceLoader.setFlag(soundTable[i][0], 1);
    }
        try {
            // Load failures are ignored; playback fetches missing bytes itself when a sound
            // starts.
            ResourceLoader.release();
            return;
        } catch (Exception _ex) {
            return;
        }
}
 
public static void preloadEffects() {
        if (soundState == 0) return;
    
    // Same marking as preloadMusic, but group 1 rows are requested here, which are rows 13 and 15,
    // ids 227 and 229.
    ResourceLoader.markRange(131299, 3);
    for (int i = soundTable.length; --i >= 0;)
        if (soundTable[i][4] == 1 && isPlayable(i))
        ResourceLoader.setFlag(soundTable[i][0], 1);
        try {
            ResourceLoader.release();
            return;
        } catch (Exception _ex) {
            return;
        }
}
 
public static void shutdown() {
    stopAll();
    // Clearing instance ends run's outer loop at its next check.
    instance = null;
}
 
public static void releaseCached() {
    // Only row 14 (id 228) has column 3 set, so only its cache entry is cleared, with mask 3.
    for (int i = soundTable.length; --i >= 0;)
        if (soundTable[i][3] == 1) ResourceLoader.clearCache(soundTable[i][0], 3);
}
 
private static boolean isPlayable(int id) {
        // Takes a soundTable row, not a resource id; rows 0 to 12 have no resource (-1) and are
        // never playable, and nothing plays while sound is off.
        if (soundState == 0) return false;
    
    switch (id) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        return false;
    }
    return true;
}
 
public static void playSound(int id, boolean loop) {
    if (!isPlayable(id)) return;
    synchronized (queues) {
    // Loop count -1 makes the Player repeat indefinitely; 1 plays once.
    queues[soundTable[id][5]].addElement(new int[] { 0, id, loop ? -1 : 1 });
    queues.notify();
    }
}
 
public static void queueSound(int id, boolean loop) {
    if (!isPlayable(id)) return;
    synchronized (queues) {
    // A QUEUE command waits in pendingQueues until no player is left, then comes back as a PLAY.
    queues[soundTable[id][5]].addElement(new int[] { 3, id, loop ? -1 : 1 });
    queues.notify();
    }
}
 
public static void stopAll() {
    synchronized (queues) {
        int i = 1;
            while (i-- > 0) queues[0].addElement(new int[] { 1, -1, -1 });
        queues.notify();
        }
}
 
public static void stopSound(int id) {
    synchronized (queues) {
    // No isPlayable check here, so id must be a valid soundTable row; the stop takes effect only
    // if that row is playing or was just chosen.
    queues[soundTable[id][5]].addElement(new int[] { 2, id, -1 });
    queues.notify();
    }
}
 
public static void pauseAll() {
    if (instance == null) return;
    synchronized (queues) {
       int i = 1;
            while (i-- > 0) queues[0].addElement(new int[] { 4, -1, -1 });
       queues.notify();
    }
}
 
public static void suspendAll() {
    if (instance == null) return;
    int i = 1;
    while (i-- > 0) closePlayer();
    pauseAll();
}
 
public static void resumeAll() {
    if (instance == null) return;
    synchronized (queues) {
       int i = 1;
            while(i-- > 0) queues[0].addElement(new int[] { 5, -1, -1 });
       queues.notify();
    }
}
 
private static void closePlayer() {
        // If stop or close throws, the remaining fields keep their old values.
        if (players[0] != null) try {
            players[0].stop();
            players[0].close();
            players[0] = null;
            playingLoops[0] = 0;
            playingIndex[0] = -1;
            playingPriority[0] = -1;
        } catch (Exception _ex) {
        }
}
 
    public final void run() {
        // Runs until shutdown clears instance.
        while (instance != null) {
            // Runs once per pass, for the single channel.
            for (int i = 1; i-- > 0;) {
                int action = -1;
                // Starts from the playing sound so that a PLAY has to match or beat its priority.
                int newIndex = playingIndex[0];
                int newPriority = playingPriority[0];
                int newLoops = 1;
                synchronized (queues) {
                    try {
                        // Waits at most 200 ms, so finished sounds and pending entries are checked
                        // even when no command arrives.
                        if (queues[0].size() == 0)
                            queues.wait(200);
                    } catch (InterruptedException ex) { }
                    boolean done = false;
                    // PAUSE and RESUME end the drain so they act at once; commands after them stay
                    // for the next pass.
                    while (queues[0].size() > 0 && !done) {
                        int[] cmd = (int[])queues[0].firstElement();
                        queues[0].removeElementAt(0);
                        switch (cmd[0]) {
                            case 0: // PLAY
                                // Ties win: with a priority 4 sound playing another priority 4
                                // PLAY replaces it, while a priority 0 PLAY is ignored; an
                                // accepted PLAY discards the pending QUEUE commands.
                                if (soundTable[cmd[1]][2] >= newPriority) {
                                    pendingQueues[0].removeAllElements();
                                    newIndex = cmd[1];
                                    newPriority = soundTable[cmd[1]][2];
                                    newLoops = cmd[2];
                                    // these sounds restart even when already playing
                                    boolean restart = false;
                                    switch (newIndex) {
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            restart = true;
                                            break;
                                        default:
                                            restart = false;
                                    }
                                    // A row already playing keeps going and the action stays -1,
                                    // except rows 7 to 10, which restart.
                                    if (!restart && newIndex == playingIndex[0]) {
                                        action = -1;
                                    } else action = 0;
                                }
                                continue;
                            case 1: // STOP
                                pendingQueues[0].removeAllElements();
                                newIndex = -1;
                                newPriority = -1;
                                newLoops = cmd[2];
                                action = 1;
                                continue;
                            case 2: // STOP_ONE
                                // Compares with newIndex, so it can also cancel a PLAY accepted
                                // earlier in the same drain.
                                if (newIndex == cmd[1]) {
                                    action = 1;
                                    newPriority = -1;
                                    newIndex = -1;
                                    newLoops = cmd[2];
                                }
                                continue;
                            case 3: // QUEUE
                                pendingQueues[0].addElement(cmd);
                                continue;
                            case 4: // PAUSE
                                paused = true;
                                action = 4;
                                done = true;
                                continue;
                            case 5: // RESUME
                                paused = false;
                                action = 5;
                                done = true;
                                continue;
                        }
                    }
                }
                // While paused, PLAY and STOP results are dropped; otherwise only PAUSE, RESUME
                // and passes with no action take this branch.
                if (paused || (action != 0 && action != 1)) {
                    if (action == 4) {
                        closePlayer();
                    } else if (action != 5 && action == -1) {
                        // A one-shot player back in PREFETCHED (state 300) has finished, so it is
                        // closed to free the channel.
                        if (players[0] != null && playingLoops[0] == 1) {
                            if (players[0].getState() == 300)
                                closePlayer(); // PREFETCHED
                        }
                        // With the channel free, the oldest pending sound is requeued as a PLAY
                        // and starts on the next pass.
                        if (players[0] == null && pendingQueues[0].size() > 0 && !paused) {
                            int[] cmd = (int[])pendingQueues[0].firstElement();
                            cmd[0] = 0; // PLAY
                            queues[0].addElement(cmd);
                            pendingQueues[0].removeElementAt(0);
                        }
                    }
                } else {
                    // Both PLAY and STOP close the current player first.
                    closePlayer();
                    if (action == 0) {
                        Player player = null;
                        try {
                            byte[] data = null;
                            try {
                                byte[] soundData = ResourceLoader.getBytes(soundTable[newIndex][0]);
                                if (soundData == null) {
                                    // Not cached yet, so the bytes are requested and loaded
                                    // through release.
                                    ResourceLoader.release();
                                    ResourceLoader.setFlag(soundTable[newIndex][0], 1);
                                    ResourceLoader.release();
                                }
                                data = ResourceLoader.getBytes(soundTable[newIndex][0]);
                                // Rows with column 3 of 0 clear their cached bytes with mask 1
                                // once the data has been read.
                                if (soundTable[newIndex][3] == 0)
                                    ResourceLoader.clearCache(soundTable[newIndex][0], 1);
                            } catch (Exception _ex) { }
                            player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[soundTable[newIndex][1]]);
                            // The player is realized before getControl is called; 80 is on
                            // VolumeControl's 0 to 100 scale.
                            player.realize();
                            ((VolumeControl)player.getControl("VolumeControl")).setLevel(80);
                            player.setLoopCount(newLoops);
                            player.prefetch();
                            player.start();
                            // State is recorded only after start succeeds; on failure the fields
                            // keep what closePlayer left.
                            playingLoops[0] = newLoops;
                            players[0] = player;
                            playingIndex[0] = newIndex;
                            playingPriority[0] = soundTable[newIndex][2];
                        } catch (Exception _ex) {
                            // A player that failed partway through setup is closed here.
                            if (player != null) player.close();
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (Exception _ex) { }
            }
        }
    }
}
