/*
 * Edits the price lists of one catalog in a table whose row order is the order prices are looked
 * up. updateForm stores the catalog and shows its price lists reversed, and the list model puts
 * new entries at the top. A delete runs in one transaction on the list session: it removes the
 * price list's product prices and clears settings that point at it. An add saves the whole catalog
 * and removes the new row again if saving fails. updateForm must run before an add, because
 * performAdd reads the stored catalog.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EditFormBundle;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.util.ReverseList;

public class PriceListsForm extends JTableAndEditForm<PriceListForm, PriceList> {

	/**
	 * Set by updateForm and read by performAdd to link and save new price lists. It is null until
	 * updateForm runs.
	 */
	private Catalog catalog;

	public PriceListsForm() {
		super(I18n.i18n("PriceListsForm.Title", "Price lists"),
			new JSuperTable(getTableColumnProviders()), true, true, true, true);
		// Rows can be moved by hand, and sorting is off so the view always follows model order.
		getSuperTable().setRowMovingEnabled(true);
		getSuperTable().setSortable(false);
		add(new MultiLineLabelPanel(I18n.i18n("PriceListsForm.InformationLabel",
				"When looking up a price for a product, the system goes through the " +
				"list of price lists in the order they are listed above.\n" +
				"For every price list, the system first checks if the price list is " +
				"currently active and then if it lists the price for the product. " +
				"If not, the system goes on to the next price list.")), BorderLayout.SOUTH);
		((MgTable.RowNumberRowHeader)getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
	}

	@Override
	protected EditFormBundle<PriceListForm, PriceList> createEditFormBundle(JComponent owner, boolean modal) {
		EditFormBundle<PriceListForm, PriceList> editFormBundle = super.createEditFormBundle(owner, modal);
		editFormBundle.disableSave();
		return editFormBundle;
	}

	@Override
	protected PriceListForm createEditForm() {
		return new PriceListForm();
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
			new PropertyPathTableColumnProvider(
				I18n.i18n("Catalog.Price.PriceListListForm.EnabledColumn", "Enabled"),
				Boolean.class, "enabled"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Catalog.Price.PriceListListForm.NameColumn", "Name"),
				String.class, "name"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Catalog.Price.PriceListListForm.DescriptionColumn", "Description"),
				String.class, "description")
		);
	}

	public void updateForm(Catalog catalog) {
		this.catalog = catalog;
		// The table shows the catalog's stored order reversed: stored [A, B, C] appears as C, B,
		// A.
		updateTable(new ReverseList(catalog.getPriceLists()));
	}

	@Override
	protected MutableListModel createListModel(Collection<PriceList> priceLists) {
		// The cast requires the collection handed in to be a List.
		return new MutableListModelListImpl((List<PriceList>) priceLists) {
			@Override
			public int addElement(Object object) {
				// Every added element goes to index 0, the top row, and 0 is returned as its
				// position.
				insertElement(object, 0);
				return 0;
			}
		};
	}

	@Override
	protected void handleDelete(boolean hardDelete) {
		// The check counts rows in the table model, so the last remaining price list can never be
		// deleted from here.
		if (getSuperTable().getSuperTableModel().getRowCount() == 1)
			throw new BusinessException(I18n.i18n("PriceListsForm.TryingToDeletePricelistException", "This is the only pricelist. It cannot be deleted."));
		// The inherited delete and its queries commit together. Any RuntimeException rolls them
		// all back and is rethrown to the caller.
		Transaction tx = getListSession().beginTransaction();
		try {
			super.handleDelete(hardDelete);
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		}
	}

	@Override
	protected boolean performDelete(Deletable priceList, boolean hardDelete) {
		// Product prices that belong to this price list are deleted first.
		getListSession().createQuery("DELETE FROM CatalogProductPrice " +
			"WHERE priceList = :priceList").setParameter("priceList", priceList)
			.executeUpdate();
		// prodajna mesta, ki uporabljajo ta cenik, ponastavimo na null
		getListSession().createQuery("UPDATE OrganizationUnitSettings " +
			"SET receiptDocumentPriceList=null " +
			"WHERE receiptDocumentPriceList=:priceList")
			.setParameter("priceList", priceList)
			.executeUpdate();
		// Reports the delete as done once both statements have run.
		return true;
	}

	@Override
	protected void performAdd(PriceList editData) {
		// The inherited add runs first. On failure the new row is removed again, so the table does
		// not show a price list that was never saved.
		super.performAdd(editData);
		Session session = getListSession();
		Transaction tx = session.beginTransaction();
		try {
			// Links the new price list to the catalog stored by updateForm, then saves the catalog
			// through the list session.
			editData.setCatalog(catalog);
			catalog.save(session);
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			getSuperTable().deleteObject(editData);
			throw e;
		}
	}

}
