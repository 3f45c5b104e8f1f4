/*
 * Abstract base for document summary tables that come with a PurchaseDocumentFilterForm for one
 * document type. The constructor sets up the filter, colours cancelled rows, and then asks the
 * subclass for columns that match the filter's selected document type. Subclasses supply the
 * column set and the edit form type.
 */
package si.quasara.blagajna.order.gui;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.order.gui.edit.PurchaseDocumentFilterForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.mgwidget.BigForm;

public abstract class  PurchaseDocumentSummariesForm<FORM extends PurchaseDocumentSummaryForm> extends
        JTableAndEditForm<FORM, PurchaseDocumentSummary> implements BigForm {

    public PurchaseDocumentSummariesForm() {
        // Uses a default title and a null document type, which is handed unchanged to
        // PurchaseDocumentFilterForm.
        this(I18n.i18n("PurchaseDocumentSummariesForm.Title", "Document summaries"), null);
    }

    public PurchaseDocumentSummariesForm(String title, DocumentType documentType) {
        super(title, new JSuperTable(), new PurchaseDocumentFilterForm(documentType), true, false, true,
                false);
        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                // The cast relies on every row being a PurchaseDocumentSummary, as the table's
                // generic type declares.
                PurchaseDocumentSummary summary = (PurchaseDocumentSummary) rowData;
                // Returning null keeps the table's default text colour for rows that are not
                // cancelled.
                return summary.isCancelled() ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
            }
        });
        // This runs after super so that the filter already exists. Because an abstract method is
        // called from the constructor, subclass implementations run before their own fields are
        // initialized and must not depend on them.
        getSuperTable().setTableColumnProviders(getTableColumnProviders(
                ((PurchaseDocumentFilterForm) getFilter()).getSelectedDocumentType()));
    }

    @Override
    public void updateTable(Collection<PurchaseDocumentSummary> purchaseDocumentSummaries) {
        super.updateTable(purchaseDocumentSummaries);
    }

    /**
     * documentType is whatever the filter had selected when the form was constructed.
     */
    protected abstract List<? extends TableColumnProvider> getTableColumnProviders(DocumentType documentType);
}
