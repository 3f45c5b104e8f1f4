/*
 * Runs a technical cancellation of fiscalised invoices picked in a GUI list. Every selected
 * document must carry a protected tax reference, and the user must confirm the count. Each invoice
 * is then loaded, passed to the Slovenian fiscalisation manager and saved, each in its own
 * Hibernate session and transaction. Validation and confirmation both finish before any invoice is
 * touched, so a rejection or a cancel leaves all of them unchanged. An error reported through the
 * callback rolls back only that invoice, and the loop carries on with the next one.
 */
package si.quasara.fiscalisation.slo;

import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentSummary;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class TechnicalStornation {

    private JComponent parent;

    public TechnicalStornation(JComponent parent) {
        this.parent = parent;
    }

    /**
     * An empty list passes validation, asks to confirm 0 documents, skips the loop and still shows
     * the completion message.
     */
    public void process(List<DocumentSummary> selectedSummaries) {
        validateSelectedDocuments(selectedSummaries);

        confirmTechnicalStornation(selectedSummaries.size());
        for (DocumentSummary summary : selectedSummaries) {
            Session session = HibernateUtils.createSession();
            try {
                final Transaction tx = session.beginTransaction();
                final Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());

                // One-element array so the anonymous handler can set a flag that this method reads
                // afterwards, since a captured local must be effectively final.
                final boolean[] actionSuccessful = { true };
                // The cast throws ClassCastException if the factory returns a different kind of
                // manager.
                SloFiscalisationManager fiscalisationManager = (SloFiscalisationManager) FiscalisationManagerFactory.getInstance();

                fiscalisationManager.technicalStornation(invoice, new FiscalisationErrorHandler() {
                    @Override
                    public void handleError(String message, Throwable cause) {
                        MgOptionPane.showMessageDialog(parent, "Pri tehnični stornaciji računa "+invoice.getNumber()+" je prišlo do napake. \n" +
                                "Stornacija morebitnih ostalih računov se bo izvedla. \nZa več informacij preverite LOG datoteko.");
                        tx.rollback();
                        actionSuccessful[0] = false;
                    }
                });

                // The flag is read right after the call, so only errors reported through the
                // handler by then block the save. After the handler's rollback, nothing is
                // committed.
                if (actionSuccessful[0]) {
                    invoice.save(session, true);
                    tx.commit();
                }
            } finally {
                // An exception thrown rather than reported through the handler still closes this
                // session, but it leaves the loop, so later invoices are not processed.
                session.close();
            }
        }

        MgOptionPane.showMessageDialog(parent, "Tehnična stornacija računov zaključena.");
    }

    private void validateSelectedDocuments(List<DocumentSummary> selectedSummaries) {
        for (DocumentSummary summary : selectedSummaries) {
            if (StringUtils.isEmptyOrNull(summary.getProtectedTaxReference())) {
                throw new UserException(I18n.i18n("TechincalStornation.UnfiscalisedReceipts",
                        "Selected data contains not fiscalised receipts.\n" +
                                "Can not perform action."));
            }
        }
    }

    private void confirmTechnicalStornation(int size) {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent,
                I18n.i18n("IssuedInvoicesForm.TechnicalStornationConfirmationMessage",
                        "You will send technical stornation to FURS for {0} documents", size),
                I18n.i18n("IssuedInvoicesForm.TechnicalStornationConfirmationTitle",
                        "Technical stornation"),
                MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);

        // Only an explicit CANCEL aborts. Any other answer goes ahead with the whole batch.
        if (answer == MgOptionPaneAnswer.CANCEL)
            throw new AbortActionException();
    }
}
