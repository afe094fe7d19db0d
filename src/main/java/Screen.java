/*
 * One message of the online hi-score exchange: a request built by AuthStore or a reply frame
 * decoded by Codec and applied by AuthStore.processQueue. type selects the message, args holds
 * its values (Integer, String, Object[] or null).
 */
final class Screen {
    byte type;
    Object[] args;

    Screen() {
    }

    Screen(byte type, Object[] args) {
        this.type = type;
        this.args = args;
    }
}
