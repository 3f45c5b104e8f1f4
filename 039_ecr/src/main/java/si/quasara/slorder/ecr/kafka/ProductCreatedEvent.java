/*
 * Event whose payload is a CreateProduct and whose type the constructor fixes to PRODUCT_CREATED;
 * Jackson uses the no-argument constructor.
 */
package si.quasara.slorder.ecr.kafka;

import si.quasara.slorder.ecr.v1.CreateProduct;

public class ProductCreatedEvent extends SlorderEcrEvent<CreateProduct> {

    public ProductCreatedEvent() {}

    public ProductCreatedEvent(CreateProduct product, String venueId) {
        super(product, EcrEventType.PRODUCT_CREATED, venueId);
    }
}
