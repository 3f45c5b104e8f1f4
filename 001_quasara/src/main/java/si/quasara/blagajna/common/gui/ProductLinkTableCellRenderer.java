/*
 * Table cell renderer whose link opens an edit form for the product type behind a row. On a click
 * it loads the ProductType by the id the subclass extracts from the row. It opens the catalog
 * product form when the type has a first catalog product, and the product type form otherwise.
 * When either form reports a change, the subclass's productTypeUpdated receives the row and the
 * updated product type, while a cancel does nothing.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class ProductLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

    @Override
    public void actionPerformed(JSuperTable superTable, final ROWDATA value, int row, int col, Object valueAt) {
        // The session is closed in finally, after the form has been shown and
        // showStandaloneEditForm has returned.
        Session session = HibernateUtils.createSession();
        try {
            // The id must refer to an existing product type, because the result is used without a
            // null check.
            ProductType productType = (ProductType) session.get(ProductType.class, getProductTypeId(value));
            CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
            if (catalogProduct != null) {
                showCatalogProductForm(value, catalogProduct);
            } else {
                showProductTypeForm(value, productType);
            }
        } finally {
            session.close();
        }
    }
    
    private void showCatalogProductForm(final ROWDATA value, CatalogProduct catalogProduct) {
        StandaloneEditFormListener<CatalogProduct> listener = new StandaloneEditFormListener<CatalogProduct>() {
            @Override
            public void formDataModified(CatalogProduct data) {
                // The catalog form reports a CatalogProduct, so its product type is passed on to
                // keep the callback the same for both forms.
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

    protected abstract Long getProductTypeId(ROWDATA rowData);

    protected abstract void productTypeUpdated(ROWDATA rowData, ProductType updatedProductType);

}
