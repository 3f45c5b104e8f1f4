/*
 * Singleton that turns stored PaymentTerminal records into BankartTerminal connections. The
 * terminal lookups are inherited, and each conversion creates a new BankartTerminal.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.AbstractPaymentTerminalProvider;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;

public class BankartTerminalProvider extends AbstractPaymentTerminalProvider<BankartTerminal> {

    private static final Logger LOG = Logger.getLogger(BankartPlugin.class);
    private static BankartTerminalProvider instance;

    /**
     * Created lazily on the first call, without synchronization; later calls return the same
     * instance.
     */
    public static BankartTerminalProvider getInstance() {
        if (instance == null) {
            instance = new BankartTerminalProvider();
        }
        return instance;
    }

    private BankartTerminalProvider() {
    }

    @Override
    public BankartTerminal convert(PaymentTerminal paymentTerminal) {
        return new BankartTerminal(paymentTerminal, LOG);
    }


}
