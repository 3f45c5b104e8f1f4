/*
 * Pairs an OrderLine with its own course, comment, description and amount, so a preparation
 * quantity can be split or changed without touching the order line. Product, name, price and
 * product id are read through from the order line each time they are asked for.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.StringUtils;

public class PreparationLine {

	private OrderLine orderLine;
	private int course;
	private String comment;
	private String description;
	private BigDecimal amount;

	/**
	 * The copy shares the same OrderLine object; only the amount reference and the copied course,
	 * comment and description are its own.
	 */
	public PreparationLine(PreparationLine preparationLine) {
		this(preparationLine.orderLine, preparationLine.getCourse(), preparationLine.getComment(),
				preparationLine.getDescription(), preparationLine.getAmount());
	}

	/**
	 * Course, comment and description are copied once from the order line, so later changes to the
	 * order line do not reach this object.
	 */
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
		// Compares order lines with equals, whereas isForOrderLine compares identity.
		return this.orderLine.equals(otherLine.orderLine);
	}

	public CatalogProduct getCatalogProduct() {
		return this.orderLine.getCatalogProduct();
	}

	public String getProductName() {
		return orderLine.getProductName();
	}

	public String getPreparationName() {
		// The catalog preparation name is used only when the ORDER_PREPARATION module is enabled;
		// a null or blank one falls back to the product name.
		String name = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION) ? getCatalogProduct().getPreparationName() : null;
		return name == null || name.trim().isEmpty() ? getProductName() : name;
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

	public boolean productAndCommentEqualAsIn(PreparationLine other) {
		return StringUtils.equalOrBothNull(this.getProductName(), other.getProductName()) &&
			   StringUtils.equalOrBothNull(this.getComment(), other.getComment());
	}

	Integer getIndexOfOrderLineInOrder() {
		Order order = orderLine.getOrder();
		// Returns -1 both when the line has no order and when the order's list does not contain
		// it.
		return order == null ? -1 : order.getOrderLines().indexOf(orderLine);
	}

	public boolean hasPositiveQuantity() {
		// A zero amount is neither positive nor negative; a null amount throws
		// NullPointerException.
		return getAmount().signum() == 1;
	}

	public boolean hasNegativeQuantity() {
		return getAmount().signum() == -1;
	}

	public boolean isForOrderLine(OrderLine orderLine) {
		return orderLine == this.orderLine;
	}

}
