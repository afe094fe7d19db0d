/*
 * Keeps a player's high-score credentials in a record store and sends score-table requests on a
 * background thread. The constructor reads two app properties and a language code, and clears
 * the shared available flag if any of them is missing. It then loads the saved "id:name:code"
 * record. Each request method refuses while busy and falls back to an auth request when no player
 * id is known; otherwise it sets busy and starts a PostThread with a Payload. Package-level static
 * helpers let other code clear busy, install a queue of replies and apply them through
 * parseResponses, which updates the player id, the name and the static score table.
 */

import javax.microedition.rms.RecordStore;

import online.hiscore.client.request.Payload;
import online.hiscore.client.table.ScoreEntry;

public final class ScoreAuthStore {
    private MainCanvas owner;
    private String hiScoreHtml;
    private String tableName;
    private String languageCode;
    private String authCode;
    private String playerName;
    private int playerId;
    /**
     * Set by startRequest and cleared only through clearBusy. While it is true, the submit methods
     * and requestAuth return -1 without sending anything.
     */
    private boolean busy;
    private Payload[] replyQueue;
    /**
     * Static, so a table parsed through one instance is what getScoreTable returns on every
     * instance.
     */
    private static ScoreEntry[] scoreTable;
    private static boolean available;

    static {
        ScoreAuthStore.scoreTable = null;
        ScoreAuthStore.available = false;
    }

    ScoreAuthStore(final MainCanvas owner) {
        this.owner = owner;
        // available is static, so the most recently constructed instance decides what isAvailable
        // reports.
        ScoreAuthStore.available = true;
        this.hiScoreHtml = MainCanvas.getProperty("NAMCO-HISCORE-HTML");
        if (this.hiScoreHtml == null || this.hiScoreHtml.length() == 0) {
            ScoreAuthStore.available = false;
        }
        this.tableName = MainCanvas.getProperty("High-Scores-Table");
        if (this.tableName == null || this.tableName.length() == 0) {
            ScoreAuthStore.available = false;
        }
        this.languageCode = owner.getLanguageCode();
        if (this.languageCode == null) {
            ScoreAuthStore.available = false;
        }
        this.loadRecord();
    }
    
    public static boolean isAvailable() {
        return ScoreAuthStore.available;
    }
    
    public final boolean isBusy() {
        return this.busy;
    }
    
    public final void setAuthCode(final String authCode) {
        this.authCode = authCode;
        this.saveRecord(false);
    }
    
    public final String getAuthCode() {
        return this.authCode;
    }
    
    public final String getPlayerName() {
        return this.playerName;
    }
    
    public final void requestHighScores() {
        if (this.busy) {
            return;
        }
        // Any id below 1 triggers an auth request instead of the type 4 request. That covers the
        // -1 left by an empty store and the 0 left when the store could not be opened.
        if (this.playerId < 1) {
            this.requestAuth();
            return;
        }
        final Payload payload = new Payload();
        payload.type = 4;
        payload.args = new Object[] { this.tableName, new Integer(1) };
        this.startRequest(payload);
    }
    
    public final synchronized ScoreEntry[] getScoreTable() {
        return ScoreAuthStore.scoreTable;
    }
    
    /**
     * Returns -1 while busy, or for an id below 1 after starting an auth request. Returns 0 once
     * the type 1 request is posted.
     */
    public final int submitScore(final int score, final String key, final String data) {
        if (this.busy) {
            return -1;
        }
        if (this.playerId < 1) {
            this.requestAuth();
            return -1;
        }
        // The check string joins id, score and code with no separators: id 12, score 500 and code
        // "abc" give "12500abc".
        this.startRequest(new Payload((byte) 1, new Object[] { this.tableName, key, new Integer(this.playerId), this.authCode, new Integer(score), "" + this.playerId + score + this.authCode, data, new Integer(3) }));
        return 0;
    }
    
    /**
     * Uses the same guards as submitScore and posts a type 5 request with the table name, both
     * strings, 8 and the player id.
     */
    public final int queryFriends(final String key, final String data) {
        if (this.busy) {
            return -1;
        }
        if (this.playerId < 1) {
            this.requestAuth();
            return -1;
        }
        this.startRequest(new Payload((byte) 5, new Object[] { this.tableName, key, new Integer(8), data, new Integer(this.playerId) }));
        return 0;
    }
    
    /**
     * Uses the busy and id -1 guards, posting a type 2 request carrying key, data, option and
     * rowLimit alongside the table name and 1; unused is not sent.
     */
    public final int queryScores(final int unused, final String key, final String data, final int option, final int rowLimit) {
        if (this.busy) {
            return -1;
        }
        if (this.playerId == -1) {
            this.requestAuth();
            return -1;
        }
        this.startRequest(new Payload((byte) 2, new Object[] { this.tableName, key, new Integer(1), data, new Integer(option), new Integer(rowLimit) }));
        return 0;
    }
    
    public final synchronized void waitAndSave() {
        // Waits in 200 ms slices for at most 100 slices, about 20 seconds, and leaves early once
        // busy is false. wait releases this monitor meanwhile. The record is saved whether or not
        // the request finished.
        int tries = 100;
        while (this.busy && tries-- > 0) {
            try {
                this.wait(200L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.saveRecord(false);
    }
    
    private void startRequest(final Payload payload) {
        // busy is raised before the thread starts, so a guarded call made before the thread runs
        // is already refused.
        this.busy = true;
        new PostThread(this, payload).start();
    }
    
    private int requestAuth() {
        if (this.busy) {
            return -1;
        }
        // Sends the table name and the language code taken from the owner in the constructor.
        this.startRequest(new Payload((byte) 0, new Object[] { this.tableName, this.languageCode }));
        return 0;
    }
    
    // The record is stored as "playerId:playerName:authCode".
    private int loadRecord() {
        RecordStore store = null;
        boolean opened = false;
        try {
            store = RecordStore.openRecordStore("authdata", true);
            opened = true;
        }
        catch (Throwable t) {}
        // If the store cannot be opened this returns 0 and the fields keep their Java defaults:
        // playerId 0 and null strings.
        if (!opened || store == null) {
            return 0;
        }
        try {
            if (store.getNumRecords() > 0) {
                final byte[] record;
                if ((record = store.getRecord(1)) != null) {
                    final String text;
                    final int first;
                    // The id runs up to the first colon and the name up to the second, so the name
                    // can't hold a colon while the code keeps any later ones. "12:Ann:abc" gives
                    // 12, "Ann" and "abc". A record without two colons throws, and the method
                    // returns -1.
                    this.playerId = Integer.parseInt((text = new String(record).trim()).substring(0, first = text.indexOf(":")));
                    final int second;
                    this.playerName = text.substring(first + 1, second = text.indexOf(":", first + 1));
                    this.authCode = text.substring(second + 1, text.length());
                }
            }
            else {
                // An empty store yields placeholder credentials: a ten-space code, id -1 and an
                // empty name. Nothing is written here.
                this.authCode = "          ";
                this.playerId = -1;
                this.playerName = "";
            }
            store.closeRecordStore();
        }
        catch (Throwable t2) {
            try {
                store.closeRecordStore();
            }
            catch (Throwable t3) {}
            return -1;
        }
        return 0;
    }
    
    /**
     * Passing true resets the credentials to the same placeholders loadRecord uses, then writes
     * them. Returns -1 if the store can't be opened, -2 if closing fails and 0 otherwise; write
     * errors are swallowed.
     */
    public final int saveRecord(final boolean reset) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("authdata", true);
        }
        catch (Throwable t) {
            return -1;
        }
        if (reset) {
            this.authCode = "          ";
            this.playerId = -1;
            this.playerName = "";
        }
        if (store != null) {
            boolean exists = true;
            try {
                // If getRecord throws, record 1 doesn't exist yet and the record is added instead;
                // in a fresh store it receives ID 1.
                store.getRecord(1);
            }
            catch (Throwable t2) {
                exists = false;
            }
            final String text = "" + this.playerId + ":" + this.playerName + ":" + this.authCode;
            try {
                if (exists) {
                    store.setRecord(1, text.getBytes(), 0, text.getBytes().length);
                }
                else {
                    store.addRecord(text.getBytes(), 0, text.getBytes().length);
                }
            }
            catch (Throwable t3) {}
            try {
                store.closeRecordStore();
            }
            catch (Throwable t4) {
                return -2;
            }
        }
        return 0;
    }
    
    /**
     * These package-level static accessors expose private fields to other classes. clearBusy and
     * setReplyQueue both return the value they assign.
     */
    static String getHiScoreHtml(final ScoreAuthStore store) {
        return store.hiScoreHtml;
    }
    
    static MainCanvas getOwner(final ScoreAuthStore store) {
        return store.owner;
    }
    
    static boolean clearBusy(final ScoreAuthStore store) {
        return store.busy = false;
    }
    
    static Payload[] setReplyQueue(final ScoreAuthStore store, final Payload[] replyQueue) {
        return store.replyQueue = replyQueue;
    }
    
    static boolean parseResponses(final ScoreAuthStore store) {
        // Walks the queue from the last element to the first. Type 0 replies set the player id and
        // name, type 1 replies rebuild the score table, and other types are skipped. The first
        // malformed reply returns false, keeping any changes already applied from later entries.
        int index = store.replyQueue.length;
        while (index-- > 0) {
            switch (store.replyQueue[index].type) {
                case 0: {
                    if (store.replyQueue[index].args[0] instanceof Integer) {
                        store.playerId = ((Integer)store.replyQueue[index].args[0]).intValue();
                        store.playerName = (String)store.replyQueue[index].args[1];
                        continue;
                    }
                    return false;
                }
                case 1: {
                    Object[] fields = null;
                    if (store.replyQueue[index].args[0] instanceof Object[]) {
                        fields = (Object[])store.replyQueue[index].args[0];
                        ((Integer)fields[0]).intValue();
                        final int count = ((Integer)fields[1]).intValue();
                        // Entries start at index 2 as triples of int, string and int, so count may
                        // not exceed (length - 2) / 3. An 8-element array allows at most 2
                        // entries.
                        if (count < 0 || count > (fields.length - 2) / 3) {
                            return false;
                        }
                        if (ScoreAuthStore.scoreTable != null) {
                            // The old table is dropped and collection requested so its entries can
                            // be reclaimed before the new array is allocated.
                            ScoreAuthStore.scoreTable = null;
                            System.gc();
                        }
                        ScoreAuthStore.scoreTable = new ScoreEntry[count];
                        int position = 2;
                        for (int i = 0; i < count; ++i) {
                            ScoreAuthStore.scoreTable[i] = new ScoreEntry(((Integer)fields[position++]).intValue(), (String)fields[position++], ((Integer)fields[position++]).intValue());
                        }
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }
    
}
