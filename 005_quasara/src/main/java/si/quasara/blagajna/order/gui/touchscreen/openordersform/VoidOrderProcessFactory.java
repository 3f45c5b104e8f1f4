package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import javax.swing.JPanel;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.fiscalisation.FiscalVoidOrderProcess;

/**
 * The fiscalisation setting is read on every call and decides the subclass. An order paid through a
 * transitional payment plugin gets a credit note without fiscalisation too, since the plugin
 * reverses its payment on the void document. Both subclasses get the plugin from
 * ExternalInvoicingPluginFactory.
 */
public class VoidOrderProcessFactory {

    public static VoidOrderProcess createVoidOrderProcess (Order orderToVoid, Order newOrder, JPanel owner) {
        if (GlobalSettings.getInstance().isFiscalisationNeeded()
                || VoidOrderProcess.getPaymentPlugin(orderToVoid) instanceof TransitionalPaymentPlugin) {
            return new FiscalVoidOrderProcess(orderToVoid, newOrder,
                    ExternalInvoicingPluginFactory.getRoomTransferPlugin(), owner);
        } else {
            return new VoidOrderProcess(orderToVoid, newOrder,
                    ExternalInvoicingPluginFactory.getRoomTransferPlugin(), owner);
        }
    }
}
