/*
 * Shows and edits the relationships of one product type in a table, with an edit form per row.
 * updateForm fills the table from the product's own related products plus relationships derived
 * from bills of material that list the product as a component. These derived rows are rebuilt with
 * a fresh Hibernate session on every updateForm call. updateData writes back only the rows that
 * report themselves persistable. The product-name column links to the target product only when
 * User.currentUser().isHardcoded() is true.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.ProductLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.ProductRelationship;
import si.quasara.blagajna.product.data.ProductRelationshipType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductRelationshipsForm extends JTableAndEditForm<ProductRelationshipForm, ProductRelationship> {
	private Collection<Catalog> catalogs;

	public ProductRelationshipsForm() {
		super("ProductRealtionships", new JSuperTable(), false, false, false, false);
		getSuperTable().setTableColumnProviders(createTableColumnProviders());
	}

	private List<? extends TableColumnProvider> createTableColumnProviders() {
		return new ArrayList<>(Arrays.asList(
				new PropertyPathTableColumnProvider("type", I18n.i18n("ProductRelationship.type", "Type"), String.class, "type"),
				new PropertyPathTableColumnProvider("ProductName", I18n.i18n("ProductRelationship.targetProductType", "Product Name"), String.class, "targetProductType.name",
						User.currentUser().isHardcoded() ? new ProductLinkTableCellRenderer<ProductRelationship>() {
							@Override
							protected Long getProductTypeId(ProductRelationship row) {
								// The link points at the relationship's target product, not at the
								// product being edited.
								return row.getTargetProductType().getId();
							}
							
							@Override
							protected void productTypeUpdated(ProductRelationship row, ProductType editData) {
								// After the linked product is edited, the table is redrawn from
								// its current rows, so rows not yet written back are kept.
								updateTable(new ArrayList<ProductRelationship>(getListModel().getList()));
							}
						} : null),
				new PropertyPathTableColumnProvider("Comment", I18n.i18n("ProductRelationship.comment", "Comment"), String.class, "comment")
		));
	}

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		// Returns true without any session work; the product's relationships change only when
		// updateData writes the table's list back.
		return true;
	}

	public void setCatalogs(Collection<Catalog> catalogs) {
		this.catalogs = catalogs;
		// Edit forms that already exist get the new catalogs at once.
		for (ProductRelationshipForm form : getEditForms()) {
			form.setCatalogs(catalogs);
		}
	}

	public void updateForm(ProductType data) {
		updateTable(combineActualProductRelationshipsAndVodiZalogoZa(data));
	}

	private Collection<ProductRelationship> combineActualProductRelationshipsAndVodiZalogoZa(ProductType data) {
		ArrayList<ProductRelationship> list = new ArrayList<>();
		// A null product yields an empty list for the table.
		if (data != null) {
			list.addAll(data.getRelatedProducts());
			list.addAll(createInventoryKeepingRelationships(data));
		}
		return list;
	}
	
	private Collection<? extends ProductRelationship> createInventoryKeepingRelationships(ProductType componentProductType) {
		Session session = HibernateUtils.createSession();
		try {
			// Selects each parent product of a bill of material that is valid now and has this
			// product among the keys of its components map. coalesce replaces a missing fromDate
			// or toDate with a far-off date, so an open end matches any current date. Deleted
			// parents and purchasing parents are excluded.
			String hql = "SELECT pt, bom FROM BillOfMaterial bom JOIN bom.parentProductType pt "
					+ "WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND :component = any indices(bom.components) "
					+ "AND pt.deleted = false AND pt.purchasing = false";
			Query query = session.createQuery(hql);
			query.setParameter("now", new Date());
			query.setParameter("component", componentProductType);
			List<ProductRelationship> list = new ArrayList<>();
			for (Object[] row : (List<Object[]>) query.list()) {
				// The array order follows the SELECT: parent product first, bill of material
				// second.
				ProductType packageProductType = (ProductType) row[0];
				BillOfMaterial bom = (BillOfMaterial) row[1];
				// The map value for this component is how much of it the parent contains, shown in
				// the component's own metric; for example, 2 for a parent that holds two of it.
				BigDecimal quantity = bom.getComponents().get(componentProductType);
				String comment = I18n.i18n("ProductRelationshipsForm.IsComponentOfComment", "The associated product contains {0} of this product.",
						new Object[] { new Quantity(quantity, componentProductType.getMetric()) });
				// The derived relationship runs from this component to the parent that contains
				// it, typed IS_COMPONENT_OF.
				list.add(new ProductRelationship(ProductRelationshipType.IS_COMPONENT_OF,
					componentProductType, packageProductType, comment));
			}
			return list;
		} finally {
			session.close();
		}
	}

	public void updateData(ProductType data) {
		// Rows whose isPersistable is false, whether stored or derived, are dropped before the
		// product's collection is updated.
		List<ProductRelationship> saveableProductRelationships = extractPersistableProductRelationships(getListModel().getList());
		CollectionUtils.updateCollection(saveableProductRelationships, data.getRelatedProducts());
		// Every relationship now in the product's collection, including any the update just put
		// there, gets this product as its source; data must not be null.
		for (ProductRelationship productRelationship : data.getRelatedProducts())
			productRelationship.setSourceProductType(data);
	}

	private List<ProductRelationship> extractPersistableProductRelationships(List<ProductRelationship> list) {
		List<ProductRelationship> resultList = new ArrayList<>();
		for (ProductRelationship productRelationship : list)
			if (productRelationship.isPersistable())
				resultList.add(productRelationship);
		return resultList;
	}

	@Override
	protected boolean mayOpenEditForm(ProductRelationship productRelationship) {
		// A null row is allowed; otherwise only persistable rows may be opened, so rows that
		// report false cannot be edited.
		return productRelationship == null || productRelationship.isPersistable();
	}
}
