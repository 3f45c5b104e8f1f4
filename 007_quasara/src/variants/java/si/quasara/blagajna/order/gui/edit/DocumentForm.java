/*
 * Frames a DocumentEventForm, with a row of print, preview, export, send and e-document buttons
 * below it, and relays commands from both to its own action listeners. Button commands go through
 * an anonymous listener that asks the event form to confirm before passing on "Void". Commands
 * from the event form arrive through a forwarding listener. Subclasses bind a concrete document
 * type and supply the document, its printable form, data update and validation.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.mgwidget.ActionComponent;

public abstract class DocumentForm<DATA, ORDER_FORM extends OrderForm> extends JPanel implements ActionComponent {

    protected DocumentEventForm<DATA> documentEventForm;

    protected ORDER_FORM orderForm;
    protected JDisablableFrame formFrame;

    protected boolean formEnabled = true;

    protected DocumentActionButtonsPanel buttonsPanel;

    public DocumentForm(final DocumentEventForm<DATA> documentEventForm, ORDER_FORM orderForm) {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        this.documentEventForm = documentEventForm;
        this.orderForm = orderForm;

        formFrame = new JDisablableFrame(documentEventForm);
        add(formFrame);

        // Labels come from the event form's provider, so a subclass of DocumentEventForm can
        // change the e-document texts without touching this class.
        buttonsPanel = new DocumentActionButtonsPanel(documentEventForm.getEDocumentButtonTextProvider());
        buttonsPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // "Void" is dropped when confirmCancel returns false; any other command, e.g.
                // "Print" or "PrintImmediately" from Ctrl+P, passes straight through.
                if ("Void".equals(e.getActionCommand())) {
                    if (DocumentForm.this.documentEventForm.confirmCancel())
                        fireActionPerformed(e.getActionCommand());
                } else {
                    fireActionPerformed(e.getActionCommand());
                }
            }
        });
        add(buttonsPanel, BorderLayout.SOUTH);

        // Commands fired by the event form are fired again from this panel, so listeners need only
        // register here.
        documentEventForm.addActionListener(new ForwardingActionListener(this, false));
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The flag is stored and passed to the event form only; the buttons panel keeps the state set
     * by its own updateButtons calls.
     */
    public void setEnabled(boolean enabled) {
        formEnabled = enabled;
        documentEventForm.setEnabled(enabled);
    }

    public void handleException(ValidationException ex) {
        documentEventForm.handleException(ex);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Only an InvoiceForm runs the check; for any other event form the call does nothing.
     */
    public void validateZdavp(Invoice invoice) {
        if (documentEventForm instanceof InvoiceForm)
            ((InvoiceForm)documentEventForm).validateZdavp2fChangeAllowed(invoice);
    }

    public abstract DocumentType getDocumentType();

    public abstract Document getDocument();

    public abstract void updateData();

    public abstract PrintableDocument getPrintableDocument();

    public abstract void assertFormDataValid();
}
