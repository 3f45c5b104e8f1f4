/*
 * Dispatch-document list whose constructor narrows the inherited filter to uninvoiced, not
 * cancelled documents with no date limit, and adds a numeric keypad panel along the bottom.
 */
package si.quasara.blagajna.order.gui;

import java.awt.BorderLayout;

import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;

/**
 * A list of issued dispatch documents that are not yet invoiced and not cancelled.
 */
public class UninvoicedDispatchDocumentsForm extends IssuedDispatchDocumentsForm {

    public UninvoicedDispatchDocumentsForm() {
        this(false);
    }

    public UninvoicedDispatchDocumentsForm(boolean isPosMode) {
        super(isPosMode);
        getDocumentFilter().setOnlyShowUninvoicedDispatchDocuments(true);
        getDocumentFilter().setOnlyShowNotCancelledDocuments();
        // Clearing the date interval keeps uninvoiced documents in the list however old they are.
        getDocumentFilter().setDateInterval(null);

        add(new LeftAlignedPanel(new NumPadTextInputKeyboard()), BorderLayout.SOUTH);
    }

    private DocumentSummariesFilterForm getDocumentFilter() {
        return getFilter();
    }
}
