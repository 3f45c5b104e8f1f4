/*
 * A record of a product type's unit price changing at a moment, with the inventory amount held
 * afterwards; records order by date.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.ProductType;

public class PriceChangeRecord implements Comparable<PriceChangeRecord> {

    public PriceChangeRecord(Date date, Money oldPrice, Money newPrice, ProductType productType, BigDecimal inventoryAmount) {
        this.date = date;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.productType = productType;
        this.inventoryAmount = inventoryAmount;
    }

    /**
     * @return Inventory of the product type after price change.
     */
    public BigDecimal getInventoryAmount() {
        return inventoryAmount;
    }

    public Date getDate() {
        return date;
    }

    public Money getOldPrice() {
        return oldPrice;
    }

    public Money getNewPrice() {
        return newPrice;
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * The price difference times the inventory amount: old 2.00, new 2.50 and 10 units give 5.00,
     * and the value is negative when the price falls.
     */
    public Money getInvetoryValueChange() {
        return newPrice.subtract(oldPrice).multiply(inventoryAmount);
    }

    /**
     * Orders by date only, so records of different product types at the same moment compare as
     * equal; Collections.sort keeps such records in their original order.
     */
    @Override
    public int compareTo(PriceChangeRecord record) {
        return this.getDate().compareTo(record.getDate());
    }

    private Date date;

    private Money oldPrice;

    private Money newPrice;

    private ProductType productType;

    private BigDecimal inventoryAmount;
}
