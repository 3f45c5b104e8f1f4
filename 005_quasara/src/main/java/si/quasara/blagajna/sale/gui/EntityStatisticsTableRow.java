/*
 * Holds one statistics row: a date interval and a BigDecimal value. getMoneyValue turns the same
 * number into Money, using the organization unit's currency as read at call time.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.data.DateTimeInterval;

public class EntityStatisticsTableRow {

	private DateTimeInterval dateInterval;
	private BigDecimal bigDecimalValue;

	public EntityStatisticsTableRow(DateTimeInterval dateInterval, BigDecimal value) {
		this.dateInterval = dateInterval;
		this.bigDecimalValue = value;
	}

	public BigDecimal getBigDecimalValue() {
		return bigDecimalValue;
	}

	/**
	 * A new Money is built on every call, so a change of currency setting shows up on the next
	 * read.
	 */
	public Money getMoneyValue() {
		return new Money(bigDecimalValue, OrganizationUnitSettings.getInstance().getCurrency());
	}

	public DateTimeInterval getDateInterval() {
		return dateInterval;
	}
}
