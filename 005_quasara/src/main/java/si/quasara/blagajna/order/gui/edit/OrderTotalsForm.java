/*
 * Shows an order's net total, VAT and gross total in three money fields laid out on a two-column
 * grid, with VAT worked out as gross minus net. The constructor first builds the grid through
 * $$$setupUI$$$ and then places it in this panel. It relabels the gross row according to whether
 * the default party is VAT liable, and it starts all three fields at zero.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * This form displays the calculated order totals.
 */
public class OrderTotalsForm extends JPanel {

	/**
	 * Grid built by $$$setupUI$$$; the constructor adds it as the only child of this panel.
	 */
	private JPanel mainPanel;
	private JMoneyField netTotalField;
	private JMoneyField grossTotalField;
	private JMoneyField totalVatField;
	private MgLabel grossTotalLabel;

	public OrderTotalsForm() {
		// Must run first, because it creates mainPanel, the three fields and grossTotalLabel,
		// which the following lines use.
		$$$setupUI$$$();
		setLayout(new BorderLayout());
		add(mainPanel);
		// Replaces the designer text "Gross total:" with one of two i18n keys, chosen by the
		// default party's VAT liability.
		grossTotalLabel.setWidgetI18n(Party.defaultParty().isVatLiable() ?
						I18n.widgetI18n("OrderLinesForm.TotalLabelVatLiable", "Total with VAT:")
					:	I18n.widgetI18n("OrderLinesForm.TotalLabelNotvatLiable", "Total:"));
		// Null totals show as zero, so the fields hold amounts before any order data is set.
		setTotals(null, null);
	}

	/**
	 * Each null argument is treated as zero before VAT is derived as gross.subtract(net); for
	 * example, net 100.00 and gross 122.00 show VAT 22.00.
	 */
	public void setTotals(final Money netTotal, final Money grossTotal) {
		Money nt = netTotal == null ? new Money(BigDecimal.ZERO) : netTotal;
		netTotalField.setMoney(nt);
		Money gt = grossTotal == null ? new Money(BigDecimal.ZERO) : grossTotal;
		grossTotalField.setMoney(gt);
		totalVatField.setMoney(gt.subtract(nt));
	}

	/**
	 * Builds the layout as laid out in the GUI designer.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Four rows by two columns: labels sit in column 0 and fields in column 1, with net in row
		// 0, VAT in row 1 and gross in row 3, while row 2 holds the spacer.
		mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));

		MgLabel netTotalLabel = new MgLabel();
		netTotalLabel.setText("Net total:");
		netTotalLabel.setZz_i18n("OrderLinesForm.TotalNetLabel");
		mainPanel.add(netTotalLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		MgLabel vatLabel = new MgLabel();
		vatLabel.setText("VAT:");
		vatLabel.setZz_i18n("OrderLinesForm.TotalVAT");
		mainPanel.add(vatLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		grossTotalLabel = new MgLabel();
		// Keeps the current font family and size and switches only the style to bold; the gross
		// field gets the same treatment below.
		grossTotalLabel.setFont(new Font(grossTotalLabel.getFont().getName(), Font.BOLD, grossTotalLabel.getFont().getSize()));
		grossTotalLabel.setText("Gross total:");
		grossTotalLabel.setZz_i18n("OrderLinesForm.TotalGrossLabel");
		mainPanel.add(grossTotalLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		netTotalField = new JMoneyField();
		netTotalField.setAmountEditable(false);
		netTotalField.setEditable(true);
		mainPanel.add(netTotalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		totalVatField = new JMoneyField();
		totalVatField.setAmountEditable(false);
		totalVatField.setEditable(true);
		mainPanel.add(totalVatField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		grossTotalField = new JMoneyField();
		grossTotalField.setAmountEditable(false);
		grossTotalField.setEditable(true);
		grossTotalField.setFont(new Font(grossTotalField.getFont().getName(), Font.BOLD, grossTotalField.getFont().getSize()));
		mainPanel.add(grossTotalField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

		// This spacer grows vertically, so any extra height opens a gap between the VAT row and
		// the gross row.
		Spacer spacer = new Spacer();
		mainPanel.add(spacer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
	}

	/**
	 * Returns the inner grid panel, not this wrapping panel.
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
