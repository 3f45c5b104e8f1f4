/*
 * Concrete provider whose terminal type is PaymentTerminal itself, so convert hands back the same
 * object. One lazily created shared instance serves callers such as the startup queue initializer.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;

public class DefaultPaymentTerminalProvider extends AbstractPaymentTerminalProvider<PaymentTerminal> {

    private static DefaultPaymentTerminalProvider instance;

    public static DefaultPaymentTerminalProvider getInstance() {
        if (instance == null) {
            instance = new DefaultPaymentTerminalProvider();
        }
        return instance;
    }

    private DefaultPaymentTerminalProvider() {
    }

    @Override
    public PaymentTerminal convert(PaymentTerminal paymentTerminal) {
        return paymentTerminal;
    }
}
