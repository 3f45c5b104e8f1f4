/*
 * Shows inventory report rows in a table whose columns come from column providers, and creates no
 * edit form because createEditForm returns null. The constructor picks the title from a fixed
 * string or a localized one, and picks a filter form, based on flags of the default party. The
 * table is a fixed list of property-path columns followed by two extra columns for each purchasing
 * tax type found through the list session. These extra columns read a row's delta base and delta
 * tax for their tax type, and getTableDescription turns the filter's date interval and inventory
 * group into header text.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class InventoryReportForm extends JTableAndEditForm<DummyForm<InventoryReportRow>, InventoryReportRow> {

	/**
	 * Formats both ends of the filter's date interval as day.month.year then hours:minutes on a
	 * 24-hour clock, and is shared by all instances.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Whichever filter form is chosen here must be an InventoryReportFilterForm, because getFilter
	 * casts to that type and throws ClassCastException otherwise.
	 */
	public InventoryReportForm() {
		super(Party.defaultParty().isMNZ() ? "Temeljnica" : I18n.i18n("InventoryReportForm.Title", "Inventory report"), null,
				Party.defaultParty().isCasinoLarix() ?
						new LarixInventoryReportFilterForm() :
						new InventoryReportFilterForm(),
				false, false, false, false
		);
	}

	/**
	 * Narrows the inherited filter so callers can use getDateInterval and getInventoryGroup
	 * without casting.
	 */
	@Override
	public InventoryReportFilterForm getFilter() {
		return (InventoryReportFilterForm) super.getFilter();
	}

	@Override
	protected JSuperTable createSuperTable() {
		return new JSuperTable(getTableColumnProviders());
	}

	/**
	 * Column order is the fixed columns first, then for each tax type a base column and then a tax
	 * column, in the order findPurchasing returns them. For a tax type with code "X" the two
	 * columns are named "XTaxBase" and "XTaxDelta". Both are summable and start hidden, and the
	 * tax types are queried again on each call.
	 */
	private List<? extends TableColumnProvider> getTableColumnProviders() {
		// The list is copied into an ArrayList because Arrays.asList is fixed-size and the add
		// calls below would throw UnsupportedOperationException.
		List<TableColumnProvider> columnProviders = new ArrayList<>(getTableColumnProviders2());
		for (TaxType taxType : TaxTypeDAO.getInstance(getListSession()).findPurchasing()) {
			columnProviders.add(new DeltasByTaxTypeColumnProvider(taxType.getCode() + "TaxBase", I18n.i18n("InventoryReportForm.DeltaBaseTax", "Delta tax base {0}", taxType.toLocalizedString()), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_BASE)
					.makeSummable().makeInvisibleByDefault());
			columnProviders.add(new DeltasByTaxTypeColumnProvider(taxType.getCode() + "TaxDelta", I18n.i18n("InventoryReportForm.DeltaTax", "Delta tax {0}", taxType.toLocalizedString()), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_TAX)
					.makeSummable().makeInvisibleByDefault());
		}
		return columnProviders;
	}

	/**
	 * Each column's name matches the row property it reads, some through computed getters such as
	 * getDeltaAmount and getValueDecrease. Quantity and value columns use a renderer set to the
	 * global minimum number of fraction digits, and only the Money columns are summable.
	 */
	private List<? extends TableColumnProvider> getTableColumnProviders2() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider("name", I18n.i18n("InventoryReportForm.Name", "Name"), String.class, "name"),
				new PropertyPathTableColumnProvider("initialQuantity", I18n.i18n("InventoryReportForm.FromDateAmount", "From date amount"), BigDecimal.class, "initialQuantity", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
				new PropertyPathTableColumnProvider("initialValue", I18n.i18n("InventoryReportForm.FromDateTotalInventoryValue", "From date total inventory value"), Money.class, "initialValue", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
				new PropertyPathTableColumnProvider("finalQuantity", I18n.i18n("InventoryReportForm.ToDateAmount", "To date amount"), BigDecimal.class, "finalQuantity", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
				new PropertyPathTableColumnProvider("finalValue", I18n.i18n("InventoryReportForm.ToDateTotalInventoryValue", "To date total inventory value"), Money.class, "finalValue", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
				new PropertyPathTableColumnProvider("quantityIncrease", I18n.i18n("InventoryReportForm.AmountIncrease", "Amount increase"), BigDecimal.class, "quantityIncrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
				new PropertyPathTableColumnProvider("valueIncrease", I18n.i18n("InventoryReportForm.TotalValueIncrease", "Total value increase"), Money.class, "valueIncrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
				new PropertyPathTableColumnProvider("quantityDecrease", I18n.i18n("InventoryReportForm.AmountDecrease", "Amount decrease"), BigDecimal.class, "quantityDecrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
				new PropertyPathTableColumnProvider("valueDecrease", I18n.i18n("InventoryReportForm.TotalValueDecrease", "Total value decrease"), Money.class, "valueDecrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
				new PropertyPathTableColumnProvider("deltaAmount", I18n.i18n("InventoryReportForm.DeltaAmount", "Delta amount"), BigDecimal.class, "deltaAmount", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
				new PropertyPathTableColumnProvider("deltaTotalInventoryValue", I18n.i18n("InventoryReportForm.DeltaTotalInventoryValue", "Delta total inventory value"), Money.class, "deltaTotalInventoryValue", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable()
		);
	}

	/**
	 * The table is given no row edit form.
	 */
	@Override
	protected DummyForm<InventoryReportRow> createEditForm() {
		return null;
	}

	/**
	 * Produces up to two lines, each ending in a newline, and returns an empty string when the
	 * filter has neither a date interval nor an inventory group.
	 */
	@Override
	public String getTableDescription() {
		StringBuilder sb = new StringBuilder();
		DateTimeInterval dateInterval = getFilter().getDateInterval();
		if (dateInterval != null) {
			sb.append(I18n.i18n("InventoryReportForm.DateIntervalFrom", "Date interval from:") + " " + DATE_FORMAT.format(dateInterval.getFromDate()) + " " + I18n.i18n("InventoryReportForm.DateIntervalTo", "to:") + " " + DATE_FORMAT.format(dateInterval.getToDate()) + "\n");
		}
		InventoryGroup inventoryGroup = getFilter().getInventoryGroup();
		if (inventoryGroup != null) {
			sb.append(I18n.i18n("InventoryReportForm.InventoryGroup", "For inventory group:") + " " + inventoryGroup.getName() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Selects which per-tax-type figure a DeltasByTaxTypeColumnProvider reads from a row.
	 */
	private enum TaxTypeColumnProviderDataType {DELTA_BASE, DELTA_TAX}

	/**
	 * Column that reads one tax type's figure from each InventoryReportRow, and is an inner class
	 * so it can be built inside the form's column setup.
	 */
	private class DeltasByTaxTypeColumnProvider extends AbstractTableColumnProvider {
		private TaxType taxType;
		private TaxTypeColumnProviderDataType type;

		public DeltasByTaxTypeColumnProvider(String name, String title, Class dataClass, @NotNull TaxType taxType, @NotNull TaxTypeColumnProviderDataType type) {
			super(name, title, dataClass);
			this.taxType = taxType;
			this.type = type;
		}

		/**
		 * The row object is cast to InventoryReportRow. A row with no entry for this tax type
		 * yields zero Money, not null, because of getDeltaBaseForTaxType.
		 */
		@Override
		public Object getData(int rowIndex, Object object) {
			switch (type) {
				case DELTA_BASE:
					return ((InventoryReportRow) object).getDeltaBaseForTaxType(taxType);
				case DELTA_TAX:
					return ((InventoryReportRow) object).getDeltaTaxForTaxType(taxType);
			}
			// Reached for any enum value not handled by a case in the switch above.
			throw new IllegalArgumentException("TaxTypeColumnProviderDataType " + type + " not supported.");
		}
	}
}
