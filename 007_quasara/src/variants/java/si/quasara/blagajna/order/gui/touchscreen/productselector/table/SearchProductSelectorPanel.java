package si.quasara.blagajna.order.gui.touchscreen.productselector.table;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.CatalogEntrySelector;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.gui.JCatalogProductField;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.keyboard.TextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class SearchProductSelectorPanel extends JPanel implements CatalogEntrySelector {
    private JPanel mainPanel;
    private JCatalogProductField catalogProductField;
    private JProductTypeField productTypeField;
    private JPanel catalogProductFramePanel;
    private JTextArea catalogProductEmptyList;
    private TextInputKeyboard keyboard;
    private JPanel productTypeFramePanel;
    private JTextArea productTypeEmptyList;
    private MgButton showButtonButton;
    private MgCheckBox showAllProductTypesCheckBox = createShowAllProductsCheckBox();
    private boolean catalogFlattened;

    public SearchProductSelectorPanel(boolean catalogFlattened) {
        super(new BorderLayout());
        add(mainPanel);
        this.catalogFlattened = catalogFlattened;

        keyboard.setBorder(null);

        catalogProductField.setCreateOptionEnabled(false);
        catalogProductField.setSelectOnMousePressed(true);
        catalogProductField.setAlternativePopupContentTarget(catalogProductFramePanel);
        catalogProductField.setAlternativeTargetContent(catalogProductEmptyList);
        catalogProductField.putClientProperty("NoInputDialogOnClick", true);
        catalogProductField.setActionCommand("CatalogEntrySelected");
        catalogProductField.addActionListener(new ForwardingActionListener(this));
        catalogProductField.setIncludeNonActiveCatalogProducts(false);
        catalogProductField.getTable().getTable().setColumnSelectionEnabled(false);

        productTypeField.setAlternativePopupContentTarget(productTypeFramePanel);
        productTypeField.setAlternativeTargetContent(productTypeEmptyList);
        productTypeField.putClientProperty("NoInputDialogOnClick", true);
        productTypeField.setActionCommand("ProductTypeSelected");
        productTypeField.addActionListener(new ForwardingActionListener(this));
        setProductTypeFieldVisible(false);

        if (Workstation.currentWorkstation().isEnableCatalog() || Workstation.currentWorkstation().isEnableShortcuts()) {
            ForwardingActionListener listener = new ForwardingActionListener(this);

            showButtonButton = new MgButton(I18n.widgetI18n("ProductSelectorTablePanel.ShowInCatalogButton", "Show button"), "ShowButton");
            showButtonButton.setMargin(new Insets(2, 2, 2, 2));
            showButtonButton.setFocusable(false);
            showButtonButton.addActionListener(listener);
            showButtonButton.setEnabled(false);
            catalogProductField.getTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    boolean isRowSelected = catalogProductField.getTable().getSelectedModelRow() != -1;
                    showButtonButton.setEnabled(isRowSelected);
                }
            });

            keyboard.setAdditionalComponent(showButtonButton);
        }
    }


    public void setProductTypeFieldVisible(boolean productTypeFieldVisible) {
        keyboard.setTargetComponent((productTypeFieldVisible ? productTypeField : catalogProductField).getEditor().getEditorComponent());

        catalogProductField.setVisible(!productTypeFieldVisible);
        catalogProductFramePanel.setVisible(!productTypeFieldVisible);
        productTypeField.setVisible(productTypeFieldVisible);
        productTypeFramePanel.setVisible(productTypeFieldVisible);

        (productTypeFieldVisible ? productTypeField : catalogProductField).requestFocusInWindow();
    }

    public void setCatalog(Catalog catalog) {
        catalogProductField.setCatalog(catalog);
    }

    @Override
    public Class<?> getSelectionType() {
        return CatalogEntry.class;
    }

    @Override
    public CatalogEntry getSelectedCatalogEntry(Session session) {
        return catalogProductField.getCatalogProduct(session);
    }

    @Override
    public Set<CustomProperty> getSelectedCustomProperties() {
        return null;
    }

    @Override
    public int getSelectedCourse() {
        return 0;
    }

    @Override
    public JComponent getMainPanelContent() {
        return this;
    }

    @Override
    public JComponent getBottomTopPanelContent() {
        return isCatalogFlattened() ? showAllProductTypesCheckBox : null;
    }

    @Override
    public JComponent getBottomLeftPanelContent() {
        return isCatalogFlattened() ? null : showAllProductTypesCheckBox;
    }

    @Override
    public void modeChanged() {

    }

    public ProductType getSelectedProductType(Session session) {
        return productTypeField.getProductType(session);
    }

    public Component getFocusableComponent() {
        return productTypeField.isVisible() ? productTypeField : catalogProductField;
    }

    @Override
    public void refreshPrices() {

    }

    @Override
    public void initialize() {

    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (ActionListener eventListener : listenerList.getListeners(ActionListener.class)) {
            eventListener.actionPerformed(actionEvent);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        catalogProductField.requestFocusInWindow();
    }

    private void createUIComponents() {
        catalogProductField = new JCatalogProductField(null, true, false);
    }

    private MgCheckBox createShowAllProductsCheckBox() {
        MgCheckBox checkbox = new MgCheckBox(I18n.widgetI18n("TouchScreenProductSelector.ShowAllProductTypesCheckBox", "Show all products (purchasable also)"));
        checkbox.setFocusable(false);
        checkbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setProductTypeFieldVisible(checkbox.isSelected());
            }
        });
        checkbox.setPrivilege(Privilege.CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH);

        return checkbox;
    }


    public boolean isCatalogFlattened() {
        return catalogFlattened;
    }

    public void close() {
        catalogProductField.close();
    }




    {
        // GUI initializer generated by IntelliJ IDEA GUI Designer
        // >>> IMPORTANT!! <<<
        // DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(catalogProductField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        keyboard = new TextInputKeyboard();
        mainPanel.add(keyboard, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogProductFramePanel = new JPanel();
        catalogProductFramePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(catalogProductFramePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        catalogProductEmptyList = new JTextArea();
        catalogProductEmptyList.setPreferredSize(new Dimension(0, 300));
        catalogProductFramePanel.add(catalogProductEmptyList, BorderLayout.CENTER);
        productTypeField = new JProductTypeField();
        mainPanel.add(productTypeField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        productTypeFramePanel = new JPanel();
        productTypeFramePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(productTypeFramePanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        productTypeEmptyList = new JTextArea();
        productTypeEmptyList.setPreferredSize(new Dimension(0, 300));
        productTypeFramePanel.add(productTypeEmptyList, BorderLayout.CENTER);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
