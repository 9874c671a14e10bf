/*
 * Keeps strings as records in one named record store, each encoded by writeUTF as a two-byte
 * length followed by the characters' bytes, and creates the store on demand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringStore {
    private String recordName = null;

    public StringStore(String name) {
        recordName = name;
        if (!RecordStoreUtil.storeExists(recordName)) {
            RecordStoreUtil.createStore(recordName);
        }
    }

    public void saveString(String string) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeUTF(string);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dst = bytes.toByteArray();

        if (!RecordStoreUtil.storeExists(recordName)) {
            RecordStoreUtil.createStore(recordName);
        }

        RecordStoreUtil.addRecord(recordName, dst);
    }

    public String loadString(int id) {
        if (!RecordStoreUtil.storeExists(recordName)) {
            RecordStoreUtil.createStore(recordName);
        }

        // A missing record comes back as the single byte {-1}, too short for readUTF's length
        // prefix, so the result is the empty string.
        byte[] dst = RecordStoreUtil.getRecord(recordName, id);
        ByteArrayInputStream bytes = new ByteArrayInputStream(dst);
        DataInputStream streamedData = new DataInputStream(bytes);
        String data = "";

        try {
            data = streamedData.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public void saveStringAt(String string, int id) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeUTF(string);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dst = bytes.toByteArray();

        // Ids up to the record count are overwritten and count + 1 is appended; with 3 records, id
        // 2 is replaced, id 4 added and id 6 ignored.
        if (getRecordCount() >= id) {
            RecordStoreUtil.setRecord(recordName, id, dst);
        } else if (getRecordCount() == id - 1) {
            RecordStoreUtil.addRecord(recordName, dst);
        }
    }

    public int getRecordCount() {
        // -1 when the store can't be opened.
        return RecordStoreUtil.getRecordCount(recordName);
    }
}
