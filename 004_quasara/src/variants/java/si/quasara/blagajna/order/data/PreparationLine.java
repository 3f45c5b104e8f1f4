/*
 * Describes a quantity of one order line to be prepared, with its own course, comment, description
 * and amount so a batch can differ from the line it came from. Product, price and name are read
 * through from the order line. Lines are matched either by being for the same order line or by
 * having equal product name and comment.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.StringUtils;

/**
 * Class which represents a batch of processable order lines.
 */
public class PreparationLine {

    private OrderLine orderLine;
    private int course;
    private String comment;
    private String description;
    private BigDecimal amount;

    /**
     * Copies the values into a new line that refers to the same order line, so adjusting the
     * copy's amount leaves the original untouched.
     */
    public PreparationLine(PreparationLine preparationLine) {
        this(preparationLine.orderLine, preparationLine.getCourse(), preparationLine.getComment(), preparationLine.getDescription(), preparationLine.getAmount());
    }

    public PreparationLine(OrderLine orderLine, BigDecimal amount) {
        this(orderLine, orderLine.getCourse(), orderLine.getComment(), orderLine.getDescription(), amount);
    }

    public PreparationLine(OrderLine orderLine, int course, String comment, String description, BigDecimal amount) {
        this.orderLine = orderLine;
        this.course = course;
        this.comment = comment;
        this.description = description;
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getCourse() {
        return course;
    }

    public boolean isForSameOrderLine(PreparationLine otherLine) {
        return orderLine.equals(otherLine.orderLine);
    }

    public CatalogProduct getCatalogProduct() {
        return orderLine.getCatalogProduct();
    }

    public String getProductName() {
        return orderLine.getProductName();
    }

    public String getPreparationName() {
        // The catalog's preparation name is used only when the organization unit setting is on and
        // that name is not blank; a name made only of spaces falls back to the product name.
        String name = OrganizationUnitSettings.getInstance().isUsingSpecialNamesForPreparationPrints() ? getCatalogProduct().getPreparationName() : null;
        return name != null && !name.trim().isEmpty() ? name : getProductName();
    }

    public String getComment() {
        return comment;
    }

    public Money getGrossUnitPrice() {
        return orderLine.getGrossUnitPrice();
    }

    public long getProductId() {
        return orderLine.getProductType().getId();
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return true if product name and comment are equal
     */
    public boolean productAndCommentEqualAsIn(PreparationLine otherLine) {
        return StringUtils.equalOrBothNull(getProductName(), otherLine.getProductName()) && StringUtils.equalOrBothNull(getComment(), otherLine.getComment());
    }

    /**
     * Index of the order line in its order, or -1 if it has no order.
     */
    Integer getIndexOfOrderLineInOrder() {
        Order order = orderLine.getOrder();
        // indexOf also gives -1 when the order does not list this line.
        return order == null ? -1 : order.getOrderLines().indexOf(orderLine);
    }

    public boolean hasPositiveQuantity() {
        // An amount of zero is neither positive nor negative, so both checks return false for it.
        return getAmount().signum() == 1;
    }

    public boolean hasNegativeQuantity() {
        return getAmount().signum() == -1;
    }

}
