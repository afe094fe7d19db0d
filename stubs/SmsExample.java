/**
 * Example doing the add-on SDK's part for SmsSender: registers a callback, configures SmsSender
 * with an id, a number and a text, and prints the result (1 sent into the outbox, 2 not sent).
 * Usage: java -cp target/classes:$(cat target/emu.cp) SmsExample [number [text]]
 */
public final class SmsExample {
    public static void main(String[] args) throws InterruptedException {
        String number = args.length > 0 ? args[0] : "+15550100";
        String text = args.length > 1 ? args[1] : "hello from SmsSender";
        final int[] result = new int[1];
        Preferences.callbacks.register(7, new Preferences.Callback() {
            public void onResult(int code) {
                synchronized (result) {
                    result[0] = code;
                    result.notifyAll();
                }
            }
        });
        new SmsSender().configure(new Object[] {new Integer(7), number, text});
        synchronized (result) {
            long end = System.currentTimeMillis() + 10000L;
            while (result[0] == 0 && System.currentTimeMillis() < end) {
                result.wait(end - System.currentTimeMillis());
            }
        }
        System.out.println("result " + result[0]);
    }
}
