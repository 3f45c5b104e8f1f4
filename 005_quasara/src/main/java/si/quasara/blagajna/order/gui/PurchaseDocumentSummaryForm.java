/*
 * Wraps an embedded purchase order editor so it can act as the edit form for a purchase document
 * summary. The constructor adds that editor and mirrors its "title" property onto this form's
 * title. The buttons, the modified flag and the extra basics panel are all passed through to the
 * editor. Subclasses fill the summary through updateDocumentData.
 */
package si.quasara.blagajna.order.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.order.data.OrderDocument;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderForm;

public abstract class PurchaseDocumentSummaryForm extends ObjectAbstractEditForm<PurchaseDocumentSummary> {

    public PurchaseOrderForm purchaseOrderForm = new PurchaseOrderForm();

    public PurchaseDocumentSummaryForm() {
        super("", true);
        add(purchaseOrderForm);
        purchaseOrderForm.addPropertyChangeListener("title", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				setTitle((String) evt.getNewValue());
			}

		});
    }

    @Override
    public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
        purchaseOrderForm.addAdditionalButtons(leftPanel, rightPanel);
    }

    /**
     * Copies the cancelled flag, timestamp and number from the document into the summary, then has
     * the document recalculate its own totals. The summary's totals are left unchanged here.
     */
    protected void updateDocumentData(OrderDocument document, PurchaseDocumentSummary data) {
        data.setCancelled(document.isCancelled());
        data.setDocumentTimestamp(document.getDocumentTimestamp());
        data.setDocumentNumber(document.getNumber());
        document.recalculateTotals();
    }


    @Override
    public boolean isModified() {
        return purchaseOrderForm.isModified();
    }
    
    public void setAdditionalBasicsPanel(JComponent additionalPanel) {
        purchaseOrderForm.setAdditionalBasicsPanel(additionalPanel);
    }

}
