import java.util.Date;

public final class Descriptor
{
    public int code;
    public String label;
    public int flags;

    public Descriptor(int code, String label, int flags) {
        this(code, label, flags, null);
    }

    /**
     * The Date argument is ignored. The public constructor passes null.
     */
    private Descriptor(int code, String label, int flags, Date unused) {
        this.code = code;
        this.label = label;
        this.flags = flags;
    }
}
