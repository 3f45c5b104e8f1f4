/*
 * Holds the editable state of one displayed row: a persisted OrderLine, a new line for a catalog
 * product, an addition cloned from a persisted line, or a course divider. Each setter except
 * setOrderLine marks the row dirty, and nothing in this class clears the flag. Only the OrderLine
 * constructor creates a clean row. OrderItemsList reads orderLine, catalogProductId and id to
 * decide how each dirty row is written back to the order.
 */
package si.quasara.mobile.orderman.gui;

import java.math.BigDecimal;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Represents a line in the OrderLine part of mobile Orderman.
 */
public class OrderLineDTO {

    /**
     * Null for rows not yet written to the order; closeAndSave fills it with the line it created
     * or updated.
     */
    private OrderLine orderLine;
    /**
     * Non-zero only for rows created from a catalog product, and for clones of such rows.
     */
    private long catalogProductId;
    /**
     * The persisted line's id, also carried into clones; it stays 0 for rows created from a
     * catalog product.
     */
    private long id;

    private String name;
    private Money price;
    /**
     * Always stored with trailing zeros stripped, so 2.00 is kept as 2.
     */
    private BigDecimal quantity = BigDecimal.ZERO;
    private String comment = "";
    private boolean dirty;
    private int course = 0;
    // true if this is a marker for a new course
    private boolean marker;
    private boolean isQuantityDecimal;
    private boolean isQuantitySetAtSale;

    private Discount discount;

    /**
     * Rounds down to a whole number, then adds one: 2.5 becomes 3, and -0.5 becomes 0.
     */
    public void qtyIncrease() {
        setQuantity(new BigDecimal(Math.floor(quantity.doubleValue()) + 1));
    }

    /**
     * Rounds up to a whole number, then subtracts one: 2.5 becomes 2, and 0.5 becomes 0.
     */
    public void qtyDecrease() {
        setQuantity(new BigDecimal(Math.ceil(quantity.doubleValue()) - 1));
    }

    public void setQuantity(BigDecimal newQty) {
        quantity = newQty.stripTrailingZeros();
        markDirty();
    }

    /**
     * Joins comments with ", ". For example, "no salt" followed by " spicy" gives "no salt,
     * spicy".
     */
    public void addComment(String text) {
        if (comment==null || comment.length() == 0) {
            setComment(text.trim());
        } else {
            setComment(comment + ", " + text.trim());
        }
    }

    /**
     * Appends the same text times times; zero or a negative count adds nothing.
     */
    public void addComment(String text, int times) {
        for (int i = 0; i < times; i++) {
            addComment(text);
        }
    }

    public void clearComment() {
        setComment("");
    }

    /**
     * Builds a new unsaved row from a catalog product. The course is the product's course, or 0 if
     * it has none, and is only set when courses are used. The price is the gross price passed in,
     * and the row starts dirty.
     */
    public OrderLineDTO(CatalogProduct product, int quantity, Money grossPrice) {
        this.catalogProductId = product.getId();
        this.quantity = BigDecimal.ONE;

        if (RestaurantUtils.isUsingCourses()) {
            this.course = ObjectUtils.coalesce(new Integer[]{product.getCourse(), 0});
        }

        this.name = product.getMobileName();
        this.isQuantityDecimal = product.isQuantityDecimal();
        this.isQuantitySetAtSale = product.isQuantitySetAtSale();
        this.price = grossPrice;
        this.quantity = BigDecimal.valueOf(quantity).stripTrailingZeros();
        markDirty();
    }

    /**
     * Builds an unsaved clone of a persisted row. It needs existing.orderLine to be non-null,
     * because the price is taken from that product's active price, falling back to the existing
     * row's price when the product has no active price.
     */
    public OrderLineDTO(Session session, OrderLineDTO existing, BigDecimal quantity) {
        this.orderLine = null;
        this.catalogProductId = existing.catalogProductId;
        this.id = existing.id;
        this.name = existing.name;
        this.quantity = quantity.stripTrailingZeros();
        this.comment = existing.comment;
        this.course = existing.course;
        this.discount = existing.discount;
        this.isQuantityDecimal = existing.isQuantityDecimal;
        this.isQuantitySetAtSale = existing.isQuantitySetAtSale;
        
        CatalogProduct product = HibernateUtils.loadInSession(session, existing.orderLine.getCatalogProduct());
        CatalogProductPrice activeCatalogProductPrice = product.getActivePrice(new RuleContext());
        this.price = (activeCatalogProductPrice == null) ? existing.price : activeCatalogProductPrice.getGrossPrice();
        markDirty();
    }

    /**
     * Wraps a persisted line as a clean row. The name is the catalog product's mobile name, or the
     * line's stored product name when it has no catalog product.
     */
    public OrderLineDTO(OrderLine line) {
        this.orderLine = line;
        this.catalogProductId = 0;
        this.id = line.getId();
        this.name = line.getCatalogProduct() != null ? line.getCatalogProduct().getMobileName() : line.getProductName();
        this.price = line.getGrossUnitPrice();
        this.quantity = line.getQuantity().getAmount().stripTrailingZeros();
        this.comment = line.getComment();
        this.discount = line.getDiscount();
        this.dirty = false;
        this.course = line.getCourse();
        this.isQuantityDecimal = line.getCatalogProduct() != null && line.getCatalogProduct().isQuantityDecimal();
        this.isQuantitySetAtSale = line.getCatalogProduct() != null && line.getCatalogProduct().isQuantitySetAtSale();
    }

    /**
     * Divider row: only the course is set, so the quantity stays 0 and the comment stays empty.
     */
    public OrderLineDTO(int course) {
        this.marker = true;
        this.course = course;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        markDirty();
    }

    public OrderLine getOrderLine() {
        return orderLine;
    }

    /**
     * Does not mark the row dirty; closeAndSave uses it to link the row to the line it wrote.
     */
    public void setOrderLine(OrderLine orderLine) {
        this.orderLine = orderLine;
    }

    public long getCatalogProductId() {
        return catalogProductId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Money getPrice() {
        return price;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
        markDirty();
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getCourse() {
        return course;
    }

    public void setCourse(int course) {
        this.course = course;
        markDirty();
    }

    private void markDirty() {
        this.dirty = true;
    }

    public boolean isMarker() {
        return marker;
    }

    public boolean isQuantityDecimal() {
        return isQuantityDecimal;
    }
}
