/*
 * Persists five records in the store named myStore: four variable-length byte arrays plus a 4-byte
 * extra record held in a static array. initStore seeds defaults only when the store has no
 * records, saveRecords overwrites by position and loadRecords reads back. Each method opens and
 * closes the store itself and swallows every exception.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
  private RecordStore store = null;
  
  private static byte[] extraRecord = new byte[] { 0, 0, 0, 0 };
  
  public final void initStore() {
    try {
      this.store = RecordStore.openRecordStore("myStore", true);
      if (this.store.getNumRecords() == 0) {
        byte[][] defaults = { { 45, 33, 46, 42, 53 }, { 42, 47, 40, 46 }, { 51, 33, 45 }, { 45, 33, 50, 51 } };
        // Defaults take IDs 1 to 4 and the extra record ID 5, since record IDs start at 1.
        for (int i = 0; i < 4; i++)
          this.store.addRecord(defaults[i], 0, defaults[i].length); 
        this.store.addRecord(extraRecord, 0, 4);
      } 
      this.store.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  public final void saveRecords(byte[][] records) {
    try {
      this.store = RecordStore.openRecordStore("myStore", true);
      for (int i = 0; i < records.length; i++)
        this.store.setRecord(i + 1, records[i], 0, records[i].length); 
      this.store.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  public final byte[][] loadRecords() {
    byte[][] records = null;
    try {
      this.store = RecordStore.openRecordStore("myStore", false);
      this.store.closeRecordStore();
    } catch (Exception exception) {}
    try {
      this.store = RecordStore.openRecordStore("myStore", false);
      // Returns null when the store is missing or empty; record 5 is copied into extraRecord,
      // which it must fit.
      if (this.store.getNumRecords() > 0) {
        records = new byte[4][];
        for (int i = 3; i >= 0; i--) {
          records[i] = new byte[this.store.getRecordSize(i + 1)];
          this.store.getRecord(i + 1, records[i], 0);
        } 
        this.store.getRecord(5, extraRecord, 0);
      } 
      this.store.closeRecordStore();
    } catch (Exception exception) {}
    return records;
  }
}
