/*
 * Plain mutable holder for a rank, a name and a time value, set through the constructors and read
 * as public fields.
 */
import java.util.Date;

public final class Descriptor
{
    public int rank;
    public String name;
    public int time;

    public Descriptor(int rank, String name, int time) {
        this(rank, name, time, null);
    }

    private Descriptor(int rank, String name, int time, Date unused) {
        this.rank = rank;
        this.name = name;
        this.time = time;
    }
}
