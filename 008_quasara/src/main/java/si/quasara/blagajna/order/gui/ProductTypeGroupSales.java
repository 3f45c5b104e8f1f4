/*
 * Holds one product type group's id and name together with a sales total and its currency; the
 * final fields are set once in the constructor and only read through the getters.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Currency;

public class ProductTypeGroupSales {

	private final Long groupId;
	private final String groupName;
	private final BigDecimal total;
	private final Currency currency;

	public ProductTypeGroupSales(Long groupId, String groupName, BigDecimal total, Currency currency) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.total = total;
		this.currency = currency;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public Currency getCurrency() {
		return currency;
	}
}
