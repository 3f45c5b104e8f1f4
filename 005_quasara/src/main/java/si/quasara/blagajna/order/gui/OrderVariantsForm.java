/*
 * Shows order variants in a table with name, description and a Boolean "main" column, and opens an
 * OrderVariantForm to edit a row. The constructor fills the table once with all variants that
 * OrderVariantDAO returns for the list session.
 */
package si.quasara.blagajna.order.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.dao.OrderVariantDAO;
import si.quasara.blagajna.order.data.OrderVariant;

public class OrderVariantsForm extends JTableAndEditForm<OrderVariantForm, OrderVariant> {

    public OrderVariantsForm () {
        super (I18n.i18n ("OrderVariantsForm.Title", "Order variants"),
                new JSuperTable(getTableColumnProviders()));
        updateTable(OrderVariantDAO.getInstance (getListSession ()).findAll ());
    }

    @Override
    protected OrderVariantForm createEditForm () {
        return new OrderVariantForm ();
    }

    /**
     * Like the table it feeds, this is static so it can run inside the super call. Here each
     * provider takes only a label, a type and a property path, and "main" is typed Boolean.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders () {
        return Arrays.asList(
                new PropertyPathTableColumnProvider (I18n.i18n ("OrderVariantsForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider (I18n.i18n ("OrderVariantsForm.Description", "Descripton"), String.class, "description"),
                new PropertyPathTableColumnProvider (I18n.i18n ("OrderVariantsForm.Main", "Main"), Boolean.class, "main"));
    }
}
