/*
 * Chooses the receiver export based on the default party: the Klub300 case gets the per-product
 * export, and every other case, Njamko included, gets the per-receiver summary export.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

public class ExportOrderByReceiversProvider {

    public static ExportOrderByReceivers getReport(SalesOrder order) {
        if (Party.defaultParty().isNjamko())
            return new NjamkoExportOrderByReceivers(order);
        else if (Party.defaultParty().isKlub300())
            return new DefaultExportOrderReportByReceivers(order);
        else
            return new NjamkoExportOrderByReceivers(order);
    }
}
