/*
 * A record filter that accepts records whose first byte equals the key passed to the constructor;
 * the store argument is ignored.
 */
import javax.microedition.rms.RecordFilter;

public final class RecordKeyFilter
implements RecordFilter
{
    private byte key;

    public RecordKeyFilter(SettingsStore store, byte key) {
        this.key = key;
    }

    public final boolean matches(byte[] blob) {
        if (blob[0] == this.key) {
            return true;
        }
        return false;
    }
}
