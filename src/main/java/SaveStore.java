import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The record store: records 0-2 hold the hero slots, record 3 the global state.
// Record n is kept under the RMS record id n + 1.
class SaveStore {

    private static final String NAME = "PuzzleQuest2";

    // The on/off option saved in the global record
    private static boolean enabled = false;

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean on) {
        enabled = on;
    }

    // Returns the bytes of record n, or null if it was never written
    static ByteArrayInputStream readRecord(int n) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            if (n + 1 < store.getNextRecordID()) {
                data = store.getRecord(n + 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return data == null ? null : new ByteArrayInputStream(data);
    }

    static void writeRecord(int n, ByteArrayOutputStream baos) throws RecordStoreException {
        byte[] data = baos.toByteArray();
        RecordStore store = RecordStore.openRecordStore(NAME, true);
        try {
            while (store.getNextRecordID() <= n + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(n + 1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
