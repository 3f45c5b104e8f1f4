/*
 * Edits receipt document settings as a three-position partial field made of two check boxes and a
 * combo box of price lists. The constructor builds the grid and fills the combo box from a
 * short-lived Hibernate session, with a leading null entry followed by every PriceList. It then
 * lists the widgets in position order. The per-position methods index that list, and whole-value
 * access runs through PartialGuiFieldHelper with a count of three.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Receipt document settings. The positions follow the property names that the settings form
 * passes:
 * 0 allowChangingCatalogPricesInPurchaseOrderForm, 1 printSalesPriceAndMarginOnPurchaseOrders,
 * 2 receiptDocumentPriceList.
 */
public class PurchaseOrdersReceiptDocumentOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgCheckBox allowChangingCatalogPricesInPurchaseOrderFormCheckBox;
    private MgCheckBox printSalesPriceAndMarginOnPurchaseOrdersCheckBox;
    private MgComboBox receiptDocumentPriceListComboBox;

    /**
     * Position 2 is the price list combo box, so changing the order would send the
     * receiptDocumentPriceList value to a check box.
     */
    private List<? extends GuiField> components;

    public PurchaseOrdersReceiptDocumentOnOrgUnitEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Opened just to load price lists. The finally block closes it whether or not the query
        // succeeds, and a failure aborts construction.
        Session session = HibernateUtils.createSession();
        try {
            // Index 0 holds null so that no price list can be chosen; the loaded price lists
            // follow it.
            receiptDocumentPriceListComboBox.addItem(null);
            receiptDocumentPriceListComboBox.addItems(new GenericDAO<PriceList, Long>(PriceList.class, session).findAll());
            // The name renderer draws every entry, including the leading null.
            receiptDocumentPriceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        // Assembled last, so all three fields already exist and the combo box already holds its
        // items.
        components = Arrays.asList(allowChangingCatalogPricesInPurchaseOrderFormCheckBox, printSalesPriceAndMarginOnPurchaseOrdersCheckBox, receiptDocumentPriceListComboBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Returns the value of one widget. Only positions 0, 1 and 2 exist, and any other throws
        // IndexOutOfBoundsException.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Gives the helper this panel and the size three, so the helper's position count follows
        // the list.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns. Rows 0 and 1 hold check boxes spanning both columns, and row
        // 2 pairs a fixed label with the combo box.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        allowChangingCatalogPricesInPurchaseOrderFormCheckBox = new MgCheckBox();
        allowChangingCatalogPricesInPurchaseOrderFormCheckBox.setText("Allow changing catalog prices in purchase order form");
        allowChangingCatalogPricesInPurchaseOrderFormCheckBox.setZz_i18n("PurchaseOrdersReceiptDocumentOnOrgUnitEditor.AllowChangingCatalogPricesInPurchaseOrderFormCheckBox");
        mainPanel.add(allowChangingCatalogPricesInPurchaseOrderFormCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printSalesPriceAndMarginOnPurchaseOrdersCheckBox = new MgCheckBox();
        printSalesPriceAndMarginOnPurchaseOrdersCheckBox.setText("Print sales price and margin on purchase orders");
        printSalesPriceAndMarginOnPurchaseOrdersCheckBox.setZz_i18n("PurchaseOrdersReceiptDocumentOnOrgUnitEditor.PrintSalesPriceAndMarginOnPurchaseOrdersCheckBox");
        mainPanel.add(printSalesPriceAndMarginOnPurchaseOrdersCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Receipt document price list:");
        label2.setZz_i18n("PurchaseOrdersReceiptDocumentOnOrgUnitEditor.ReceiptDocumentPriceListLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receiptDocumentPriceListComboBox = new MgComboBox();
        // A preferred width of 150 sets the combo box width, and FILL_NONE keeps it from
        // stretching across the column.
        mainPanel.add(receiptDocumentPriceListComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
