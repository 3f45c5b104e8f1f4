/*
 * Sets up the list view for tax types. It defines the table's columns, loads every stored tax type
 * into the table, and supplies a fresh TaxTypeForm when the inherited table-and-edit logic needs
 * an edit form.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class TaxTypesForm extends JTableAndEditForm<TaxTypeForm, TaxType>
{
    public TaxTypesForm() {
        // The column list is built by a static method because it is evaluated as a
        // super-constructor argument, before any instance state exists.
        super(I18n.i18n("TaxTypesForm.Title", "Tax types"), new JSuperTable(getTableColumnProviders()));
        // Rows are loaded once, through a DAO bound to the inherited list session, after the table
        // has been created by the superclass.
        updateTable(TaxTypeDAO.getInstance(getListSession()).findAll());
    }


    @Override protected TaxTypeForm createEditForm() {
        return new TaxTypeForm();
    }


    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // A resizable ArrayList is used instead of the fixed-size Arrays.asList view because the
        // list is handed to LastModifiedColumns.addTo before it is returned.
        List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
        list.addAll(Arrays.asList(
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.NameColumn", "Name"), String.class, "name"),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.CodeColumn", "Code"), String.class, "code"),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.DescriptionColumn", "Description"), String.class, "description"),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.GroupColumn", "Type"), TaxTypeGroup.class, "group"),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.RateColumn", "Rate"), BigDecimal.class, "percentage", new MgTableCellRenderer(" %", SwingConstants.RIGHT)),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.SellingColumn", "Selling"), Boolean.class, "sellingTax"),
            new PropertyPathTableColumnProvider(I18n.i18n("TaxTypeListForm.PurchasingColumn", "Purchasing"), Boolean.class, "purchasingTax")));
        LastModifiedColumns.addTo(list);
        return list;
    }
}
