/*
 * Table-and-edit form that lists additional barcodes as plain strings in one column, with an add
 * form for new entries. It keeps the list it was loaded with as a baseline so it can report
 * whether the user changed anything. Call setAdditionalCodes before relying on isModified.
 */
package si.quasara.blagajna.product.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;

public class AdditionalBarcodesForm extends JTableAndEditForm<AddAdditionalBarcodeForm, String> {
    private List<String> initialBarcodes;

    public AdditionalBarcodesForm() {
        super(
                I18n.i18n("BarcodesForm.Title", "Additional barcodes"),
                new JSuperTable(
                        Collections.singletonList(
                                new AbstractTableColumnProvider("name", I18n.i18n("BarcodesForm.BarcodeColumn", "Barcode"), String.class) {
                                    @Override
                                    public Object getData(int rowIndex, Object object) {
                                        // Each row object is the barcode string itself, so it is
                                        // shown unchanged.
                                        return object;
                                    }
                                })),
                true,
                false,
                false,
                true);
        setNavigationPanelVisible(false);
        disableExportingAndPrinting();
    }

    @Override
    public boolean isModified() {
        // This stays false until setAdditionalCodes has run. The check compares lists in order
        // against the user-sorted rows, so reordering alone counts as a change.
        return initialBarcodes != null && !initialBarcodes.equals(getAdditionalCodes());
    }

    @Override
    protected AddAdditionalBarcodeForm createEditForm() {
        return new AddAdditionalBarcodeForm();
    }

    public void setAdditionalCodes(List<String> codes) {
        // A separate copy keeps the baseline apart from the list handed to the table model.
        this.initialBarcodes = new ArrayList<>(codes);
        superTable.setListModel(new MutableListModelListImpl(codes));
    }

    public List<String> getAdditionalCodes() {
        return superTable.getObjectsAsSortedByUser();
    }
}
