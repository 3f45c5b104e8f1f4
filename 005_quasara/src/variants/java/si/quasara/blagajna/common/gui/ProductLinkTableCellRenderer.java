/*
 * Link-style table cell renderer that opens an edit form for the product type behind a row when
 * its link is acted on. It loads the product type by the id the subclass supplies, then walks its
 * non-deleted catalog products. The first one whose category's catalog hides product types opens
 * that catalog product's form, and if there is none, the product type's own form opens. Subclasses
 * give the id and handle saved changes in productTypeUpdated.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class ProductLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

	@Override
	public void actionPerformed(JSuperTable superTable, final ROWDATA value, int row, int col, Object valueAt) {
		Session session = HibernateUtils.createSession();
		// The session is closed when the form call returns, whichever form was shown.
		try {
			ProductType productType = session.get(ProductType.class, getProductTypeId(value));
			for (CatalogProduct catalogProduct : productType.getNotDeletedCatalogProducts()) {
				CatalogCategory catalogCategory = catalogProduct.getParentCategory();
				// Products with no category, or a category with no catalog, are skipped.
				if (catalogCategory != null && catalogCategory.getCatalog() != null && !catalogCategory.getCatalog().isProductTypesVisible()) {
					showCatalogProductForm(value, catalogProduct);
					return;
				}
			}
			showProductTypeForm(value, productType);
		} finally {
			session.close();
		}
	}
	
	private void showCatalogProductForm(final ROWDATA value, CatalogProduct catalogProduct) {
		StandaloneEditFormListener<CatalogProduct> listener = new StandaloneEditFormListener<CatalogProduct>() {
			@Override
			public void formDataModified(CatalogProduct data) {
				// The saved catalog product's product type is passed on, so subclasses get a
				// ProductType whichever form was used.
				productTypeUpdated(value, data.getProductType());
			}
			@Override
			public void formCancelled() {
			}
		};
		CatalogProductForm.showStandaloneEditForm(null, catalogProduct, listener);
	}

	private void showProductTypeForm(final ROWDATA value, ProductType productType) {
		StandaloneEditFormListener<ProductType> listener = new StandaloneEditFormListener<ProductType>() {
			@Override
			public void formDataModified(ProductType productType) {
				productTypeUpdated(value, productType);
			}
			@Override
			public void formCancelled() {
			}
		};
		ProductTypeForm.showStandaloneEditForm(productType, listener);
	}

	protected abstract Long getProductTypeId(ROWDATA value);
	
	protected abstract void productTypeUpdated(ROWDATA value, ProductType productType);
	
}
