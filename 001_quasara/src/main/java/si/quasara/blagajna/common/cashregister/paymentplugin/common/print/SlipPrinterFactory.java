/*
 * Lazily created single factory that maps a payment plugin method to its slip printer. A null
 * method gives a printer that does nothing, and the three card-terminal methods share
 * PosTerminalSlipPrinter. Valu has its own printer, and any other method is rejected.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import si.quasara.blagajna.common.cashregister.paymentplugin.valu.print.ValuSlipPrinter;
import si.quasara.blagajna.order.PaymentPluginMethod;

public class SlipPrinterFactory {

    private static SlipPrinterFactory instance;

    private SlipPrinterFactory() {
    }

    public static SlipPrinterFactory getInstance() {
        if (instance == null) {
            instance = new SlipPrinterFactory();
        }
        return instance;
    }

    public SlipPrinter getSlipPrinter(PaymentPluginMethod paymentPluginMethod, boolean preview) {
        if (paymentPluginMethod == null) {
            return new DummySlipPrinter();
        }

        // The preview flag is passed through to every real printer created here; the dummy printer
        // ignores it.
        switch (paymentPluginMethod) {
            case BANKART_EXTERNAL_PAYMENT_METHOD_CODE:
            case SIX_EXTERNAL_PAYMENT_METHOD_CODE:
            case ADYEN_EXTERNAL_PAYMENT_METHOD_CODE:
                return new PosTerminalSlipPrinter(preview);
            case VALU_EXTERNAL_PAYMENT_METHOD_CODE:
                return new ValuSlipPrinter(preview);
            // Any enum constant without a case throws IllegalArgumentException naming that
            // constant.
            default:
                throw new IllegalArgumentException("Not implemented for " + paymentPluginMethod);
        }
    }
}
