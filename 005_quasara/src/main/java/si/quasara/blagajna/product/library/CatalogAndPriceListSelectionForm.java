/*
 * A Swing panel in which the user picks a catalog and then one of that catalog's price lists,
 * confirming with an OK/Cancel bar. The constructor builds a three-row grid and reloads the price
 * list combo each time the catalog combo fires an action, so the second choice always belongs to
 * the first. Price lists are read inside a Hibernate session that opens and closes around each
 * reload. Callers register a listener on the buttons and then read the chosen catalog and price
 * list through the two getters.
 */
package si.quasara.blagajna.product.library;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogAndPriceListSelectionForm extends JPanel {
    private CatalogComboBox catalogComboBox;
    private MgComboBox priceListComboBox;
    private JOkCancel okCancel;
    private JPanel mainPanel;

    public CatalogAndPriceListSelectionForm() {
        // This must run first because it creates mainPanel and both combo boxes; before it those
        // fields are null and the following lines would throw NullPointerException.
        $$$setupUI$$$();
        add(mainPanel);
        // Price lists are shown by name rather than by their toString.
        priceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Any action event from the catalog combo, such as a new selection, replaces the price
        // list items.
        catalogComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadPriceLists();
            }
        });
        // Fills the list for whatever catalog the combo starts with, since no action event has
        // fired yet.
        loadPriceLists();
    }

    /**
     * Always clears first, so when no catalog is selected the price list combo ends up empty.
     */
    private void loadPriceLists() {
        priceListComboBox.removeAllItems();
        Catalog catalog = catalogComboBox.getCatalog();
        if (catalog == null) {
            return;
        }
        // The price lists are read while this session is open, and finally closes it even if
        // loading or adding the items fails.
        Session session = HibernateUtils.createSession();
        try {
            catalog = HibernateUtils.loadInSession(session, catalog);
            priceListComboBox.addItems(catalog.getPriceLists());
        } finally {
            session.close();
        }
    }

    /**
     * The listener goes to the OK/Cancel buttons only; catalog changes do not reach it.
     */
    public void addActionListener(ActionListener actionListener) {
        okCancel.addActionListener(actionListener);
    }

    public Catalog getCatalog() {
        return catalogComboBox.getCatalog();
    }

    public PriceList getPriceList() {
        // Returns null when nothing is selected, as after an empty reload; the cast holds because
        // loadPriceLists adds only the catalog's price lists.
        return (PriceList) priceListComboBox.getSelectedItem();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Labels sit in column 0 and the combos in column 1, while the OK/Cancel bar spans both
        // columns of row 2 and is anchored east.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Catalog");
        mgLabel1.setZz_i18n("ProductLibraryForm.Catalog");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Price list");
        mgLabel2.setZz_i18n("ProductLibraryForm.PriceList");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogComboBox = new CatalogComboBox();
        mainPanel.add(catalogComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceListComboBox = new MgComboBox();
        mainPanel.add(priceListComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its combo, so the label's mnemonic moves focus to that combo.
        mgLabel1.setLabelFor(catalogComboBox);
        mgLabel2.setLabelFor(priceListComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same mainPanel that the constructor already added to this panel.
        return mainPanel;
    }
}
