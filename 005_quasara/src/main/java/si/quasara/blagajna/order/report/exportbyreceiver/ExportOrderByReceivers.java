/*
 * Single-method contract for writing a group order's per-receiver export.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import java.io.IOException;

public interface ExportOrderByReceivers {

    void export() throws IOException;

}
