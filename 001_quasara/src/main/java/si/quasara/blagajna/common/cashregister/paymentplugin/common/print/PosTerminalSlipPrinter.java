/*
 * Slip printer for card-terminal payments that lays out each slip with a new PosTerminalSlipPrint.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

public class PosTerminalSlipPrinter extends AbstractSlipPrinter<PosTerminalSlipPrint> {

    public PosTerminalSlipPrinter() {
        super();
    }

    public PosTerminalSlipPrinter(boolean preview) {
        super(preview);
    }

    @Override
    public void print(ElectronicPaymentSlip paymentSlip) {
        printInternal(paymentSlip);
    }

    /**
     * When a signature is required, this prints two copies: the first with the signature line, the
     * second with the flag turned off. Otherwise it prints one copy. The flag is restored
     * afterwards so the caller's slip keeps its original value.
     */
    public void printAfterReceiptIssued(ElectronicPaymentSlip paymentSlip) {
        boolean signatureRequired = paymentSlip.isSignatureRequired();
        if (signatureRequired) {
            printInternal(paymentSlip);
            paymentSlip.setSignatureRequired(false);
        }

        printInternal(paymentSlip);
        paymentSlip.setSignatureRequired(signatureRequired);
    }

    @Override
    protected PosTerminalSlipPrint getPrint() {
        return new PosTerminalSlipPrint(this);
    }
}
