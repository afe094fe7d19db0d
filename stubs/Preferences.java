import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the vendor add-on launcher SDK (not available): Buffers binds to it and asks
 * whether the add-on is present, and SmsSender reports through its callback registry. The add-on
 * always counts as present, so the title screen shows its row; launching it only prints a line.
 * Nothing here buys anything.
 */
public class Preferences {
    public static Preferences instance = new Preferences();
    public static final Callbacks callbacks = new Callbacks();

    /**
     * The stand-in needs nothing from its owner.
     */
    public void bind(Canvas owner) {
    }

    public boolean isEnabled(int feature) {
        return true;
    }

    public void reset() {
        System.out.println("[ADDON-STUB] add-on launched (stand-in; nothing bought)");
    }

    /**
     * Receives a job's result: 1 sent, 2 failed.
     */
    public interface Callback {
        void onResult(int code);
    }

    /**
     * Callbacks by job id. An id with no callback gets one that only prints the result.
     */
    public static final class Callbacks {
        private final Hashtable<Integer, Callback> table = new Hashtable<Integer, Callback>();

        public void register(int id, Callback callback) {
            table.put(new Integer(id), callback);
        }

        public Callback findCallback(final int id) {
            Callback callback = table.get(new Integer(id));
            if (callback != null) {
                return callback;
            }
            return new Callback() {
                public void onResult(int code) {
                    System.out.println("[ADDON-STUB] result " + code + " for unregistered id " + id);
                }
            };
        }
    }
}
