/*
 * Builds a hotel-interface posting from order lines and writes its text to the plugin's output
 * file. The three public prepare methods differ only in where the guest id, termin id and room
 * number come from. A new posting takes them from the selected Belegung. Restored and cancelled
 * postings read the ids back from the dispatch document's description and pass no room number. The
 * private prepareLeistung picks the Protel or the Gastrodat record type from the plugin settings.
 * writeLeistung then sends the record's toStringLine text through the plugin's writer adapter and
 * retries failed writes.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.io.IOException;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class LeistungsManager {
  public static void writeLeistung(Leistung leistung) throws IOException, InterruptedException, RemoteFileManagerException_Exception {
    // The setting, default 10, counts total attempts, not extra retries.
    int retries = Configuration.getIntProperty("GastrodatLeistungWritingRetries", 10);
    String outputFileName = GastrodatPlugin.getOutputFileName();
    writeWithRetries(leistung, retries, outputFileName);
  }

  private static void writeWithRetries(Leistung leistung, int retries, String outputFileName) throws IOException, InterruptedException, RemoteFileManagerException_Exception {
    while (true) {
      try {
        GastrodatPlugin.getWriterAdapter().write(outputFileName, leistung.toStringLine(), GastrodatPlugin.getFileEncoding());
        break;
      } catch (IOException e) {
        // The counter is decremented before the check. With 10, the first nine IOExceptions each
        // lead to a wait, and the tenth is rethrown. A value of 0 or less rethrows the first
        // failure, because --0 gives -1. Only IOException is retried;
        // RemoteFileManagerException_Exception leaves at once.
        if (--retries <= 0) {
          throw e;
        }

        // Waits 300 ms between attempts. An interrupt during the wait ends the loop with
        // InterruptedException, so the record stays unwritten.
        delayRetry(300);
      }
    }
  }

  public static Leistung prepareLeistung(Belegung selectedBelegung, List<OrderLine> orderLines, DispatchDocument dispatchDocument) {
    return prepareLeistung(orderLines, selectedBelegung.getGuestId(), selectedBelegung.getTerminId(), dispatchDocument.getNumber(), selectedBelegung.getRoomNumber(), false);
  }

  public static Leistung prepareRestoredLeistung(DispatchDocument dispatchDocument) {
    DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(dispatchDocument);
    // Restoring re-sends the stored document as a normal posting, with the cancellation flag
    // false.
    return prepareLeistung(dispatchDocument.getOrderLines(), dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId(), dispatchDocument.getNumber(), null, false);
  }

  public static Leistung prepareCancelledLeistung(DispatchDocument dispatchDocument) {
    DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(dispatchDocument);
    // Same as a restore, but with the cancellation flag set to true.
    return prepareLeistung(dispatchDocument.getOrderLines(), dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId(), dispatchDocument.getNumber(), null, true);
  }

  private static Leistung prepareLeistung(List<OrderLine> orderLines, Integer guestId, Integer terminId, DocumentNumber dispatchDocumentNumber, String roomNumber, boolean isCancellation) {
    // Only the Gastrodat record receives the guest id and the cancellation flag. The Protel record
    // ignores both and takes the room number and the current workstation instead.
    if (GastrodatPlugin.isProtelFormat()) {
      return new ProtelLeistung(orderLines, dispatchDocumentNumber, terminId, roomNumber, Workstation.currentWorkstation());
    } else {
      return new GastrodatLeistung(orderLines, dispatchDocumentNumber, terminId, isCancellation, guestId);
    }
  }

  public static void delayRetry(int milliseconds) throws InterruptedException {
    Thread.sleep(milliseconds);
  }
}
