/*
 * Keeps five byte records in a store named myStore: data records at IDs 1 to 4 and a four-byte
 * record at ID 5. initStore must run first, creating the store and records on first use;
 * saveRecords then overwrites them in place and loadRecords reads them back. Each method opens and
 * closes the store itself and ignores every exception.
 */
import javax.microedition.rms.RecordStore;

/**
 * This class uses the RMS API to store and retrieve records
 */
public final class RecordStorage {

    private RecordStore store = null;
    private static byte[] defaultRecord = {
        0, 0, 0, 0
    };

    public final void initStore() {
        try {
            store = RecordStore.openRecordStore("myStore", true);
            
            if (store.getNumRecords() == 0) {
                // Add the initial records
                byte[][] initialRecords = {
                    {
                        45, 33, 46, 42, 53
                    }, {
                        42, 47, 40, 46
                    }, {
                        51, 33, 45
                    }, {
                        45, 33, 50, 51
                    }
                };
                // Record IDs start at 1, so the four data records get IDs 1 to 4 in order.
                for (int i = 0; i < 4; i++) {
                    store.addRecord(initialRecords[i], 0, initialRecords[i].length);
                }
                
                // The fifth record holds the four default bytes
                store.addRecord(defaultRecord, 0, 4);
            }
            
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final void saveRecords(byte[][] recs) {
        try {
            store = RecordStore.openRecordStore("myStore", true);
            for (int i = 0; i < recs.length; i++) {
                // setRecord only replaces existing IDs, so a save before initStore fails and the
                // catch drops it.
                store.setRecord(i + 1, recs[i], 0, recs[i].length);
            }
            
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final byte[][] loadRecords() {
        byte[][] records = null;
    
        // Open and close the existing store once
        try {
            store = RecordStore.openRecordStore("myStore", false);
            store.closeRecordStore();
        } catch (Exception exception) {
        }
        
        // Read the four records and the fifth one into the defaults
        try {
            store = RecordStore.openRecordStore("myStore", false);
            if (store.getNumRecords() > 0) {
                records = new byte[4][];
                // Reads IDs 4 down to 1; a failure part way returns the array with the higher
                // slots filled and the lower ones null.
                for (int i = 3; i >= 0; i--) {
                    records[i] = new byte[store.getRecordSize(i + 1)];
                    store.getRecord(i + 1, records[i], 0);
                }

                // Record 5 goes into the static defaultRecord array, not the result.
                store.getRecord(5, defaultRecord, 0);
            }
            
            store.closeRecordStore();
        } catch (Exception exception) {
        }
        
        return records;
    }
}
