/*
 * Reads a dBase-style table from a byte stream: a 32-byte header gives the record count, header
 * length and record length, then 32-byte field descriptors follow until the header length is used
 * up. The constructor parses all of this eagerly and reads the first record ahead into a buffer,
 * so hasNextRecord only checks whether that buffer is still present. Each nextRecord call decodes
 * the buffered bytes field by field with the configured charset, then refills the same buffer from
 * the stream and drops it at end of file.
 */
package si.quasara.common.dbfreader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class parses a DBF file and returns its records sequentially.
 */
public class DBFReader {

    public static final Logger LOG = Logger.getLogger(DBFReader.class);
    private static final int HEADER_LENGTH = 32;
    private static final int FIELD_DESCRIPTOR_LENGTH = 32;

    private String charset;

    private DataInputStream stream;
    /**
     * Bytes consumed so far; init compares it with the header length to know when descriptors end
     * and how many padding bytes remain.
     */
    private int numBytesRead;

    // contains all the descriptor informaton we need to decode individual fields
    private List<DBFFieldDescriptor> fields = new ArrayList<DBFFieldDescriptor>();
    /**
     * Name to column index; if two descriptors share a name, put overwrites, so the later column
     * wins.
     */
    private Map<String, Integer> fieldsMap = new HashMap<String, Integer>();
    private DBFTableDescriptor tableDescriptor;
    /**
     * Read-ahead buffer for the record nextRecord will return next; null means no records remain.
     */
    private byte[] nextRecord;

    public DBFReader(File file) throws DBFException {
        this(file, Charset.defaultCharset().name());
    }

    public DBFReader(File file, String charset) throws DBFException {
        this(getFileInputStream(file), charset);
    }

    private static FileInputStream getFileInputStream(File file) throws DBFException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new DBFException(ex);
        }
    }

    /**
     * If init fails, the given stream is closed before the exception is rethrown.
     */
    public DBFReader(InputStream inputstream, String charset) throws DBFException {
        this.charset = charset;
        stream = null;
        nextRecord = null;
        try {
            init(inputstream);
        } catch (DBFException e) {
            try {
                inputstream.close();
            } catch (IOException ignored) {
                // the original failure is reported below
            }
            throw e;
        }
    }

    private void init(InputStream inputstream) throws DBFException {
        try {
            stream = new DataInputStream(inputstream);
            DBFFileHeader fileHeader = readHeader();

            // read the field descriptors of this table
            while (numBytesRead + FIELD_DESCRIPTOR_LENGTH <= fileHeader.getHeaderLength()) {
                // A descriptor is read only while a whole 32-byte block still fits in the header,
                // e.g. header length 97 after the 32-byte header reads blocks at 32 and 64, stops
                // at 96 since 128 > 97, and the skip loop below reads the last byte.
                DBFFieldDescriptor field = readFieldHeader();
                fields.add(field);
                // The field was just appended, so lastIndexOf finds it at the end of the list.
                fieldsMap.put(field.getName(), fields.lastIndexOf(field));
            }

            tableDescriptor = new DBFTableDescriptor(fields, fieldsMap);

            // skip the possible rest of the header
            while (numBytesRead < fileHeader.getHeaderLength()) {
                // Leftover header bytes are read one at a time; running out here is an error
                // rather than an empty table.
                if (stream.read() == -1) {
                    throw new DBFException("Unexpected end of file reached.");
                }
                numBytesRead += 1;
            }

            // Sized once from the header and reused for every record.
            nextRecord = new byte[fileHeader.getRecordLength()];
            boolean recordRead = false;
            try {
                // End of file here means zero records, so the finally block drops the buffer and
                // closes the stream; it also does so when the read throws.
                recordRead = readIntoArray(nextRecord);
            } finally {
                // no first record (or read failure): nothing more to read
                if (!recordRead) {
                    nextRecord = null;
                    stream.close();
                }
            }
        } catch (IOException ioe) {
            throw new DBFException(ioe);
        }
    }

    private DBFFileHeader readHeader() throws DBFException {
        byte[] dbfheader = new byte[HEADER_LENGTH];

        if (!readIntoArray(dbfheader)) {
            throw new DBFException("Unexpected end of file reached.");
        }

        // Bytes 0 to 3 are single unsigned bytes: version, then year, month and day.
        int version = getUnsigned(dbfheader[0]);
        int year = getUnsigned(dbfheader[1]);
        int month = getUnsigned(dbfheader[2]);
        int day = getUnsigned(dbfheader[3]);

        // Multi-byte values are little-endian: four bytes for the record count, two each for
        // header and record length.
        int numRecords = getUnsigned(dbfheader[4], dbfheader[5],
                dbfheader[6], dbfheader[7]);
        int headerLength = getUnsigned(dbfheader[8], dbfheader[9]);
        int recordLength = getUnsigned(dbfheader[10], dbfheader[11]);

        return new DBFFileHeader(version, year, month, day, numRecords, headerLength, recordLength);
    }

    private boolean readIntoArray(byte[] array) throws DBFException {
        try {
            // readFully either fills the whole array or throws EOFException, so numBytesRead grows
            // only on a complete read.
            stream.readFully(array);
            numBytesRead += array.length;
        } catch (EOFException ex) {
            return false;
        } catch (IOException e) {
            throw new DBFException("Unexpected exception", e);
        }
        return true;

    }

    private DBFFieldDescriptor readFieldHeader() throws DBFException {
        byte[] array = new byte[FIELD_DESCRIPTOR_LENGTH];
        if (!readIntoArray(array)) {
            throw new DBFException("Unexpected end of file reached.");
        }

        String fieldName = getFieldName(array);
        // Type code at offset 11, length at 16 and decimal count at 17.
        char dataType = (char) array[11];
        int fieldLength = getUnsigned(array[16]);
        int fieldDecimalCount = getUnsigned(array[17]);

        return new DBFFieldDescriptor(fieldName, dataType, fieldLength, fieldDecimalCount);
    }

    /**
     * Combines bytes as little-endian unsigned, e.g. 0x61, 0x00 gives 97 and a byte of -1 counts
     * as 255; four bytes whose top byte is 128 or more wrap to a negative int.
     */
    private static int getUnsigned(byte... bytes) {
        int mal = 1;
        int result = 0;
        for (byte b : bytes) {
            result += mal * ((b < 0) ? (b + 256) : ((int) b));
            mal *= 256;
        }
        return result;
    }

    /**
     * Takes at most the first 10 bytes, stopping at a zero byte; each byte is cast straight to
     * char, so the reader's charset is not applied to names.
     */
    private static String getFieldName(byte[] array) {
        StringBuffer buffer = new StringBuffer(10);

        // grab until a null byte
        for (int i = 0; i < 10 && array[i] != '\0'; i++) {
            buffer.append((char) array[i]);
        }
        return buffer.toString();
    }

    /**
     * @return The number of fields in the table we're reading.
     */
    public int getFieldCount() {
        return tableDescriptor.getNumberOfFields();
    }

    /**
     * @param index index of the field to get
     * @return The metainformation about the field represented by the given column index.
     */
    public DBFFieldDescriptor getField(int index) {
        return tableDescriptor.getField(index);
    }

    /**
     * @return true if there are more rows to read.
     */
    public boolean hasNextRecord() {
        return nextRecord != null;
    }

    /**
     * Reads and parses the next record from the file.
     */
    public DBFRecord nextRecord() throws DBFException {
        if (!hasNextRecord()) {
            throw new DBFException("No more records available.");
        }

        Object[] vals = new Object[tableDescriptor.getNumberOfFields()];

        // check if this record is flagged as deleted
        boolean recordDeleted = nextRecord[0] == '*';

        // Byte 0 holds the deletion flag, so field data starts at offset 1 and fields lie back to
        // back in descriptor order, e.g. lengths 10 and 8 start at offsets 1 and 11.
        int offset = 1;

        for (int i = 0; i < vals.length; i++) {
            DBFFieldDescriptor field = tableDescriptor.getField(i);

            int fieldLength = field.getLength();
            try {
                // Each slice is decoded with the reader's charset and then handed to the
                // descriptor to parse.
                String value = new String(nextRecord, offset, fieldLength,
                        charset);
                vals[i] = field.parse(value);
            } catch (UnsupportedEncodingException e) {
                throw new DBFException("Unsupported encoding " + charset, e);
            }
            offset += fieldLength;
        }

        try {
            // read ahead the following record
            stream.readFully(nextRecord);
            // The buffer is overwritten only after all values are decoded; end of file clears it
            // so hasNextRecord turns false, while the stream itself stays open until close.
            numBytesRead += nextRecord.length;
        } catch (EOFException e) {
            nextRecord = null;
        } catch (IOException e) {
            throw new DBFException(e);
        }

        return new DBFRecord(tableDescriptor, recordDeleted, vals);
    }

    public void close() throws DBFException {
        // Clearing the buffer makes hasNextRecord false after close.
        nextRecord = null;
        try {
            stream.close();
        } catch (IOException ioe) {
            throw new DBFException(ioe);
        }
    }

}
