/*
 * Lists order preparation points in a table with four columns and opens an
 * OrderPreparationPointForm to edit a row. The constructor passes the column providers to the
 * table inside the super call, then fills the table once with every point that the DAO finds
 * through the list session. Two of the columns follow a dotted property path, so they show the
 * name of the linked organization unit or inventory rather than the object itself.
 */
package si.quasara.blagajna.order.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;

public class OrderPreparationPointsForm extends JTableAndEditForm<OrderPreparationPointForm, OrderPreparationPoint> {

    public OrderPreparationPointsForm() {
        super(I18n.i18n("OrderPreparationPointsForm.Title", "Order Preparation Points"),
                new JSuperTable(getTableColumnProviders()));
        // The rows are loaded only after super has built the table, using the list session that
        // the superclass provides.
        updateTable(OrderPreparationPointDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected OrderPreparationPointForm createEditForm() {
        // Each call returns a fresh editor instance, so no edit state is carried over between
        // uses.
        return new OrderPreparationPointForm();
    }

    /**
     * This method is static because it is called inside the super(...) arguments, where Java does
     * not yet allow instance methods.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // The column order here is the display order: name, description, organization unit name,
        // inventory name.
        return Arrays.asList(
                new PropertyPathTableColumnProvider("name",
                        I18n.i18n("OrderPreparationPoint.NameColumn", "Name"),
                        String.class,
                        "name"
                ),
                new PropertyPathTableColumnProvider("description",
                        I18n.i18n("OrderPreparationPoint.DescriptionColumn", "Description"),
                        String.class,
                        "description"
                ),
                new PropertyPathTableColumnProvider("organizationUnit",
                        I18n.i18n("OrderPreparationPoint.OrganizationUnit", "Organization Unit"),
                        String.class,
                        "organizationUnit.name"
                ),
                new PropertyPathTableColumnProvider("inventory",
                        I18n.i18n("OrderPreparationPoint.InventoryColumn", "Inventory"),
                        String.class,
                        "inventory.name"
                )
        );
    }
}
