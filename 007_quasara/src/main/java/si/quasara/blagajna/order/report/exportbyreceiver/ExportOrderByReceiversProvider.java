/*
 * Picks the export implementation from flags of Party.defaultParty(). In getReport the first
 * matching flag wins, and VivoLekExportOrderByReceivers is the fallback. getReport2 supports only
 * two flags and throws for any other party. The constructor of each returned object throws for
 * non-group orders.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

public class ExportOrderByReceiversProvider {


    public static ExportOrderByReceivers getReport(SalesOrder order) {
        if(Party.defaultParty().isNjamko())
            return new NjamkoExportOrderByReceivers(order);
        if(Party.defaultParty().isKlub300())
            return new DefaultExportOrderReportByReceivers(order);
        if(Party.defaultParty().isVivo())
            return new VivoLekExportOrderByReceivers(order);

        return new VivoLekExportOrderByReceivers(order);
    }

    public static ExportOrderByReceivers getReport2(SalesOrder order) {
        if(Party.defaultParty().isVivo() || Party.defaultParty().isDemoFiscalisationParty()) {
            return new VivoLekExportOrderByReceivers2(order);
        }
        else {
            throw new RuntimeException("Not implemented yet.");
        }
    }

}
