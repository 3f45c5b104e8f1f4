/*
 * Callback contract for reporting the invoice ids an export has processed and reading that set
 * back.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Set;

public interface ExportProcessedInvoicesCallback {
	void processedInvoices(Set<Long> invoiceIds);

	Set<Long> getProcessedIvoicesIds();
}
