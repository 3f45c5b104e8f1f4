/*
 * Callback that runs before a catalog product is deleted, letting other forms drop their
 * references to it.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.EventListener;

import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public interface CatalogProductsFormListener extends EventListener {
    void beforeProductDeleted(CatalogProduct catalogProduct);
}
