/*
 * Persists one small save in a MIDP record store opened under name: a boolean, three ints and a
 * two-int array, serialized together as one record. Each read method walks every record and keeps
 * the field from the last one enumerated, so with the single record saveRecord maintains, they all
 * see the same save. With no records, or on any failure, they return false, 0 or a fresh zeroed
 * array. Every error is swallowed, so callers get defaults rather than exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    /**
     * Stays null if opening failed. Every method then lands in its catch and returns its default.
     */
    private RecordStore store;
    public String name;

    /**
     * Holds one record's fields and their byte layout. values must hold two ints, since load
     * always reads exactly two.
     */
    final class StoreEntry {
        public boolean flag;
        public int first;
        public int second;
        public int third;
        public int[] values;

        private StoreEntry() {
            this.values = new int[2];
        }

        /**
         * Appends a new record rather than overwriting, writing flag, first, second, third, then
         * values. With two values that is 1 + 3 * 4 + 2 * 4 = 21 bytes. A failure is ignored, so a
         * caller can notice it only through the record count.
         */
        public final void save(RecordStore store) {
            ByteArrayOutputStream out = null;
            DataOutputStream dos = null;
            try {
                out = new ByteArrayOutputStream();
                dos = new DataOutputStream(out);
                dos.writeBoolean(this.flag);
                dos.writeInt(this.first);
                dos.writeInt(this.second);
                dos.writeInt(this.third);
                for (int i = 0; i < this.values.length; ++i) {
                    dos.writeInt(this.values[i]);
                }
                final byte[] data = out.toByteArray();
                store.addRecord(data, 0, data.length);
                out.close();
                dos.close();
            } catch (Exception ex) {}
        }

        /**
         * Reads the fields in the order save wrote them. On a short or missing record, the fields
         * read so far keep their values and the rest stay at their defaults.
         */
        public final void load(RecordStore store, int id) {
            ByteArrayInputStream in = null;
            DataInputStream dis = null;
            try {
                final byte[] data = store.getRecord(id);
                in = new ByteArrayInputStream(data);
                dis = new DataInputStream(in);
                this.flag = dis.readBoolean();
                this.first = dis.readInt();
                this.second = dis.readInt();
                this.third = dis.readInt();
                for (int i = 0; i < this.values.length; ++i) {
                    this.values[i] = dis.readInt();
                }
                in.close();
                dis.close();
            } catch (Exception e) {}
        }
    }

    public SaveStore(String name) {
        this.name = name;
        try {
            // The true argument creates the store when it does not exist yet.
            this.store = RecordStore.openRecordStore(this.name, true);
        } catch (Exception ex) {}
    }

    public final boolean readFlag() {
        boolean result = false;
        try {
            final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
            // The loop keeps overwriting result, so the last record enumerated wins.
            while (enumerator.hasNextElement()) {
                final StoreEntry entry = new StoreEntry();
                entry.load(this.store, enumerator.nextRecordId());
                result = entry.flag;
            }
            enumerator.destroy();
        } catch (Exception ex) {}
        return result;
    }

    public final int readFirstValue() {
        int result = 0;
        try {
            final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
            while (enumerator.hasNextElement()) {
                final StoreEntry entry = new StoreEntry();
                entry.load(this.store, enumerator.nextRecordId());
                result = entry.first;
            }
            enumerator.destroy();
        } catch (Exception ex) {}
        return result;
    }

    public final int readSecondValue() {
        int result = 0;
        try {
            final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
            while (enumerator.hasNextElement()) {
                final StoreEntry entry = new StoreEntry();
                entry.load(this.store, enumerator.nextRecordId());
                result = entry.second;
            }
            enumerator.destroy();
        } catch (Exception ex) {}
        return result;
    }

    public final int readThirdValue() {
        int result = 0;
        try {
            final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
            while (enumerator.hasNextElement()) {
                final StoreEntry entry = new StoreEntry();
                entry.load(this.store, enumerator.nextRecordId());
                result = entry.third;
            }
            enumerator.destroy();
        } catch (Exception ex) {}
        return result;
    }

    public final int[] readValues() {
        int[] result = new int[2];
        try {
            final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
            while (enumerator.hasNextElement()) {
                final StoreEntry entry = new StoreEntry();
                entry.load(this.store, enumerator.nextRecordId());
                // Each call loads a fresh entry, so the returned array is new and changing it does
                // not touch the store or later reads.
                result = entry.values;
            }
            enumerator.destroy();
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Replaces the last enumerated record, which is deleted only after the new one is written, so a
     * failed write keeps the old save. The second check adds a record when the store started empty,
     * so normally exactly one record remains.
     */
    public final void saveRecord(boolean flag, int first, int second, int third, int[] values) {
        try {
            if (this.store.getNumRecords() >= 1) {
                final RecordEnumeration enumerator = this.store.enumerateRecords(null, null, false);
                int recordId = 0;
                // Only the last id enumerated is kept; that record is the one deleted after the
                // new one is added.
                while (enumerator.hasNextElement()) {
                    recordId = enumerator.nextRecordId();
                }
                enumerator.destroy();
                final StoreEntry entry = new StoreEntry();
                entry.flag = flag;
                entry.first = first;
                entry.second = second;
                entry.third = third;
                // The caller's array is serialized as is. A length other than two would not read
                // back in the layout load expects.
                entry.values = values;
                entry.save(this.store);
                // save drops its own failure, so the old record goes only once the new one is in.
                if (this.store.getNumRecords() > 1) {
                    this.store.deleteRecord(recordId);
                }
            }
            if (this.store.getNumRecords() < 1) {
                final StoreEntry entry2 = new StoreEntry();
                entry2.flag = flag;
                entry2.first = first;
                entry2.second = second;
                entry2.third = third;
                entry2.values = values;
                entry2.save(this.store);
            }
        } catch (Exception ex) {}
    }
}
