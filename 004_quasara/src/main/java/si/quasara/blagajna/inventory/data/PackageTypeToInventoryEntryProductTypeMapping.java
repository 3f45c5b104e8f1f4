/*
 * A read-only view of rows in package_type_inventory_entry_product_types, linking a package type
 * to an inventory-entry product type with a quantity over a date interval. There are no setters
 * and only the default constructor, so instances come from loading; both product types are fetched
 * lazily.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.Temporary;

@Entity
@Table(name = "package_type_inventory_entry_product_types")
@Temporary
public class PackageTypeToInventoryEntryProductTypeMapping {

    @Id
    private String id;

    @ManyToOne(fetch = FetchType.LAZY)
    private ProductType packageType;

    @Embedded
    private DateInterval dateInterval;

    /**
     * Up to 19 digits, 8 of them after the decimal point.
     */
    @Column(scale = 8, precision = 19)
    private BigDecimal quantity;

    @ManyToOne(fetch = FetchType.LAZY)
    private ProductType inventoryEntryProductType;


    public String getId() {
        return id;
    }

    public ProductType getPackageType() {
        return packageType;
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public ProductType getInventoryEntryProductType() {
        return inventoryEntryProductType;
    }
}
