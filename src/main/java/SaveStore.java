import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keys and values in a record store, one record a pair (UTF key, UTF value). One store is open at a
 * time: open reads all its pairs, get reads them, and put writes through.
 */
public class SaveStore {

	private static RecordStore store;
	private static Hashtable values = new Hashtable();
	private static Hashtable recordIds = new Hashtable();

	public void open(String name) throws RecordStoreException, IOException {
		synchronized (SaveStore.class) {
			store = RecordStore.openRecordStore(name, true);
			values.clear();
			recordIds.clear();
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				String key = in.readUTF();
				values.put(key, in.readUTF());
				recordIds.put(key, new Integer(id));
			}
			records.destroy();
		}
	}

	public void put(String key, String value) throws RecordStoreException, IOException {
		synchronized (SaveStore.class) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeUTF(value);
			byte[] data = bytes.toByteArray();
			Integer id = (Integer)recordIds.get(key);
			if (id != null) {
				store.setRecord(id.intValue(), data, 0, data.length);
			} else {
				recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
			}
			values.put(key, value);
		}
	}

	/**
	 * The value of the store opened last, or null.
	 */
	public static String get(String key) {
		synchronized (SaveStore.class) {
			return (String)values.get(key);
		}
	}

	public static int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException exception) {
			return def;
		}
	}

	public void close() throws RecordStoreException {
		synchronized (SaveStore.class) {
			store.closeRecordStore();
		}
	}
}
