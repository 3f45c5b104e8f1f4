/*
 * Carries one replicated transaction while keeping its rows on disk rather than in memory. The
 * sender appends rows with addRow into a temporary file, closes it with finishRows, and then
 * writeTo streams a header and every row to the peer. On the receiving side, readFrom reads that
 * header, copies the rows into its own temporary file and builds a transaction around it. Rows are
 * read back lazily through RowsIterator, which opens the file afresh each time, and close releases
 * blob resources gathered through closeAfterCommit and deletes the file.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.common.Pair;

public class ReplicationTransaction implements Serializable {
    private static final Logger LOG = Logger.getLogger(ReplicationTransaction.class);
    /**
     * Written first by writeTo and compared by readFrom; a peer sending any other string is
     * rejected before anything else is read.
     */
    private final static String VERSION = "v1";

    private int databaseVersion;
    /**
     * An Integer so it can be null, which the file naming treats as having no destination; it is
     * sent with writeObject so the null survives.
     */
    private Integer destinationIdSuffix;
    private int sourceIdSuffix;
    private Timestamp transactionTimestamp;
    /**
     * Holds the serialized rows; close sets it to null, which makes a second close a no-op.
     */
    private File rowsFile;
    private int numberOfRows;
    /**
     * Opened on the first addRow and closed by finishRows. Rows stay buffered until then, so
     * finishRows must run before writeTo or getRowsIterator reads the file.
     */
    private transient ObjectOutputStream outputStream;
    private transient List<Closeable> closeables = new ArrayList<>();

    /**
     * Audit id and table name of each row read while recordProcessingData is set, in read order.
     */
    private transient List<Pair<Long,String>> processingData = new ArrayList<>();
    private transient boolean recordProcessingData = false;

    public ReplicationTransaction(int sourceIdSuffix, Integer destinationIdSuffix, int databaseVersion, Timestamp transactionTimestamp, int numberOfRows, File rowsFile) throws IOException {
        this.databaseVersion = databaseVersion;
        this.sourceIdSuffix = sourceIdSuffix;
        this.destinationIdSuffix = destinationIdSuffix;
        this.transactionTimestamp = transactionTimestamp;
        this.numberOfRows = numberOfRows;
        // When no file is given, a new temporary file tagged s is created; readFrom passes the
        // file it has already filled, tagged r.
        if (rowsFile == null) {
            this.rowsFile = createRowsFile(sourceIdSuffix, transactionTimestamp, destinationIdSuffix, "s");
        } else {
            this.rowsFile = rowsFile;
        }
    }

    public ReplicationTransaction(int sourceIdSuffix, Integer destinationIdSuffix, int databaseVersion, Timestamp transactionTimestamp) throws IOException {
        this(sourceIdSuffix, destinationIdSuffix, databaseVersion, transactionTimestamp, 0, null);
    }

    public ReplicationTransaction(int sourceIdSuffix, int databaseVersion, Timestamp transactionTimestamp) throws IOException {
        this(sourceIdSuffix, null, databaseVersion, transactionTimestamp);
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public Integer getDestinationIdSuffix() {
        return destinationIdSuffix;
    }

    public int getSourceIdSuffix() {
        return sourceIdSuffix;
    }

    public void setSourceIdSuffix(int sourceIdSuffix) {
        this.sourceIdSuffix = sourceIdSuffix;
    }

    public Timestamp getTransactionTimestamp() {
        return transactionTimestamp;
    }


    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Calling reset after each row clears the stream's table of already written objects. This
     * keeps memory from growing with the row count and writes every row in full rather than as a
     * back-reference.
     */
    public void addRow(ReplicationRow row) throws IOException {
        if (outputStream == null) {
            outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(rowsFile)));
        }
        outputStream.writeObject(row);
        outputStream.reset();
        numberOfRows++;
    }

    public void finishRows() throws IOException {
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
    }

    /**
     * The wire layout is: version string, database version, source suffix, destination suffix as
     * an object (may be null), timestamp, row count, then exactly that many row objects. readFrom
     * reads them in this same order.
     */
    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeUTF(VERSION);
        out.writeInt(databaseVersion);
        out.writeInt(sourceIdSuffix);
        out.writeObject(destinationIdSuffix);
        out.writeObject(transactionTimestamp);
        out.writeInt(numberOfRows);
        if (numberOfRows > 0) {
            // With recording on, every row sent leaves its audit id and table name in
            // processingData.
            recordProcessingData = true;
            RowsIterator iterator = new RowsIterator();
            try {
                while (iterator.hasNext()) {
                    ReplicationRow row = iterator.next();
                    out.writeObject(row);
                    out.reset();
                }
            } finally {
                // Closes the iterator's file stream even when writing a row throws.
                iterator.closeStream();
            }
        }
        out.flush();
    }

    public static ReplicationTransaction readFrom(ObjectInputStream in) throws ClassNotFoundException, IOException {
        String version = in.readUTF();
        if (!VERSION.equals(version)) {
            throw new ReplicationException("Replication version doesn't match, ours = " + VERSION  + ", theirs = " + version);
        }
        int dbVersion = in.readInt();
        int sourceIdSuffix = in.readInt();
        Integer destinationIdSuffix = (Integer) in.readObject();
        Timestamp transactionTimestamp = (Timestamp) in.readObject();
        int numberOfRows = in.readInt();

        // Received rows are copied one by one into a new temporary file as they arrive rather than
        // kept in a list.
        File rowsFile = createRowsFile(sourceIdSuffix, transactionTimestamp, destinationIdSuffix, "r");
        LOG.debug("Creating temporary file: " + rowsFile.getName());
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(rowsFile)))) {
            for (int i = 0; i < numberOfRows; i++) {
                ReplicationRow row = (ReplicationRow) in.readObject();
                outputStream.writeObject(row);
                outputStream.reset();
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            rowsFile.delete();
            throw e;
        }

        return new ReplicationTransaction(sourceIdSuffix, destinationIdSuffix, dbVersion, transactionTimestamp, numberOfRows, rowsFile);
    }

    /**
     * The prefix encodes the tag, the timestamp in milliseconds and the suffixes. For example, tag
     * s, time 1000, source 3 and no destination give rt_s_1000_c3_, while destination 5 gives
     * rt_s_1000_3_5_. createTempFile appends a unique part and .rows in the default temporary
     * directory.
     */
    private static File createRowsFile(int sourceIdSuffix, Timestamp transactionTimestamp, Integer destinationIdSuffix, String extra) throws IOException {
        return destinationIdSuffix == null
                ? File.createTempFile("rt_" + extra + "_" + transactionTimestamp.getTime() + "_c" + sourceIdSuffix + "_", ".rows")
                : File.createTempFile("rt_" + extra + "_" + transactionTimestamp.getTime() + "_" + sourceIdSuffix + "_" + destinationIdSuffix + "_", ".rows");
    }

    /**
     * Each call opens its own stream on the rows file, and that stream is closed only once the
     * last row has been read.
     */
    public Iterator<ReplicationRow> getRowsIterator() {
        return new RowsIterator();
    }

    /**
     * Gathers the row's blob wrappers so that close can release them together with the file.
     */
    public void closeAfterCommit(ReplicationRow row) {
        closeables.addAll(row.getCloseables());
    }

    /**
     * Closes collected resources before deleting the file. If one close throws, the rest are
     * skipped and the file stays in place.
     */
    public void close() throws IOException {
        if (rowsFile != null) {
            LOG.debug("Closing closeables " + closeables.size());
            for (Closeable closeable : closeables) {
                closeable.close();
            }
            LOG.debug("Deleting temporary file: " + rowsFile.getName());
            rowsFile.delete();
            rowsFile = null;
        }
    }

    public void setRecordProcessingData(boolean recordProcessingData) {
        this.recordProcessingData = recordProcessingData;
    }

    public List<Pair<Long,String>> getProcessingData() {
        return processingData;
    }

    private class RowsIterator implements Iterator<ReplicationRow> {
        /**
         * Number of rows returned so far; hasNext compares it with numberOfRows and never looks at
         * the file.
         */
        private int pos;
        private ObjectInputStream inputStream;

        private RowsIterator() {
            try {
                // With no rows, no file is opened and inputStream stays null, which closeStream
                // checks for.
                if (numberOfRows > 0) {
                    inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(rowsFile)));
                } else {
                    inputStream = null;
                }
            } catch (IOException e) {
                throw new ReplicationException("Can't open rows file!", e);
            }
        }

        @Override
        public boolean hasNext() {
            return pos < numberOfRows;
        }

        @Override
        public ReplicationRow next() {
            try {
                ReplicationRow replicationRow = (ReplicationRow) inputStream.readObject();
                if (recordProcessingData) {
                    processingData.add(new Pair<>(replicationRow.auditId, replicationRow.tableName));
                }
                pos++;
                // Closing after the last row releases the file handle even when closeStream is
                // never called.
                if (pos == numberOfRows) {
                    inputStream.close();
                }
                return replicationRow;
            } catch (IOException e) {
                throw new ReplicationException("Can't read row from rows file, pos = " + pos + "!", e);
            } catch (ClassNotFoundException e) {
                throw new ReplicationException("Invalid class while reading row from rows file, pos = " + pos + "!", e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void closeStream() throws IOException {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

}
