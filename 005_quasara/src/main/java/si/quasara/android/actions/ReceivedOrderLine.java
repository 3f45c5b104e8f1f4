/*
 * Holds one order line as received from a client: the stored line id, product, optional price,
 * quantity, comment, course, discount, version and a deleted flag. It has no setters; the
 * package-private constructor fixes every value. Helpers report whether a course and a price were
 * supplied.
 */
package si.quasara.android.actions;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;

class ReceivedOrderLine {
    /**
     * Course value meaning no course was chosen; hasCourseSet compares against it.
     */
    public static int NO_COURSE = -1;

    /**
     * May be null, and then OrderLineVersionValidator never matches this line to a stored one.
     */
    private Long orderLineId;
    private long catalogProductId;
    private Money price;
    private BigDecimal quantityAmount;
    private String comment;
    private int course;
    private Discount discount;
    /**
     * Null means the client sent no version, which OrderLineVersionValidator accepts without
     * checking.
     */
    private Integer version;

    private boolean deleted = false;

    ReceivedOrderLine(Long orderLineId, long catalogProductId, Money price, BigDecimal quantityAmount, String comment, int course, Discount discount, Integer version, boolean deleted) {
        this.orderLineId = orderLineId;
        this.catalogProductId = catalogProductId;
        this.quantityAmount = quantityAmount;
        this.comment = comment;
        this.course = course;
        this.discount = discount;
        this.version = version;
        this.deleted = deleted;
        this.price = price;
    }

    public Long getOrderLineId() {
        return orderLineId;
    }

    public long getCatalogProductId() {
        return catalogProductId;
    }

    public BigDecimal getQuantityAmount() {
        return quantityAmount;
    }

    public String getComment() {
        return comment;
    }

    public int getCourse() {
        return course;
    }

    public boolean hasCourseSet() {
        return course != NO_COURSE;
    }

    public Discount getDiscount() {
        return discount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Integer getVersion() {
        return version;
    }

    public Money getPrice() {
        return price;
    }

    /**
     * A null price means the client did not supply one.
     */
    public boolean isPriceSet() {
        return price != null;
    }
}
