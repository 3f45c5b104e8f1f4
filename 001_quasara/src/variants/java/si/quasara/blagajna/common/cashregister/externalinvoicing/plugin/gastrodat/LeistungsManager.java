/*
 * Builds Leistung objects from order lines or stored dispatch documents and writes their text line
 * to the plugin's output file. The three public factories differ in where the guest and termin ids
 * come from and in whether the result is a cancellation, and each one goes through the private
 * prepareLeistung, which creates a GastrodatLeistung. writeLeistung takes the file name from the
 * plugin and hands it to writeWithRetries, which makes up to ten attempts with a 300 ms pause
 * after each failed one.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.io.IOException;
import java.util.List;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class LeistungsManager {

    /**
     * Total number of attempts, the first one included.
     */
    private final static int GASTRODAT_LEISTUNG_WRITING_RETRIES = 10;

    public static void writeLeistung(Leistung leistung) throws IOException, InterruptedException, RemoteFileManagerException_Exception {

        String outputFileName = GastrodatPlugin.getOutputFileName();

        writeWithRetries(leistung, GASTRODAT_LEISTUNG_WRITING_RETRIES, outputFileName);
    }

    private static void writeWithRetries(Leistung leistung, int retries, String outputFileName) throws IOException, InterruptedException, RemoteFileManagerException_Exception {
        while (true) {
            try {
                // toStringLine is called again on each attempt, not once before the loop.
                GastrodatPlugin.getWriterAdapter().write(outputFileName, leistung.toStringLine(), GastrodatPlugin.getFileEncoding());
                return;
            } catch (IOException e) {
                // Pre-decrement with 10: attempts one to nine sleep and retry, and the tenth
                // failure rethrows its IOException. RemoteFileManagerException_Exception is not
                // caught here, so it ends the loop at once.
                if (--retries == 0) {
                    throw e;
                } else {
                    delayRetry(300);
                }
            }
        }
    }

    public static Leistung prepareLeistung(Belegung selectedBelegung, List<OrderLine> orderLines, DispatchDocument dispatchDocument) {
        // A new transfer: the guest id, termin id and room number come from the selected Belegung.
        return prepareLeistung(orderLines, selectedBelegung.getGuestId(), selectedBelegung.getTerminId(), dispatchDocument.getNumber(), selectedBelegung.getRoomNumber(), false);
    }

    /**
     * The guest and termin ids are read back from the dispatch document's description, and the
     * result is not a cancellation.
     */
    public static Leistung prepareRestoredLeistung(DispatchDocument dispatchDocument) {
        DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(dispatchDocument);
        return prepareLeistung(dispatchDocument.getOrderLines(), dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId(), dispatchDocument.getNumber(), null, false);
    }

    public static Leistung prepareCancelledLeistung(DispatchDocument dispatchDocument) {
        DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(dispatchDocument);
        // Same source as the restored case, but with isCancellation true, so the line quantities
        // are negated.
        return prepareLeistung(dispatchDocument.getOrderLines(), dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId(), dispatchDocument.getNumber(), null, true);
    }

    private static Leistung prepareLeistung(List<OrderLine> orderLines, Integer guestId, Integer terminId, DocumentNumber dispatchDocumentNumber, String roomNumber, boolean isCancellation) {
        // The guest id goes to GastrodatLeistung as its last argument.
        return new GastrodatLeistung(orderLines, dispatchDocumentNumber, terminId, isCancellation, guestId);
    }

    public static void delayRetry(int milliseconds) throws InterruptedException {
        // An interrupt during the pause is not caught, so it ends the retries and leaves
        // writeLeistung as InterruptedException.
        Thread.sleep(milliseconds);
    }
}
