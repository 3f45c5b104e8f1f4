/*
 * Narrows the dispatch-document data to room transfers: the overriding addLine keeps a line only
 * when isRoomTransfer is true.
 */
package si.quasara.blagajna.sale.report;

import org.hibernate.Session;

import si.quasara.blagajna.sale.data.SalesInterval;

public class ZRoomTransferDocumentsData extends ZDispatchDocumentsData {

  public ZRoomTransferDocumentsData(Session session, SalesInterval salesInterval) {
    super(session, salesInterval);
  }

  @Override
  protected void addLine(ZDocumentData.ZReportLine zLine, boolean isRoomTransfer) {
    if (isRoomTransfer) {
      add(zLine);
    }
  }
}
