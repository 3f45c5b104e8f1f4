/*
 * Wraps a product list for a row-based Swing view: it reports the size, hands out products by
 * index and builds a ProductRowView for each row, all sharing one quantity-change listener.
 */
package si.quasara.blagajna.order.wsorder;

import java.util.List;

import javax.swing.JComponent;

import si.quasara.advantik.proxy.data.Product;

public class ProductRowsProvider {
    private List<Product> products;
    private ProductRowView.QuantityChangedListener orderedQtyListener;

    public ProductRowsProvider(List<Product> products, ProductRowView.QuantityChangedListener orderedQtyListener) {
        this.products = products;
        this.orderedQtyListener = orderedQtyListener;
    }

    public int getSize() {
        return products == null ? 0 : products.size();
    }

    public Product getProduct(int index) {
        // A null list reports size zero, so callers that loop up to getSize never reach this null
        // branch.
        return products == null ? null : products.get(index);
    }

    public JComponent provideRowView(int index) {
        return new ProductRowView(getProduct(index), orderedQtyListener);
    }
}
