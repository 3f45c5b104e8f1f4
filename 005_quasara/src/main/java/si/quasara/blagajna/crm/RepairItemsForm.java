/*
 * List-and-edit screen for repair items. A table shows name, code, status and the linked support
 * case's name. It is filtered by a RepairItemFilterForm unless another filter is passed in, and
 * RepairItemForm serves as the editor.
 */
package si.quasara.blagajna.crm;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.support.RepairItem;

public class RepairItemsForm extends JTableAndEditForm<RepairItemForm, RepairItem> {

    public RepairItemsForm() {
        this(new RepairItemFilterForm());
    }

    public RepairItemsForm(JFilter filter) {
        // The dotted column path shows the name of the item's support case.
        super(I18n.i18n("RepairItem.Plural"), new JSuperTable(RepairItem.class, Arrays.asList(
                "name", "code", "status", "supportCase.name"
                )), filter, true, false, true, false);
    }

    /**
     * Returns a new editor each time the base class asks for one.
     */
    @Override
    protected RepairItemForm createEditForm() {
        return new RepairItemForm();
    }
}
