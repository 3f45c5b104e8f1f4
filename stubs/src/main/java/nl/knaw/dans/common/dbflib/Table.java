/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dBase III table file. Records are read and updated in place; the header is not changed.
 */
public class Table {

    private static final int FILE_HEADER_LENGTH = 32;
    private static final int FIELD_DESCRIPTOR_LENGTH = 32;
    private static final byte HEADER_TERMINATOR = 0x0D;
    private static final byte DELETED_FLAG = '*';

    private final File file;
    private RandomAccessFile raf;
    private int recordCount;
    private int headerLength;
    private int recordLength;
    private final List<Field> fields = new ArrayList<Field>();

    public Table(File file) {
        this.file = file;
    }

    public void open(IfNonExistent ifNonExistent) throws IOException, CorruptedTableException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        raf = new RandomAccessFile(file, "rw");
        readHeader();
    }

    private void readHeader() throws IOException, CorruptedTableException {
        byte[] header = new byte[FILE_HEADER_LENGTH];
        raf.seek(0);
        if (raf.read(header) != FILE_HEADER_LENGTH) {
            throw new CorruptedTableException(file + " is shorter than a DBF header");
        }
        recordCount = (header[4] & 0xFF) | (header[5] & 0xFF) << 8 | (header[6] & 0xFF) << 16 | (header[7] & 0xFF) << 24;
        headerLength = (header[8] & 0xFF) | (header[9] & 0xFF) << 8;
        recordLength = (header[10] & 0xFF) | (header[11] & 0xFF) << 8;
        fields.clear();
        int fieldsLength = 1;
        byte[] descriptor = new byte[FIELD_DESCRIPTOR_LENGTH];
        while (true) {
            int first = raf.read();
            if (first == HEADER_TERMINATOR || first == -1) {
                break;
            }
            descriptor[0] = (byte) first;
            if (raf.read(descriptor, 1, FIELD_DESCRIPTOR_LENGTH - 1) != FIELD_DESCRIPTOR_LENGTH - 1) {
                throw new CorruptedTableException(file + " ends inside a field descriptor");
            }
            int nameEnd = 0;
            while (nameEnd < 11 && descriptor[nameEnd] != 0) {
                nameEnd++;
            }
            Field field = new Field(new String(descriptor, 0, nameEnd, StandardCharsets.US_ASCII), (char) descriptor[11],
                    descriptor[16] & 0xFF, descriptor[17] & 0xFF);
            fields.add(field);
            fieldsLength += field.getLength();
        }
        if (fieldsLength != recordLength || headerLength < FILE_HEADER_LENGTH + fields.size() * FIELD_DESCRIPTOR_LENGTH + 1) {
            throw new CorruptedTableException(file + " has a header that does not match its fields");
        }
    }

    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    public int getRecordCount() {
        return recordCount;
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public Record getRecordAt(int index) throws IOException, CorruptedTableException {
        byte[] bytes = new byte[recordLength];
        raf.seek(recordOffset(index));
        if (raf.read(bytes) != recordLength) {
            throw new CorruptedTableException(file + " ends inside record " + index);
        }
        Map<String, byte[]> rawValues = new HashMap<String, byte[]>();
        int position = 1;
        for (Field field : fields) {
            byte[] raw = new byte[field.getLength()];
            System.arraycopy(bytes, position, raw, 0, raw.length);
            rawValues.put(field.getName(), raw);
            position += field.getLength();
        }
        return new Record(rawValues, bytes[0] == DELETED_FLAG);
    }

    /**
     * Writes the record over the one at the index; a field the record has no value for is left
     * blank, and a short value is padded with spaces.
     */
    public void updateRecordAt(int index, Record record) throws IOException, DbfLibException {
        if (index < 0 || index >= recordCount) {
            throw new DbfLibException("No record " + index + " in " + file);
        }
        byte[] bytes = new byte[recordLength];
        bytes[0] = ' ';
        int position = 1;
        for (Field field : fields) {
            Value value = record.getValue(field.getName());
            byte[] raw = value == null ? new byte[0] : value.getRawValue(field);
            if (raw.length > field.getLength()) {
                throw new ValueTooLargeException("Value of " + field.getName() + " is longer than " + field.getLength());
            }
            for (int i = 0; i < field.getLength(); i++) {
                bytes[position + i] = i < raw.length ? raw[i] : (byte) ' ';
            }
            position += field.getLength();
        }
        raf.seek(recordOffset(index));
        raf.write(bytes);
    }

    private long recordOffset(int index) {
        return headerLength + (long) index * recordLength;
    }
}
