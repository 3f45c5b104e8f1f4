/*
 * Receives the ids of the invoices that an export data source has processed.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Set;

public interface ExportProcessedInvoicesCallback {

    public void processedInvoices(Set<Long> processedInvoiceIds);

}
