/*
 * Keeps small string settings in the "setGr" record store, one record per one-byte key, and opens
 * the store before each read or write and closes it after. Each record holds the key in byte 0 and
 * the value's characters, one byte each, after it. RecordKeyFilter finds the record for a key.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
    private RecordStore store;

    private void openStore() {
        try {
            // Creates the store if it doesn't exist. Any failure leaves store null, and both the
            // read and write paths check for that.
            this.store = RecordStore.openRecordStore("setGr", true);
        } catch (Exception e) {
            this.store = null;
        }
    }

    private void closeStore() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A missing value comes back as -1. A stored value that isn't a decimal integer makes parseInt
     * throw NumberFormatException to the caller.
     */
    public final int readInt(byte key) {
        return Integer.parseInt(this.readString(key));
    }

    private String readString(byte key) {
        this.openStore();
        String result = "-1";
        try {
            if (this.store != null) {
                RecordEnumeration records = this.store.enumerateRecords(new RecordKeyFilter(this, key), null, false);
                if (records.numRecords() > 0) {
                    byte[] data = records.nextRecord();
                    // Skips the key byte and decodes the rest with the platform's default
                    // encoding.
                    result = new String(data, 1, data.length - 1);
                }
                records.destroy();
            }
        } catch (Exception e) {
        }
        this.closeStore();
        return result;
    }

    public final void writeString(byte key, String value) {
        this.openStore();
        try {
            if (this.store != null) {
                char[] chars;
                RecordEnumeration records = this.store.enumerateRecords(new RecordKeyFilter(this, key), null, false);
                byte[] data = new byte[(chars = value.toCharArray()).length + 1];
                for (int i = 0; i < chars.length; ++i) {
                    // Only the low 8 bits of each char are kept, so only characters up to U+00FF
                    // survive, which covers digits and a minus sign.
                    data[i + 1] = (byte)chars[i];
                }
                data[0] = key;
                // An existing record for the key is overwritten in place; otherwise a new record
                // is added.
                if (records.numRecords() > 0) {
                    int recordId = records.nextRecordId();
                    this.store.setRecord(recordId, data, 0, data.length);
                } else {
                    this.store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception _ex) {
        }
        this.closeStore();
    }
}
