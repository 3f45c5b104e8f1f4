/*
 * Asks which product codes a printed list shows, which price list to use, and whether to show
 * selling prices, a quantity summary and units. The constructor is private, so the form is used
 * only through the static showDialog overloads. These choose what to offer: the catalog's price
 * lists without quantity options, no price lists with quantity options as given, or the given
 * price lists with quantity options. The private showDialog opens the form in an MgDialog and
 * records through the OK/Cancel listener whether OK was pressed. Once setVisible returns, it gives
 * either the options read from the widgets or null.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptions.CodeOption;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * Asks which product codes a printed list shows and, where price lists are given, which price list
 * its selling prices come from. The dialog gives null when cancelled.
 */
public class CodeAndPriceListProductPrintingOptionsForm extends JPanel {
    private JPanel mainPanel;
    private MgComboBox codeOptionComboBox;
    private MgLabel priceListLabel;
    private MgComboBox priceListComboBox;
    private MgCheckBox showSellingPriceCheckBox;
    private MgCheckBox showQuantitySummaryCheckBox;
    private MgCheckBox showMetricsCheckBox;
    private JOkCancel okCancel;

    /**
     * Rows that do not apply are hidden rather than removed, so getOptions still reads their check
     * boxes; the price list rows are shown only for a non-empty list, and the two quantity boxes
     * only when showQuantityOptions is true.
     */
    private CodeAndPriceListProductPrintingOptionsForm(List<PriceList> priceLists, boolean showQuantityOptions) {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        // Offers every CodeOption value, and NONE is preselected.
        codeOptionComboBox.addItems(Arrays.asList(CodeOption.values()));
        codeOptionComboBox.setSelectedItem(CodeOption.NONE);
        priceListComboBox.addItems(priceLists);
        priceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // The first price list is preselected so the dialog starts with a price list chosen; with
        // an empty list there is nothing to select.
        if (!priceLists.isEmpty()) {
            priceListComboBox.setSelectedIndex(0);
        }
        boolean priceListsGiven = !priceLists.isEmpty();
        priceListLabel.setVisible(priceListsGiven);
        priceListComboBox.setVisible(priceListsGiven);
        showSellingPriceCheckBox.setVisible(priceListsGiven);
        showQuantitySummaryCheckBox.setVisible(showQuantityOptions);
        showMetricsCheckBox.setVisible(showQuantityOptions);
    }

    public static CodeAndPriceListProductPrintingOptions showDialog(JComponent owner, String title) {
        Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
        // A missing catalog becomes an empty list, which hides the price list rows; this overload
        // never shows the quantity options.
        return showDialog(owner, title, catalog == null ? Collections.<PriceList>emptyList() : catalog.getPriceLists(), false);
    }

    public static CodeAndPriceListProductPrintingOptions showDialog(JComponent owner, String title, boolean showQuantityOptions) {
        // Passes no price lists, so only the code choice and, if requested, the quantity options
        // are offered.
        return showDialog(owner, title, Collections.<PriceList>emptyList(), showQuantityOptions);
    }

    public static CodeAndPriceListProductPrintingOptions showDialog(JComponent owner, String title, List<PriceList> priceLists) {
        // Giving price lists here always shows the quantity options as well.
        return showDialog(owner, title, priceLists, true);
    }

    private static CodeAndPriceListProductPrintingOptions showDialog(JComponent owner, String title, List<PriceList> priceLists,
                                                                     boolean showQuantityOptions) {
        final CodeAndPriceListProductPrintingOptionsForm form = new CodeAndPriceListProductPrintingOptionsForm(priceLists, showQuantityOptions);
        final MgDialog dialog = new MgDialog(owner, title, true, form);
        // A one-element array gives the anonymous listener, which can only capture final locals, a
        // slot it can write to that this method can read afterwards.
        final boolean[] confirmed = new boolean[1];
        form.okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the OK command sets true; any other command from okCancel leaves false, and
                // both paths close the dialog.
                confirmed[0] = JOkCancel.OK_ACTION_COMMAND.equals(e.getActionCommand());
                dialog.dispose();
            }
        });
        dialog.pack();
        dialog.setVisible(true);
        // confirmed[0] is read once setVisible returns; if the dialog closes without an okCancel
        // event, it stays false and the call gives null.
        return confirmed[0] ? form.getOptions() : null;
    }

    private CodeAndPriceListProductPrintingOptions getOptions() {
        // The selected items are cast back to the types added in the constructor; the price list
        // is whatever the combo has selected, which can be nothing when no lists were given.
        return new CodeAndPriceListProductPrintingOptions((CodeOption) codeOptionComboBox.getSelectedItem(),
                (PriceList) priceListComboBox.getSelectedItem(), showSellingPriceCheckBox.isSelected(),
                showQuantitySummaryCheckBox.isSelected(), showMetricsCheckBox.isSelected());
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Six rows of two columns; OK/Cancel takes the last row, spans both columns and is
        // anchored east.
        mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel codeOptionLabel = new MgLabel();
        // This label's text is translated directly through I18n, while the other labels carry a
        // key through setZz_i18n.
        codeOptionLabel.setText(I18n.i18n("CodeAndPriceListProductPrintingOptionsForm.CodeOptionLabel", "Codes:"));
        mainPanel.add(codeOptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeOptionComboBox = new MgComboBox();
        mainPanel.add(codeOptionComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceListLabel = new MgLabel();
        priceListLabel.setText("Price list:");
        priceListLabel.setZz_i18n("CodeAndPriceListProductPrintingOptionsForm.PriceListLabel");
        mainPanel.add(priceListLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceListComboBox = new MgComboBox();
        mainPanel.add(priceListComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showSellingPriceCheckBox = new MgCheckBox();
        showSellingPriceCheckBox.setText("Show selling price");
        showSellingPriceCheckBox.setZz_i18n("CodeAndPriceListProductPrintingOptionsForm.ShowSellingPrice");
        mainPanel.add(showSellingPriceCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showQuantitySummaryCheckBox = new MgCheckBox();
        showQuantitySummaryCheckBox.setText("Show quantity summary");
        showQuantitySummaryCheckBox.setZz_i18n("CodeAndPriceListProductPrintingOptionsForm.ShowQuantitySummary");
        mainPanel.add(showQuantitySummaryCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showMetricsCheckBox = new MgCheckBox();
        showMetricsCheckBox.setText("Show units");
        showMetricsCheckBox.setZz_i18n("CodeAndPriceListProductPrintingOptionsForm.ShowMetrics");
        mainPanel.add(showMetricsCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeOptionLabel.setLabelFor(codeOptionComboBox);
        priceListLabel.setLabelFor(priceListComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
