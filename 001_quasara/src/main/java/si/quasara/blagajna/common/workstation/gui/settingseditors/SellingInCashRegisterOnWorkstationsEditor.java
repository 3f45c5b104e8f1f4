/*
 * Builds a panel of twenty-two widgets that edit one workstation's cash-register selling settings
 * and exposes them as a single positional field. The constructor creates and lays out the widgets,
 * fills the enum combos, and loads the two database-backed choices through one Hibernate session.
 * It then fixes the widget order in the components list. That list is the state every data method
 * shares: getPartialData and setPartialData address one widget by index, while getData and setData
 * pass the whole panel to PartialGuiFieldHelper together with the list size.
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

import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.common.workstation.data.CloseOrderButton;
import si.quasara.blagajna.common.workstation.data.ScreenComponentsSize;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * How a workstation sells in the cash register. The positions follow the property names that the settings form
 * passes:
 * 0 enableCatalog, 1 enableSearch, 2 useCommentOnOrderlineInSales,
 * 3 useDescriptionOnOrderlineInSales, 4 catalogShortcutPages, 5 savingOrdersEnabled,
 * 6 topCloseOrderButton, 7 bottomCloseOrderButton, 8 showIconsInPos,
 * 9 actionPerformedAfterIssuingDocument, 10 useCashRegister, 11 categoryRows,
 * 12 showUnpaidInvoicesButton, 13 showRemoveFromSalesButton, 14 screenComponentsSize,
 * 15 adjustFontsForWideScreen, 16 showCustomerDetailsInOpenOrders,
 * 17 swapTransferOrderAndDispatchDocument, 18 showInventoryOnSearch, 19 openNewOrderAfterUserLogin,
 * 20 defaultServicePoint, 21 showPrepaidCardInsteadOfCreditCardButton.
 */
public class SellingInCashRegisterOnWorkstationsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root of the grid layout. The constructor puts it inside this panel's BorderLayout, and
     * $$$getRootComponent$$$ returns it.
     */
    private JPanel mainPanel;
    private MgCheckBox enableCatalogCheckBox;
    private MgCheckBox enableSearchCheckBox;
    private MgCheckBox useCommentOnOrderlineInSalesCheckBox;
    private MgCheckBox useDescriptionOnOrderlineInSalesCheckBox;
    /**
     * Its choices are set once in the constructor from the catalog shortcut pages found in the
     * database, so pages added later appear only in a newly built editor.
     */
    private JSelectListField catalogShortcutPagesField;
    private MgCheckBox savingOrdersEnabledCheckBox;
    /**
     * The top and bottom combos both choose a CloseOrderButton. Each gets its enum class in the
     * constructor, after $$$setupUI$$$ has created it.
     */
    private MgEnumComboBox<CloseOrderButton> topCloseOrderButtonComboBox;
    private MgEnumComboBox<CloseOrderButton> bottomCloseOrderButtonComboBox;
    private MgCheckBox showIconsInPosCheckBox;
    private MgEnumComboBox<ActionPerformedAfterIssuingDocument> actionPerformedAfterIssuingDocumentComboBox;
    private MgCheckBox useCashRegisterCheckBox;
    /**
     * Holds position 11. Its value comes from an integer field, unlike the checkboxes around it.
     */
    private MgIntegerField categoryRowsField;
    private MgCheckBox showUnpaidInvoicesButtonCheckBox;
    private MgCheckBox showRemoveFromSalesButtonCheckBox;
    private MgEnumComboBox<ScreenComponentsSize> screenComponentsSizeComboBox;
    private MgCheckBox adjustFontsForWideScreenCheckBox;
    private MgCheckBox showCustomerDetailsInOpenOrdersCheckBox;
    private MgCheckBox swapTransferOrderAndDispatchDocumentCheckBox;
    private MgCheckBox showInventoryOnSearchCheckBox;
    private MgCheckBox openNewOrderAfterUserLoginCheckBox;
    /**
     * This is a plain combo, not an enum combo. Its items are a null entry followed by the
     * ServicePoint rows loaded in the constructor.
     */
    private MgComboBox defaultServicePointComboBox;
    private MgCheckBox showPrepaidCardInsteadOfCreditCardButtonCheckBox;

    /**
     * Maps positions to widgets: index i here is property position i. It is built once with
     * Arrays.asList, so its size stays at 22, and both setData and getData pass that size on.
     */
    private List<? extends GuiField> components;

    /**
     * $$$setupUI$$$ must run before anything else, because every widget field is null until it
     * creates them. Calling setEnumClass or reading the fields any earlier would throw a
     * NullPointerException.
     */
    public SellingInCashRegisterOnWorkstationsEditor(Entity entity) {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        topCloseOrderButtonComboBox.setEnumClass(CloseOrderButton.class);
        bottomCloseOrderButtonComboBox.setEnumClass(CloseOrderButton.class);
        actionPerformedAfterIssuingDocumentComboBox.setEnumClass(ActionPerformedAfterIssuingDocument.class);
        screenComponentsSizeComboBox.setEnumClass(ScreenComponentsSize.class);
        // One session serves both lookups. The finally block closes it even if a query throws; in
        // that case the constructor fails before components is built.
        Session session = HibernateUtils.createSession();
        try {
            // The DAO is bound to the session opened above, so the catalog lookup must finish
            // before the session is closed.
            catalogShortcutPagesField.setOptions(CatalogDAO.getInstance(session).findAllCatalogProductShortcutPages());
            // Putting null first gives the combo an empty choice at the top, so a workstation can
            // keep no default service point.
            defaultServicePointComboBox.addItem(null);
            // Every ServicePoint row found is listed after the null entry, in the order findAll
            // returns them.
            defaultServicePointComboBox.addItems(new GenericDAO<ServicePoint, Long>(ServicePoint.class, session).findAll());
            // Entries are shown through the shared name renderer instead of their default toString
            // text.
            defaultServicePointComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        // The order here must match the property positions passed by the settings form. For
        // example, position 9 is actionPerformedAfterIssuingDocumentComboBox and position 20 is
        // defaultServicePointComboBox. Inserting a widget anywhere but the end shifts every later
        // position.
        components = Arrays.asList(enableCatalogCheckBox, enableSearchCheckBox, useCommentOnOrderlineInSalesCheckBox, useDescriptionOnOrderlineInSalesCheckBox, catalogShortcutPagesField, savingOrdersEnabledCheckBox, topCloseOrderButtonComboBox, bottomCloseOrderButtonComboBox, showIconsInPosCheckBox, actionPerformedAfterIssuingDocumentComboBox, useCashRegisterCheckBox, categoryRowsField, showUnpaidInvoicesButtonCheckBox, showRemoveFromSalesButtonCheckBox, screenComponentsSizeComboBox, adjustFontsForWideScreenCheckBox, showCustomerDetailsInOpenOrdersCheckBox, swapTransferOrderAndDispatchDocumentCheckBox, showInventoryOnSearchCheckBox, openNewOrderAfterUserLoginCheckBox, defaultServicePointComboBox, showPrepaidCardInsteadOfCreditCardButtonCheckBox);
        // Only the widgets in this list are passed to the inherited addForwardingListeners. The
        // labels created in $$$setupUI$$$ are not included.
        addForwardingListeners(components);
    }

    /**
     * Returns the value of the single widget at that index. Any position outside 0 to 21 throws
     * IndexOutOfBoundsException from the list.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Writes one value into the widget at that index, with the same 0 to 21 range as
     * getPartialData.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Passes this panel and the widget count, 22, to PartialGuiFieldHelper. The count is the same
     * number of positions that setPartialData accepts.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Reads the combined value through PartialGuiFieldHelper with the same count of 22 that
     * setData uses, so reading and writing cover the same positions.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Creates each widget and places it on the grid, one row per position. A checkbox takes a
     * whole row. Every other setting puts a label in column 0 and its editor in column 1 of the
     * same row.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has 22 rows and 2 columns. A new setting needs a larger row count here as well
        // as its own row index below.
        mainPanel.setLayout(new GridLayoutManager(22, 2, new Insets(0, 0, 0, 0), -1, -1));
        enableCatalogCheckBox = new MgCheckBox();
        enableCatalogCheckBox.setText("Enable catalog");
        enableCatalogCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.EnableCatalogCheckBox");
        // The constraint arguments start with row, column, row span and column span. A column span
        // of 2 lets a checkbox with no label use the full width.
        mainPanel.add(enableCatalogCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        enableSearchCheckBox = new MgCheckBox();
        enableSearchCheckBox.setText("Enable search");
        enableSearchCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.EnableSearchCheckBox");
        mainPanel.add(enableSearchCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useCommentOnOrderlineInSalesCheckBox = new MgCheckBox();
        useCommentOnOrderlineInSalesCheckBox.setText("Use comment on orderline in sales");
        useCommentOnOrderlineInSalesCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.UseCommentOnOrderlineInSalesCheckBox");
        mainPanel.add(useCommentOnOrderlineInSalesCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useDescriptionOnOrderlineInSalesCheckBox = new MgCheckBox();
        useDescriptionOnOrderlineInSalesCheckBox.setText("Use description on orderline in sales");
        useDescriptionOnOrderlineInSalesCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.UseDescriptionOnOrderlineInSalesCheckBox");
        mainPanel.add(useDescriptionOnOrderlineInSalesCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("Catalog shortcut pages:");
        label4.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.CatalogShortcutPagesLabel");
        // A label uses a fixed size policy both ways, so only the editor beside it can grow.
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogShortcutPagesField = new JSelectListField();
        // The preferred size is 200 wide with a height of -1, so only the width is suggested.
        // FILL_BOTH lets the list field stretch in its cell.
        mainPanel.add(catalogShortcutPagesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        savingOrdersEnabledCheckBox = new MgCheckBox();
        savingOrdersEnabledCheckBox.setText("Saving orders enabled");
        savingOrdersEnabledCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.SavingOrdersEnabledCheckBox");
        mainPanel.add(savingOrdersEnabledCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Top close order button:");
        label6.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.TopCloseOrderButtonLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        topCloseOrderButtonComboBox = new MgEnumComboBox<CloseOrderButton>();
        // Enum combos here get a preferred width of 150. FILL_NONE keeps them at that width
        // instead of stretching.
        mainPanel.add(topCloseOrderButtonComboBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label7 = new MgLabel();
        label7.setText("Bottom close order button:");
        label7.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.BottomCloseOrderButtonLabel");
        mainPanel.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bottomCloseOrderButtonComboBox = new MgEnumComboBox<CloseOrderButton>();
        mainPanel.add(bottomCloseOrderButtonComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        showIconsInPosCheckBox = new MgCheckBox();
        showIconsInPosCheckBox.setText("Show icons in pos");
        showIconsInPosCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowIconsInPosCheckBox");
        mainPanel.add(showIconsInPosCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label9 = new MgLabel();
        label9.setText("Action performed after issuing document:");
        label9.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ActionPerformedAfterIssuingDocumentLabel");
        mainPanel.add(label9, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        actionPerformedAfterIssuingDocumentComboBox = new MgEnumComboBox<ActionPerformedAfterIssuingDocument>();
        mainPanel.add(actionPerformedAfterIssuingDocumentComboBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        useCashRegisterCheckBox = new MgCheckBox();
        useCashRegisterCheckBox.setText("Use cash register");
        useCashRegisterCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.UseCashRegisterCheckBox");
        mainPanel.add(useCashRegisterCheckBox, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label11 = new MgLabel();
        label11.setText("Category rows:");
        label11.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.CategoryRowsLabel");
        mainPanel.add(label11, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        categoryRowsField = new MgIntegerField();
        // FILL_HORIZONTAL with a preferred width of 60 gives the integer field a narrow default
        // that can still widen.
        mainPanel.add(categoryRowsField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        showUnpaidInvoicesButtonCheckBox = new MgCheckBox();
        showUnpaidInvoicesButtonCheckBox.setText("Show unpaid invoices button");
        showUnpaidInvoicesButtonCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowUnpaidInvoicesButtonCheckBox");
        mainPanel.add(showUnpaidInvoicesButtonCheckBox, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRemoveFromSalesButtonCheckBox = new MgCheckBox();
        showRemoveFromSalesButtonCheckBox.setText("Show remove from sales button");
        showRemoveFromSalesButtonCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowRemoveFromSalesButtonCheckBox");
        mainPanel.add(showRemoveFromSalesButtonCheckBox, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label14 = new MgLabel();
        label14.setText("Screen components size:");
        label14.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ScreenComponentsSizeLabel");
        mainPanel.add(label14, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        screenComponentsSizeComboBox = new MgEnumComboBox<ScreenComponentsSize>();
        mainPanel.add(screenComponentsSizeComboBox, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        adjustFontsForWideScreenCheckBox = new MgCheckBox();
        adjustFontsForWideScreenCheckBox.setText("Adjust fonts for wide screen");
        adjustFontsForWideScreenCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.AdjustFontsForWideScreenCheckBox");
        mainPanel.add(adjustFontsForWideScreenCheckBox, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showCustomerDetailsInOpenOrdersCheckBox = new MgCheckBox();
        showCustomerDetailsInOpenOrdersCheckBox.setText("Show customer details in open orders");
        showCustomerDetailsInOpenOrdersCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowCustomerDetailsInOpenOrdersCheckBox");
        mainPanel.add(showCustomerDetailsInOpenOrdersCheckBox, new GridConstraints(16, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        swapTransferOrderAndDispatchDocumentCheckBox = new MgCheckBox();
        swapTransferOrderAndDispatchDocumentCheckBox.setText("Swap transfer order and dispatch document");
        swapTransferOrderAndDispatchDocumentCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.SwapTransferOrderAndDispatchDocumentCheckBox");
        mainPanel.add(swapTransferOrderAndDispatchDocumentCheckBox, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showInventoryOnSearchCheckBox = new MgCheckBox();
        showInventoryOnSearchCheckBox.setText("Show inventory on search");
        showInventoryOnSearchCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowInventoryOnSearchCheckBox");
        mainPanel.add(showInventoryOnSearchCheckBox, new GridConstraints(18, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openNewOrderAfterUserLoginCheckBox = new MgCheckBox();
        openNewOrderAfterUserLoginCheckBox.setText("Open new order after user login");
        openNewOrderAfterUserLoginCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.OpenNewOrderAfterUserLoginCheckBox");
        mainPanel.add(openNewOrderAfterUserLoginCheckBox, new GridConstraints(19, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label20 = new MgLabel();
        label20.setText("Default service point:");
        label20.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.DefaultServicePointLabel");
        mainPanel.add(label20, new GridConstraints(20, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultServicePointComboBox = new MgComboBox();
        // This sits in row 20, matching its position in the components list.
        mainPanel.add(defaultServicePointComboBox, new GridConstraints(20, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        showPrepaidCardInsteadOfCreditCardButtonCheckBox = new MgCheckBox();
        showPrepaidCardInsteadOfCreditCardButtonCheckBox.setText("Show prepaid card instead of credit card button");
        showPrepaidCardInsteadOfCreditCardButtonCheckBox.setZz_i18n("SellingInCashRegisterOnWorkstationsEditor.ShowPrepaidCardInsteadOfCreditCardButtonCheckBox");
        // Row 21 is the last of the 22 grid rows, matching the last position in the components
        // list.
        mainPanel.add(showPrepaidCardInsteadOfCreditCardButtonCheckBox, new GridConstraints(21, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the inner grid panel, not this outer panel that wraps it.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
