/*
 * Chooses the output device for slips from the current workstation's POS printer setting and
 * leaves the layout to a Print built by the subclass. A subclass implements getPrint and calls
 * printInternal. The preview flag given at construction is handed to each printSlip call.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print.AdyenTerminalPrinter;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;

public abstract class AbstractSlipPrinter<PRINT extends AbstractSlipPrint> implements SlipPrinter {

    private final boolean isDraftPrinter;
    private final String posPrinter;
    private boolean preview;

    public AbstractSlipPrinter() {
        this(false);
    }

    public AbstractSlipPrinter(boolean preview) {
        this.preview = preview;
        this.posPrinter = Workstation.currentWorkstation().getPosPrinter();
        // Draft mode is switched off whenever preview is on, so a preview never goes to a
        // DraftPrint.
        this.isDraftPrinter = !preview && PrintUtils.isDraftPrinter(posPrinter);
    }

    @Override
    public PosPrinter getPosPrinter() {
        Map<String, Object> parameters = new HashMap<>();
        // The Adyen API check comes first, so it wins over both draft mode and preview; each call
        // returns a new printer object.
        if (PrintUtils.isAdyenApiPrinter(posPrinter)) {
            return new AdyenTerminalPrinter();
        } else {
            return isDraftPrinter && !preview
                    ? new DraftPrint(posPrinter)
                    : new MgPosFastReportBuilder(parameters);
        }
    }

    protected abstract PRINT getPrint();

    protected void printInternal(ElectronicPaymentSlip paymentSlip) {
        // getPrint may build a fresh Print on every call, as PosTerminalSlipPrinter does, so
        // layout state is not carried between slips.
        getPrint().printSlip(paymentSlip, preview);
    }
}
