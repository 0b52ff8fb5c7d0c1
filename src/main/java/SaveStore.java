import javax.microedition.rms.RecordStore;

/**
 * One record store. Record 1 holds the settings, 2 the slot headers, 3 to 7 the five saved games.
 */
public class SaveStore {
  private final String name;

  public SaveStore(String name) {
    this.name = name;
  }

  /**
   * The record's bytes, or null when it was never written.
   */
  public byte[] read(int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (id >= store.getNextRecordID())
        return null;
      return store.getRecord(id);
    } catch (Exception ex) {
      return null;
    } finally {
      close(store);
    }
  }

  /**
   * Writes record id, first adding empty records up to it when the store is shorter.
   */
  public void write(int id, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      while (store.getNextRecordID() < id)
        store.addRecord(null, 0, 0);
      if (store.getNextRecordID() == id) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(id, data, 0, data.length);
      }
    } catch (Exception ex) {
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {}
    }
  }
}
