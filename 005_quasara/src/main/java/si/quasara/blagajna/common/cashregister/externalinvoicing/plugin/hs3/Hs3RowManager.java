/*
 * Reads guest reservations from a configured text file, one reservation per non-blank line, and
 * writes cash rows built from a dispatch document's order lines. The public lookups build a
 * SearchCondition and go through findReservations, which turns each read failure into a
 * UserException with a localized message. Reading and writing both retry failed attempts with a
 * 300 ms pause between them. Every member is static and no state is kept between calls.
 * writeInRows takes the same Hs3CashIn row type that the prepare methods build.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class Hs3RowManager {

    /**
     * Builds one Hs3CashIn per order line, in the document's line order, each tied to the same
     * reservation; a document with no lines yields an empty list.
     */
    public static List<Hs3CashIn> prepareInRows(Hs3CashOut selectedReservation, DispatchDocument dispatchDocument) {
        List<Hs3CashIn> rows = new ArrayList<Hs3CashIn>();
        for (OrderLine orderLine : dispatchDocument.getOrderLines()) {
            rows.add(new Hs3CashIn(selectedReservation, orderLine, dispatchDocument));
        }
        return rows;
    }

    /**
     * Builds the same rows as prepareInRows and then calls cancel on each, so the list lines up
     * row for row with the document's order lines.
     */
    public static List<Hs3CashIn> prepareCancelledInRows(Hs3CashOut selectedReservation, DispatchDocument dispatchDocument) {
        List<Hs3CashIn> rows = prepareInRows(selectedReservation, dispatchDocument);
        for (Hs3CashIn inRow : rows) {
            inRow.cancel();
        }
        return rows;
    }

    /**
     * Matches only on room identifier, by substring; a null or empty identifier leaves the
     * condition empty, and every reservation in the file is returned.
     */
    public static List<Hs3CashOut> findReservations(String roomIdentifier) {
        return findReservations(new SearchCondition(roomIdentifier));
    }

    /**
     * FileNotFoundException must stay before IOException, its superclass, or the not-found message
     * could never be chosen; it is reached only after the retries in tryToSearchOutFile are spent.
     */
    private static List<Hs3CashOut> findReservations(SearchCondition searchCondition) {
        String filename = Configuration.getProperty("Hs3OutFilename");
        // A missing Hs3OutFilename property stops the lookup before any file is touched.
        if (filename == null) {
            throw new UserException(I18n.i18n("Hs3Manager.Hs3OutFilenameFilenameNotSet", "Hs3Out filename is not set in advantik.conf"));
        }
        try {
            return tryToSearchOutFile(searchCondition, filename);
        } catch (FileNotFoundException e) {
            throw new UserException(I18n.i18n("Hs3Manager.Hs3OutFileNotFound", "Hs3Out file {0} not found.", new Object[]{filename}));
        } catch (InterruptedException e) {
            throw new UserException(I18n.i18n("Hs3Manager.ErrorWhileRetryingToAccessHs3OutFile", "Error while retrying to access Hs3Out file {0}.", new Object[]{filename}));
        } catch (RemoteFileManagerException_Exception e) {
            throw new UserException(I18n.i18n("Hs3Manager.ErrorWhileReadingWithRemoteFileManager", "Unable to read from remote file manager.") + "\n" + e.getLocalizedMessage());
        } catch (IOException e) {
            throw new UserException(I18n.i18n("Hs3Manager.ErrorWhileReadingFile", "Unable to read from {0} file.", new Object[]{filename}) + "\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Tries the search up to 10 times in all: the counter is decremented before the check, so the
     * tenth failure rethrows, with at most 9 pauses of 300 ms, about 2.7 s. An interruption during
     * a pause ends the loop at once.
     */
    private static List<Hs3CashOut> tryToSearchOutFile(SearchCondition searchCondition, String filename)
            throws IOException, InterruptedException, RemoteFileManagerException_Exception {
        int retries = 10;
        while (true) {
            try {
                return searchOutFile(searchCondition, filename);
            } catch (IOException ex) {
                if (--retries == 0) {
                    throw ex;
                }
                delayRetry(300);
            } catch (RemoteFileManagerException_Exception ex) {
                if (--retries == 0) {
                    throw ex;
                }
                delayRetry(300);
            }
        }
    }

    private static void delayRetry(int milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }

    /**
     * Opens the file as ASCII through the plugin's reader adapter and closes it in the finally
     * block even when parsing fails. Whitespace-only lines are skipped before parsing, and with an
     * empty condition every parsed row is kept.
     */
    private static List<Hs3CashOut> searchOutFile(SearchCondition searchCondition, String filename)
            throws IOException, RemoteFileManagerException_Exception {
        BufferedReader in = Hs3Plugin.getReaderAdapter().getBufferedReader(filename, "ASCII");
        try {
            String txtLine;
            List<Hs3CashOut> reservations = new ArrayList<Hs3CashOut>();
            while ((txtLine = in.readLine()) != null) {
                if (txtLine.trim().isEmpty()) {
                    continue;
                }
                Hs3CashOut reservation = new Hs3CashOut(txtLine);
                if (!searchCondition.isEmpty() && !searchCondition.matches(reservation)) {
                    continue;
                }
                reservations.add(reservation);
            }
            return reservations;
        } finally {
            in.close();
        }
    }

    /**
     * Joins all rows into one string and hands it to a single write call on each attempt. The
     * retry count is read from Hs3InWritingRetries, with 10 passed alongside the key.
     */
    public static void writeInRows(List<Hs3CashIn> cashInRows)
            throws IOException, InterruptedException, RemoteFileManagerException_Exception {
        int retries = Configuration.getIntProperty("Hs3InWritingRetries", 10);
        String outputFileName = Hs3Plugin.getOutputFileName();
        writeWithRetries(rowsToStringContent(cashInRows), retries, outputFileName);
    }

    /**
     * Each row ends with CRLF, the last one included; an empty list gives an empty string.
     */
    private static String rowsToStringContent(List<Hs3CashIn> cashInRows) {
        StringBuilder sb = new StringBuilder();
        for (Hs3CashIn row : cashInRows) {
            sb.append(row.toHs3String()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Only IOException is retried; a RemoteFileManagerException_Exception leaves on its first
     * occurrence. Because the check is <= 0, a retries value of 0 or below still allows one
     * attempt, and a value of 3 allows three attempts with two 300 ms pauses.
     */
    private static void writeWithRetries(String content, int retries, String outputFileName)
            throws IOException, InterruptedException, RemoteFileManagerException_Exception {
        while (true) {
            try {
                Hs3Plugin.getWriterAdapter().write(outputFileName, content, "ASCII");
                break;
            } catch (IOException e) {
                if (--retries <= 0) {
                    throw e;
                }
                delayRetry(300);
            }
        }
    }

    /**
     * Holds the optional filters for a reservation search; a null field places no restriction on
     * that field.
     */
    private static class SearchCondition {

        private String reservationNumber;
        private String roomIdentifier;

        private SearchCondition(String roomIdentifier) {
            this(null, roomIdentifier);
        }

        private SearchCondition(String reservationNumber, String roomIdentifier) {
            this.reservationNumber = reservationNumber;
            this.roomIdentifier = roomIdentifier;
        }

        /**
         * The room identifier is a substring test, so "1" matches rooms "101" and "12", while the
         * reservation number must be exactly equal.
         */
        public boolean matches(Hs3CashOut row) {
            return (roomIdentifier == null || row.getRoomIdentifier().contains(roomIdentifier))
                    && (reservationNumber == null || row.getReservationNumber().equals(reservationNumber));
        }

        /**
         * An empty string counts as unset, so a condition holding only empty or null values skips
         * matching and the search returns all rows.
         */
        public boolean isEmpty() {
            return (roomIdentifier == null || roomIdentifier.isEmpty())
                    && (reservationNumber == null || reservationNumber.isEmpty());
        }
    }

    /**
     * Searches by both the row's reservation number and its room identifier and reports presence
     * only when exactly one row matches; no match, or duplicate matches, gives false.
     */
    public static boolean isGuestPresent(Hs3CashOut outRow) {
        return findReservations(new SearchCondition(outRow.getReservationNumber(), outRow.getRoomIdentifier()))
                .size() == 1;
    }
}
