/*
 * Event whose payload is one Product and whose type the constructor fixes to PRODUCT_UPDATED;
 * Jackson uses the no-argument constructor.
 */
package si.quasara.slorder.ecr.kafka;

import si.quasara.slorder.ecr.v1.Product;

public class ProductUpdatedEvent extends SlorderEcrEvent<Product> {

    public ProductUpdatedEvent() {}

    public ProductUpdatedEvent(Product product, String venueId) {
        super(product, EcrEventType.PRODUCT_UPDATED, venueId);
    }
}
