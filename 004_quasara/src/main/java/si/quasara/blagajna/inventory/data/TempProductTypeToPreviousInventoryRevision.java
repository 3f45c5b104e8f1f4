package si.quasara.blagajna.inventory.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.common.data.Temporary;

/**
 * Instances of this class contain mapping from product type id to its previous revision of inventory.
 * Timestamp records the time of the mapping creation.
 */
@Entity
@Temporary
public class TempProductTypeToPreviousInventoryRevision
{

    /**
     * The product type id is the primary key, so there is at most one mapping row per product
     * type.
     */
    @Id
    private long productTypeId;

    /**
     * Set when the object is created, and never null in the database.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();

    public long getProductTypeId()
    {
        return productTypeId;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }


}
