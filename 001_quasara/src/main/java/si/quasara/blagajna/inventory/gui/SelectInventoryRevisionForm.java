/*
 * Shows a read-only table of an inventory's latest revisions, with date and description columns,
 * for picking inside an MgDialog. The constructor sets up the table, then loads the rows through
 * the DAO with a limit of 5. The data comes from a Hibernate session that is opened and closed
 * just for that query. setDialog must run before a row is double-clicked, because the double-click
 * handler disposes the dialog stored there.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Container;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class SelectInventoryRevisionForm extends JTableAndEditForm<DummyForm<InventoryRevision>, InventoryRevision>
        implements MgOptionPane.DialogContentComponent {

    private MgDialog dialog;
    
    public SelectInventoryRevisionForm(Inventory inventory) {
        super(I18n.i18n("PhysicalInventoriesForm.Title", "Physical inventories"), new JSuperTable(), null, false, false, false , false);
        disableExportingAndPrinting();
        setNavigationPanelVisible(false);
        // Columns are installed before showFewLastInventoryRevisions fills the rows on the next
        // line.
        getSuperTable().setTableColumnProviders(createTableColumnProviders());
        showFewLastInventoryRevisions(inventory);
    }

    private void showFewLastInventoryRevisions(Inventory inventory) {
        Session session = HibernateUtils.createSession();
        try {
            updateTable(InventoryRevisionDAO.getInstance(session).findLastInventoryRevisions(inventory, 5));
        } finally {
            session.close();
        }
    }

    @Override
    public Container getContentComponent() {
        return this;
    }

    @Override
    public void setDialog(MgDialog dialog) {
        // Closing the window disposes the dialog, just as a row double-click does.
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        this.dialog = dialog;
    }

    @Override
    protected void handleRowDoubleClicked() {
        dialog.dispose();
    }

    private List<? extends TableColumnProvider> createTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "date",
                        I18n.i18n("PhysicalInventoriesForm.DateColumn", "Date"),
                        Date.class,
                        "timestamp"),
                new PropertyPathTableColumnProvider(
                        "description",
                        I18n.i18n("PhysicalInventoriesForm.DescriptionColumn", "Description"),
                        String.class,
                        "description"));
    }

    @Override
    protected DummyForm<InventoryRevision> createEditForm() {
        // No edit form is created; the form only lists revisions for selection.
        return null;
    }
}
