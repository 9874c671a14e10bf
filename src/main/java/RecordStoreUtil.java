/*
 * Wraps the platform record store so each call opens the named store, does one operation and
 * closes it, turning any exception into a sentinel result: false, -1, a one-byte {-1} array or
 * null. Record ids start at 1 in this store API.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {
    public static boolean createStore(String name) {
        try {
            // Opening with create set also succeeds when the store already exists.
            RecordStore r = RecordStore.openRecordStore(name, true);
            r.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static boolean storeExists(String name) {
        try {
            // Opening without create fails for a missing store, which is how absence is detected.
            RecordStore r = RecordStore.openRecordStore(name, false);
            r.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static int addRecord(String name, byte[] data) {
        int id = -1;

        try {
            RecordStore r = RecordStore.openRecordStore(name, false);
            // Returns the new record's id, or -1 if the store is missing or the write fails.
            id = r.addRecord(data, 0, data.length);
            r.closeRecordStore();
        } catch (Exception e) {}

        return id;
    }

    public static boolean setRecord(String name, int id, byte[] data) {
        try {
            RecordStore r = RecordStore.openRecordStore(name, false);
            r.setRecord(id, data, 0, data.length);
            r.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static int getRecordCount(String name) {
        int count;

        try {
            RecordStore r = RecordStore.openRecordStore(name, false);
            count = r.getNumRecords();
            r.closeRecordStore();
        } catch (Exception e) {
            return -1;
        }

        return count;
    }

    public static byte[] getRecord(String name, int id) {
        byte[] data;
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore(name, false);
            data = new byte[r.getRecordSize(id)];
            r.getRecord(id, data, 0);
            r.closeRecordStore();
        } catch (Exception e) {
            // r is still null when opening failed; that close failure is swallowed too.
            try {
                r.closeRecordStore();
            } catch (Exception e1) {}
            // Callers reading element 0 see a nonzero value on failure.
            return new byte[] { -1 };
        }

        return data;
    }

    public static DataInputStream openResource(String name) {
        DataInputStream data;

        try {
            data = new DataInputStream(RecordStoreUtil.class.getResourceAsStream(name));
        } catch (Exception e) {
            return null;
        }

        return data;
    }
}
