/*
 * Picks the void process from the global fiscalisation setting. It builds FiscalVoidOrderProcess
 * when fiscalisation is needed and the plain VoidOrderProcess otherwise, and both receive the room
 * transfer plugin obtained from ExternalInvoicingPluginFactory.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import javax.swing.JPanel;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.fiscalisation.FiscalVoidOrderProcess;

public class VoidOrderProcessFactory {

    public static VoidOrderProcess createVoidOrderProcess(Order orderToVoid, Order newOrder, JPanel owner) {
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            return new FiscalVoidOrderProcess(orderToVoid, newOrder, ExternalInvoicingPluginFactory.getRoomTransferPlugin(), owner);
        }
        return new VoidOrderProcess(orderToVoid, newOrder, ExternalInvoicingPluginFactory.getRoomTransferPlugin(), owner);

    }
}
