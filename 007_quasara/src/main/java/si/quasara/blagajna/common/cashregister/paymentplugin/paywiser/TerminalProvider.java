/*
 * Chooses which payment terminal the current workstation should use. The workstation's terminals
 * are copied into a PaymentTerminals collection, and the decision rests on the size of the Set
 * that getTerminals returns. An empty set is a user error. A single terminal is returned without
 * any UI. With several terminals, a selection dialog is shown over the given parent component, and
 * the terminal it reports is returned. The provider is one lazily created instance with no state
 * of its own, so each call reads the workstation's terminals afresh.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.util.Set;

import javax.swing.JComponent;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTerminalSelectionDialog;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminals;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

public class TerminalProvider {
    private static TerminalProvider instance;

    public static TerminalProvider getInstance() {
        if (instance == null) {
            instance = new TerminalProvider();
        }

        return instance;
    }

    private TerminalProvider() {
    }

    /**
     * Overload with no parent component: it succeeds only when exactly one terminal is configured
     * and throws UserException otherwise.
     */
    public PaymentTerminal getTerminal() {
        return getTerminal(null);
    }

    public PaymentTerminal getTerminal(JComponent parent) {
        // Counts are taken from the Set returned by getTerminals, so entries the collection treats
        // as equal are counted once.
        PaymentTerminals paymentTerminals = new PaymentTerminals();
        for (PaymentTerminal terminal : Workstation.currentWorkstation().getPaymentTerminals()) {
            paymentTerminals.addTerminal(terminal);
        }

        Set<PaymentTerminal> terminals = paymentTerminals.getTerminals();

        if (terminals.isEmpty()) {
            throw new UserException(I18n.i18n("TerminalIdProvider.NoPaymentTerminalConfigured"
                    , "Please configure at least one payment terminal for this workstation"));
        }

        if (terminals.size() == 1) {
            return terminals.iterator().next();
        }

        // Several terminals can only be chosen from when a parent component is given for the selector
        if (terminals.size() > 1 && parent == null) {
            throw new UserException(I18n.i18n("TerminalIdProvider.ToManyPaymentTerminalsConfigured"
                    , "More than one terminals set on workstation but no GUI provided. Selector can not be shown."));
        }

        return showTerminalSelector(paymentTerminals, parent);
    }

    /**
     * The dialog is built over the whole collection and shown with setVisible(true), and its
     * selection is read back afterwards.
     */
    private PaymentTerminal showTerminalSelector(PaymentTerminals terminals, JComponent parent) {
        PaymentTerminalSelectionDialog dialog = new PaymentTerminalSelectionDialog(parent, terminals);
        dialog.setVisible(true);
        return dialog.getSelectedTerminal();
    }
}
