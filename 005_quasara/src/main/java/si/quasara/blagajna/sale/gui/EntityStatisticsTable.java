/*
 * Shows statistics rows in a two-column table, with the date interval first and one value per row
 * second, under the given range-axis label. The isDataMoney flag decides whether the value column
 * reads each row's Money or BigDecimal property and how many decimal digits it renders. No edit
 * form is ever created.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class EntityStatisticsTable extends JTableAndEditForm<DummyForm<EntityStatisticsTableRow>, EntityStatisticsTableRow> {

	public EntityStatisticsTable(Collection<EntityStatisticsTableRow> data, boolean isDataMoney, String rangeAxisLabel) {
		super(I18n.i18n("EntityStatisticsTable.Title", "Table"),
				new JSuperTable(createTableColumnProviders(isDataMoney, rangeAxisLabel)), data, false, false, false, false);
	}

	@Override
	protected DummyForm<EntityStatisticsTableRow> createEditForm() {
		// Returning null means there is no form for editing rows.
		return null;
	}

	/**
	 * Example: with isMoney false the value column reads bigDecimalValue as BigDecimal and renders
	 * 2 decimals. With isMoney true it reads moneyValue and uses the default currency's minimum
	 * digits. The value column is marked summable.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders(Boolean isMoney, String rangeAxisLabel) {
		return Arrays.asList(
				new PropertyPathTableColumnProvider("dateInterval", I18n.i18n("EntityStatisticsTable.Date", "Date"), DateTimeInterval.class, "dateInterval"),
				new PropertyPathTableColumnProvider("value", rangeAxisLabel,
						isMoney ? Money.class : BigDecimal.class,
								isMoney ? "moneyValue" : "bigDecimalValue",
										new MgTableCellRenderer(isMoney ? Money.getDefaultCurrency().getMinDigits() : 2)).makeSummable()
				);
	}
}
