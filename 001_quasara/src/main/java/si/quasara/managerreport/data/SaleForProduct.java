/*
 * One product's sales line within a sales interval, pairing the sold quantity with its money
 * amount and its product group; Jackson writes the private fields directly.
 */
package si.quasara.managerreport.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * What was sold of one product in a sales interval.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SaleForProduct {

    private final String productId;
    private final String productName;
    private final Quantity quantity;
    private final Money amount;
    private final String productGroupName;
    private final String productGroupId;

    /**
     * Stores every argument as given; nothing ties the quantity to the amount, or the group name
     * to its id.
     */
    public SaleForProduct(String productId, String productName, Quantity quantity, Money amount, String productGroupName,
            String productGroupId) {
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.amount = amount;
        this.productGroupName = productGroupName;
        this.productGroupId = productGroupId;
    }
}
