/**
 * Stand-in for the vendor add-on SDK's job base class (not available), declaring what SmsSender
 * implements. configure takes {Integer id, String address, String text}; start(0) runs the job.
 */
public abstract class Job {
    public abstract boolean configure(Object[] args);

    public abstract boolean isRunning();

    public abstract void start(byte action);

    public abstract void cancel();
}
