/*
 * Serialises values into an in-memory buffer and stores that buffer as record 1 of a named RMS
 * record store, then reads them back in the same order. Ints are written as 4 little-endian bytes
 * and each char as 2 little-endian bytes. Writing needs reset first, because the constructor
 * leaves both streams null. Reading needs a successful load. Every store operation closes the
 * store handle again before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private ByteArrayOutputStream out;
    private ByteArrayInputStream in;
    private RecordStore store;

    public SaveStore() {
        this.closeStreams();
    }

    public final void writeByte(byte value) {
        this.out.write(value);
    }

    public final void writeBoolean(boolean value) {
        this.writeByte((byte)(value ? 1 : 0));
    }

    public final void writeInt(int value) {
        this.writeByte((byte) value);
        this.writeByte((byte) (value >> 8));
        this.writeByte((byte) (value >> 16));
        // Unsigned shift, though only the low 8 bits survive the byte cast either way.
        this.writeByte((byte) (value >>> 24));
    }

    /**
     * A null string is written as length 0, so it reads back as an empty string.
     */
    public final void writeString(String value) {
        if (value == null) {
            this.writeInt(0);
        } else {
            char[] chars = value.toCharArray();
            this.writeInt(chars.length);

            for(int i = 0; i < chars.length; ++i) {
                this.writeByte((byte)chars[i]);
                this.writeByte((byte)(chars[i] >> 8 & 255));
            }

        }
    }

    /**
     * Overwrites record 1 if the store has any records and adds one otherwise. Failures are
     * silently ignored.
     */
    public final void save(String name) {
        try {
            this.closeStore();
            this.store = RecordStore.openRecordStore(name, true);
            byte[] data = this.out.toByteArray();
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, data, 0, data.length);
            } else {
                this.store.addRecord(data, 0, data.length);
            }

            this.closeStore();
        } catch (Exception ignored) {}
    }

    /**
     * Also drops any loaded input, so reading after reset fails until load is called again.
     */
    public final void reset() {
        this.closeStreams();
        this.out = new ByteArrayOutputStream();
    }

    public final byte readByte() {
        // At the end of the input, read returns -1, which becomes byte -1.
        return (byte)this.in.read();
    }

    public final boolean readBoolean() {
        // True only for exactly 1; any other byte reads as false.
        return this.readByte() == 1;
    }

    public final int readInt() {
        int value = this.readByte() & 255;
        value |= (this.readByte() & 255) << 8;
        value |= (this.readByte() & 255) << 16;
        value |= (this.readByte() & 255) << 24;
        return value;
    }

    /**
     * Reads what writeString wrote: the character count, then two little-endian bytes a char.
     */
    public final String readString() {
        char[] chars = new char[this.readInt()];

        for(int i = 0; i < chars.length; ++i) {
            chars[i] = (char)(this.readByte() & 255 | (this.readByte() & 255) << 8);
        }

        return new String(chars);
    }

    /**
     * Returns false when the store is empty or anything throws. The store is created if missing,
     * so a failed load can still leave an empty store behind.
     */
    public final boolean load(String name) {
        try {
            this.closeStore();
            this.store = RecordStore.openRecordStore(name, true);
            if (this.store.getNumRecords() <= 0) {
                this.closeStore();
                return false;
            } else {
                byte[] data = this.store.getRecord(1);
                this.in = new ByteArrayInputStream(data);
                this.closeStore();
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Both fields are nulled even if close throws.
     */
    private void closeStreams() {
        try {
            if (this.in != null) {
                this.in.close();
            }

            if (this.out != null) {
                this.out.close();
            }
        } catch (Exception ignored) {
        } finally {
            this.in = null;
            this.out = null;
        }

        this.closeStore();
    }

    /**
     * Closes any open handle first, because RMS refuses to delete a store that is still open.
     */
    public final void delete(String name) {
        try {
            this.closeStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {}
    }

    private void closeStore() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception ignored) {

            }

            this.store = null;
        }
    }
}
