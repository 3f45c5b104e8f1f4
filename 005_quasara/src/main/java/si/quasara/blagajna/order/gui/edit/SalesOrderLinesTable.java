/*
 * Shows a sales order's lines in a selectable table, with a footer that sums the gross, net and
 * tax columns and breaks those sums down by the order discounts that DiscountDataProvider
 * supplies. The footer model finds its sum columns by matching column providers. It adds one row
 * for each discount plus a final discounted-total row. updateTotals works out rounded net and
 * gross totals under the current order discount. It compares the net total with the inventory
 * value at the dispatch date and writes the margin into a label placed on the footer's last row.
 * updateTotals needs marginLabel, which only createFooterTable assigns, so the footer table has to
 * exist first.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.PrivacyManager;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.InvalidDiscountException;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.invoice.ReceiptUtils;
import si.quasara.common.Pair;
import si.quasara.common.data.DataProvider;
import si.quasara.common.gui.mgwidget.FooterTableModel;
import si.quasara.common.gui.mgwidget.JFooterTable;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.PriceUtils;

public class SalesOrderLinesTable extends SelectableLinesSuperTable<OrderLine> {

	private DiscountDataProvider discountDataProvider;
	private MarginLabel marginLabel;
	private DataProvider<Date> dispatchDateProvider;

	public SalesOrderLinesTable(DataProvider<Date> dispatchDateProvider, DiscountDataProvider discountDataProvider) {
		this(dispatchDateProvider, discountDataProvider, false);
	}

	/**
	 * Passes the flag on before the column providers are set; the providers set here are the list
	 * that createSummableFooterTableModel later searches for its sum columns.
	 */
	public SalesOrderLinesTable(DataProvider<Date> dispatchDateProvider, DiscountDataProvider discountDataProvider, boolean showSelectionComboBoxes) {
		setShowSelectionComboBoxes(showSelectionComboBoxes);
		setTableColumnProviders(OrderLinesForm.getTableColumnProviders(true));
		this.dispatchDateProvider = dispatchDateProvider;
		this.discountDataProvider = discountDataProvider;
	}

	public Set<OrderLine> getCheckedOrderLines() {
		return getCheckedLines();
	}

	/**
	 * Each index stays -1 when its column is not among the table's providers, and the footer model
	 * then treats no column as that total.
	 */
	protected SummableFooterTableModel createSummableFooterTableModel() {
		int netTotalIndex = -1;
		int grossTotalIndex = -1;
		int taxTotalIndex = -1;
		AbstractTableColumnProvider netTotalColumn = OrderLineColumns.netTotalWithOnlyOrderLineDiscountColumn();
		AbstractTableColumnProvider grossTotalColumn = OrderLineColumns.grossTotalColumn();
		TableColumnProvider taxTotalColumn = OrderLineColumns.taxTotalColumn();
		for (int i = 0; i < getTableColumnProviders().size(); i++) {
			TableColumnProvider columnProvider = getTableColumnProviders().get(i);
			// Matching uses equals against the providers just obtained from OrderLineColumns, not
			// identity.
			if (columnProvider.equals(netTotalColumn)) {
				netTotalIndex = i;
			} else if (columnProvider.equals(grossTotalColumn)) {
				grossTotalIndex = i;
			} else if (columnProvider.equals(taxTotalColumn)) {
				taxTotalIndex = i;
			}
		}
		return new MyDocumentFooterTableModel(this, grossTotalIndex, netTotalIndex, taxTotalIndex);
	}

	protected JFooterTable createFooterTable(final TableModel footerTableModel) {
		// The margin label is moved before every paint so it keeps to the last footer row as
		// discount rows are added or removed.
		JFooterTable footerTable = new JFooterTable(footerTableModel, getTable()) {
			@Override
			protected void paintComponent(Graphics g) {
				layoutMarginLabel();
				super.paintComponent(g);
			}

			private void layoutMarginLabel() {
				// Column 0 of the last row gives the y position; x stays fixed at 5, and the size
				// is the label's preferred size.
				Rectangle cellRect = getCellRect(getRowCount() - 1, 0, false);
				marginLabel.setBounds(5, cellRect.y, marginLabel.getPreferredSize().width, marginLabel.getPreferredSize().height);
			}
		};
		marginLabel = new MarginLabel();
		footerTable.add(marginLabel);
		return footerTable;
	}

	/**
	 * An invalid order discount falls back to NO_DISCOUNT, so totals are still shown rather than
	 * the exception reaching the caller.
	 */
	protected Pair<Money, Money> getTotal() {
		Discount discount = null;
		try {
			discount = discountDataProvider.getDiscount();
		} catch (InvalidDiscountException e) {
			discount = Discount.NO_DISCOUNT;
		}

		return getTotal(discount);
	}

	protected Pair<Money, Money> getTotal(Discount orderDiscount) {
		// The first element is net and the second is gross; updateTotals reads them in that order.
		return new Pair<Money, Money>(getNetTotal(orderDiscount), getGrossTotal(orderDiscount));
	}

	private Money getGrossTotal(Discount orderDiscount) {
		return OrderLine.calculateGrossTotal(getSuperTableModel().getList(), orderDiscount).round();
	}

	private Money getNetTotal(Discount orderDiscount) {
		return OrderLine.calculateNetTotal(getSuperTableModel().getList(), orderDiscount).round();
	}

	/**
	 * Final, so subclasses can change the result only through updateTotals(Money, Money), which
	 * gets totals already rounded.
	 */
	public final void updateTotals() {
		Pair<Money, Money> total = getTotal();
		updateTotals(total.getFirst() == null ? null : total.getFirst().round(), total.getSecond() == null ? null : total.getSecond().round());
	}

	/**
	 * A null net total clears the margin and returns before the footer refresh at the end.
	 */
	protected void updateTotals(Money netTotal, Money grossTotal) {
		if (netTotal == null) {
			marginLabel.setMargin(null, null);
			return;
		}
		// Inventory value is taken at the dispatch date and in the net total's currency, so the
		// subtraction below uses one currency.
		Money totalInventoryValue = OrderLine.getTotalInventoryValue(getSuperTableModel().getList(), dispatchDateProvider.getData(null), netTotal.getCurrency());
		// A zero inventory value shows no margin at all rather than a percent against nothing;
		// otherwise, for example, net 120 against inventory 100 gives a margin value of 20.
		if (totalInventoryValue.isZero()) {
			marginLabel.setMargin(null, null);
		} else {
			BigDecimal salesMarginPercent = PriceUtils.calculateSalesMargin(netTotal, null, null, totalInventoryValue);
			marginLabel.setMargin(netTotal.subtract(totalInventoryValue).round(), salesMarginPercent);
		}
		((FooterTableModel) getFooterTable().getModel()).fireTableDataChanged();
	}

	/**
	 * Footer model whose first row shows undiscounted sums, then one row per discount, then a
	 * discounted total, for the three sum columns only.
	 */
	private class MyDocumentFooterTableModel extends SummableFooterTableModel {

		private final int grossTotalColumnIndex;
		private final int netTotalColumnIndex;
		private final int taxTotalColumnIndex;
		private Money grossTotal;
		private Money netTotal;
		private List<OrderLine> orderLines;

		public MyDocumentFooterTableModel(JSuperTable superTable, int grossTotalColumnIndex, int netTotalColumnIndex, int taxTotalColumnIndex) {
			super(superTable);
			this.grossTotalColumnIndex = grossTotalColumnIndex;
			this.netTotalColumnIndex = netTotalColumnIndex;
			this.taxTotalColumnIndex = taxTotalColumnIndex;
		}

		/**
		 * The rows must be a List of OrderLine, or the cast fails. The cached gross and net totals
		 * are the undiscounted base for every footer row.
		 */
		public void update(Collection rows) {
			orderLines = (List<OrderLine>) rows;
			grossTotal = OrderLine.calculateGrossTotal(orderLines, false);
			netTotal = OrderLine.calculateNetTotal(orderLines, false);
			fireTableDataChanged();
		}

		@Override
		protected List<Integer> getSumModelColumnIndexes() {
			return Arrays.asList(grossTotalColumnIndex, netTotalColumnIndex, taxTotalColumnIndex);
		}

		/**
		 * With discounts [a, b] the count is the base rows + 2 + 1; with no discounts it is just
		 * the base rows.
		 */
		@Override
		public int getRowCount() {
			int numberOfDiscountLines = discountDataProvider.getDiscounts().size();
			return super.getRowCount() + numberOfDiscountLines + (numberOfDiscountLines > 0 ? 1 : 0);
		}

		/**
		 * With two discounts, row 0 shows the cached total, rows 1 and 2 show each discount's
		 * amount from ReceiptUtils, and row 3 shows the total with the order discount. Columns
		 * that are not sum columns return the superclass's value.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Object sum = super.getValueAt(rowIndex, columnIndex);
			Money totalWithoutDiscount = getTotal(columnIndex);
			if (totalWithoutDiscount != null) {
				if (rowIndex == 0) {
					return totalWithoutDiscount;
				} else {
					Discount totalDiscount;
					try {
						totalDiscount = discountDataProvider.getDiscount();
						// A null discount becomes a zero discount and an invalid one becomes
						// NO_DISCOUNT, so the discounted total can always be calculated.
						if (totalDiscount == null) {
							totalDiscount = new Discount(BigDecimal.ZERO);
						}
					} catch (InvalidDiscountException e) {
						totalDiscount = Discount.NO_DISCOUNT;
					}

					Money totalWithDiscount = calculateDiscountedTotal(columnIndex, totalDiscount);

					List<Discount> discounts = discountDataProvider.getDiscounts();
					int discountIndex = rowIndex - 1;
					if (discountIndex < discounts.size()) {
						// The discount lines are rebuilt for each cell, and the second element of
						// the pair at this index is the value shown.
						return ReceiptUtils.getDiscountLines(discounts, totalWithoutDiscount, totalWithDiscount).get(discountIndex).getSecond();
					} else {
						return totalWithDiscount;
					}
				}
			} else {
				return sum;
			}
		}

		/**
		 * Tax has no cached figure of its own; it is gross minus net.
		 */
		private Money getTotal(int columnIndex) {
			if (columnIndex == grossTotalColumnIndex) {
				return grossTotal;
			} else if (columnIndex == netTotalColumnIndex) {
				return netTotal;
			} else if (columnIndex == taxTotalColumnIndex) {
				return grossTotal.subtract(netTotal);
			} else {
				return null;
			}
		}

		private Money calculateDiscountedTotal(int columnIndex, Discount totalDiscount) {
			if (columnIndex == grossTotalColumnIndex) {
				return OrderLine.calculateGrossTotal(orderLines, totalDiscount);
			} else if (columnIndex == netTotalColumnIndex) {
				return OrderLine.calculateNetTotal(orderLines, totalDiscount);
			} else if (columnIndex == taxTotalColumnIndex) {
				return OrderLine.calculateGrossTotal(orderLines, totalDiscount).subtract(OrderLine.calculateNetTotal(orderLines, totalDiscount));
			} else {
				return null;
			}
		}

		/**
		 * Row 1 reads "Discount" when there is exactly one discount and "Base discount" when there
		 * are several; later discount rows read as additional discounts, and the last row is the
		 * total.
		 */
		public String getRowLabel(int rowIndex) {
			if (rowIndex == 0) {
				return super.getRowLabel(rowIndex);
			} else if (rowIndex == 1) {
				Discount discount = discountDataProvider.getDiscounts().get(rowIndex - 1);
				return discountDataProvider.getDiscounts().size() == 1 ? I18n.i18n("SalesOrderLinesForm.Discount", "Discount {0}:", I18n.i18n(discount)) : I18n.i18n(
						"SalesOrderLinesForm.BaseDiscount", "Base discount {0}:", I18n.i18n(discount));
			} else if (rowIndex - 1 < discountDataProvider.getDiscounts().size()) {
				Discount discount = discountDataProvider.getDiscounts().get(rowIndex - 1);
				return I18n.i18n("SalesOrderLinesForm.AdditionalDiscount", "+ additional discount {0}:", I18n.i18n(discount));
			} else {
				return I18n.i18n("SalesOrderLinesForm.TotalWithDiscounts", "Total with discounts:");
			}
		}

		/**
		 * Only the last row is bold, and only when the footer has more than one row.
		 */
		public boolean isRowBold(int rowIndex) {
			return getRowCount() > 1 && rowIndex == getRowCount() - 1;
		}
	}

	public static class MarginLabel extends MgLabel implements ChangeListener {

		/**
		 * Private, so labels come only from the enclosing class; the text starts empty.
		 */
		private MarginLabel() {
			setMargin(null, null);
		}

		/**
		 * A null value or percent clears the text instead of formatting a partial margin.
		 */
		public void setMargin(Money marginValue, BigDecimal marginPercent) {
			if (marginValue == null || marginPercent == null) {
				setText("");
			} else {
				setText(I18n.i18n("OrderLinesForm.TotalMarginLabel.Text", "Total Margin: {0} ({1})", I18n.i18n(marginValue), I18n.i18nPercentage(marginPercent, 0)));
			}
		}

		@Override
		public void addNotify() {
			super.addNotify();
			PrivacyManager.getInstance().addChangeListener(this);
			stateChanged(null);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			PrivacyManager.getInstance().removeChangeListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// The margin is hidden whenever privacy is reported as compromised.
			setVisible(!PrivacyManager.getInstance().isPrivacyCompromised());
		}
	}

	/**
	 * getDiscount gives the discount applied to the totals, and callers catch
	 * InvalidDiscountException from it; the size of the getDiscounts list sets the number of
	 * discount rows in the footer.
	 */
	public static interface DiscountDataProvider {

		Discount getDiscount();

		List<Discount> getDiscounts();
	}
}
