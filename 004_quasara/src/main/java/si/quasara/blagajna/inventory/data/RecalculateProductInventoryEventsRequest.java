/*
 * An entity that persists a request to recalculate a product type's inventory events from a given
 * timestamp, together with the request's own timestamp. Both timestamps and the product type are
 * required columns.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.product.data.ProductType;

@Entity
public class RecalculateProductInventoryEventsRequest extends si.quasara.common.data.Entity {

    /**
     * Protected no-argument constructor, which JPA needs in order to load instances.
     */
    protected RecalculateProductInventoryEventsRequest() {
    }

    /**
     * Takes timestamp first and recalculateFromTimestamp last, with the product type between them;
     * both are Dates, so swapping them still compiles.
     */
    public RecalculateProductInventoryEventsRequest(Date timestamp, ProductType productType, Date recalculateFromTimestamp) {
        this.timestamp = timestamp;
        this.recalculateFromTimestamp = recalculateFromTimestamp;
        this.productType = productType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public Date getRecalculateFromTimestamp() {
        return recalculateFromTimestamp;
    }

    public void setRecalculateFromTimestamp(Date recalculateFromTimestamp) {
        this.recalculateFromTimestamp = recalculateFromTimestamp;
    }

    /**
     * The column is int4 while the field is a Long, so generated ids must stay within the 32-bit
     * integer range.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private ProductType productType;

    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date recalculateFromTimestamp;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
