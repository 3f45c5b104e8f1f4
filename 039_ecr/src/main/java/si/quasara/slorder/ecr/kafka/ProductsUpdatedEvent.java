/*
 * Event whose payload is a list of Products and whose type the constructor fixes to
 * PRODUCTS_UPDATED; HmacUtils signs only their POS ids.
 */
package si.quasara.slorder.ecr.kafka;

import java.util.List;

import si.quasara.slorder.ecr.v1.Product;

public class ProductsUpdatedEvent extends SlorderEcrEvent<List<Product>> {

    public ProductsUpdatedEvent() {}

    public ProductsUpdatedEvent(List<Product> products, String venueId) {
        super(products, EcrEventType.PRODUCTS_UPDATED, venueId);
    }
}
