/*
 * A Swing panel that frames a document editor, places an action-button bar below it, and re-fires
 * actions from both to its own ActionListeners. Button commands pass straight through, except
 * "Void", which fires only after the editor confirms the cancel. Actions the editor raises reach
 * this panel's listeners through a ForwardingActionListener. Subclasses supply the document type,
 * the document, the printable form, the data update and the validation. setEnabled stores the flag
 * and passes it to the editor rather than disabling the panel itself.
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

    public DocumentForm(DocumentEventForm<DATA> documentEventForm, ORDER_FORM orderForm) {
        // Leaves a 5-pixel gap between the framed editor in the centre and the button bar in the
        // south.
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.documentEventForm = documentEventForm;
        this.orderForm = orderForm;
        formFrame = new JDisablableFrame(documentEventForm);
        add(formFrame);

        buttonsPanel = new DocumentActionButtonsPanel();
        buttonsPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // If the user declines the confirmation, no event for "Void" reaches any listener.
                if("Void".equals(e.getActionCommand())) {
                    if(DocumentForm.this.documentEventForm.confirmCancel()) {
                        fireActionPerformed(e.getActionCommand());
                    }
                }
                else {
                    fireActionPerformed(e.getActionCommand());
                }
            }
        });
        add(buttonsPanel, BorderLayout.SOUTH);

        documentEventForm.addActionListener(new ForwardingActionListener(this, false));
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super, so the JPanel's own enabled state never changes; formEnabled keeps
        // the value for subclasses.
        this.formEnabled = enabled;
        documentEventForm.setEnabled(enabled);
    }

    public void handleException(ValidationException ex) {
        documentEventForm.handleException(ex);
    }

    protected void fireActionPerformed(String actionCommand) {
        // The source is always this panel, not the button that triggered it, so listeners handle
        // one source.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void validateZdavp(Invoice invoice) {
        // Only an InvoiceForm editor has this check; for any other editor type the call does
        // nothing.
        if(documentEventForm instanceof InvoiceForm) {
            ((InvoiceForm) documentEventForm).validateZdavp2fChangeAllowed(invoice);
        }
    }

    public abstract DocumentType getDocumentType();
    public abstract Document getDocument();
    public abstract void updateData();
    public abstract PrintableDocument getPrintableDocument();
    public abstract void assertFormDataValid();
}
