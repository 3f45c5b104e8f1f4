/*
 * Event kinds; each name must match a JSON type id declared in SlorderEcrEvent.
 */
package si.quasara.slorder.ecr.kafka;

public enum EcrEventType {
    SALES_STARTED,
    SALES_FINISHED,
    PRODUCTS_UPDATED,
    PRODUCT_UPDATED,
    PRODUCT_CREATED;
}
