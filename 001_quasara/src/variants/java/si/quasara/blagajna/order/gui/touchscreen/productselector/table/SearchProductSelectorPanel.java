/*
 * A search-based product selector for touch screens: a text field with an on-screen keyboard and a
 * result area below it. By default it searches catalog products. The "show all" checkbox switches
 * it to a product-type field instead, and setProductTypeFieldVisible swaps which field and result
 * frame are visible and where the keyboard types. Both fields pass their actions to
 * ForwardingActionListener instances built on this panel, with the commands "CatalogEntrySelected"
 * and "ProductTypeSelected". When the workstation enables the catalog or shortcuts, a "Show
 * button" button is added to the keyboard. It is enabled only while a product row is selected. The
 * layout is a single column of five rows built in $$$setupUI$$$.
 */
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

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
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
    /**
     * This initializer runs before the constructor body. That is safe because its listener reaches
     * the fields only when the checkbox is toggled, after they exist.
     */
    private MgCheckBox showAllProductTypesCheckBox = createShowAllProductsCheckBox();
    private boolean catalogFlattened;

    public SearchProductSelectorPanel(boolean catalogFlattened) {
        super(new BorderLayout());
        // Must run first: every later call here uses the components this creates.
        $$$setupUI$$$();
        add(mainPanel);
        this.catalogFlattened = catalogFlattened;
        keyboard.setBorder(null);
        catalogProductField.setCreateOptionEnabled(false);
        catalogProductField.setSelectOnMousePressed(true);
        // The product field's results are directed into catalogProductFramePanel, which holds
        // catalogProductEmptyList from the layout setup.
        catalogProductField.setAlternativePopupContentTarget(catalogProductFramePanel);
        catalogProductField.setAlternativeTargetContent(catalogProductEmptyList);
        catalogProductField.putClientProperty("NoInputDialogOnClick", true);
        // The two fields use different commands so listeners can tell a product pick from a
        // product-type pick.
        catalogProductField.setActionCommand("CatalogEntrySelected");
        catalogProductField.addActionListener(new ForwardingActionListener(this));
        catalogProductField.setIncludeNonActiveCatalogProducts(false);
        catalogProductField.getTable().getTable().setColumnSelectionEnabled(false);
        productTypeField.setAlternativePopupContentTarget(productTypeFramePanel);
        productTypeField.setAlternativeTargetContent(productTypeEmptyList);
        productTypeField.putClientProperty("NoInputDialogOnClick", true);
        productTypeField.setActionCommand("ProductTypeSelected");
        productTypeField.addActionListener(new ForwardingActionListener(this));
        // The panel starts in product mode: the type field and its frame are hidden, and the
        // keyboard types into the product field.
        setProductTypeFieldVisible(false);
        // Without catalog or shortcuts enabled, showButtonButton stays null and the keyboard gets
        // no extra button.
        if (Workstation.currentWorkstation().isEnableCatalog() || Workstation.currentWorkstation().isEnableShortcuts()) {
            ForwardingActionListener listener = new ForwardingActionListener(this);
            showButtonButton = new MgButton(I18n.widgetI18n("ProductSelectorTablePanel.ShowInCatalogButton", "Show button"), "ShowButton");
            showButtonButton.setMargin(new Insets(2, 2, 2, 2));
            showButtonButton.setFocusable(false);
            showButtonButton.addActionListener(listener);
            // Starts disabled, because no row is selected yet. The selection listener below keeps
            // it in step.
            showButtonButton.setEnabled(false);
            catalogProductField.getTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // getSelectedModelRow returns -1 when no row is selected, which disables the
                    // button.
                    boolean isRowSelected = catalogProductField.getTable().getSelectedModelRow() != -1;
                    showButtonButton.setEnabled(isRowSelected);
                }
            });
            keyboard.setAdditionalComponent(showButtonButton);
        }
    }

    public void setProductTypeFieldVisible(boolean productTypeFieldVisible) {
        // The keyboard types into the editor of whichever field is about to be visible. Each field
        // is shown together with its result frame.
        keyboard.setTargetComponent((productTypeFieldVisible ? productTypeField : catalogProductField).getEditor().getEditorComponent());
        catalogProductField.setVisible(! productTypeFieldVisible);
        catalogProductFramePanel.setVisible(! productTypeFieldVisible);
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
        // Delegates to the product field, passing the caller's session.
        return catalogProductField.getCatalogProduct(session);
    }

    @Override
    public int getSelectedCourse() {
        // This selector has no courses, so it always reports 0.
        return 0;
    }

    @Override
    public JComponent getMainPanelContent() {
        return this;
    }

    @Override
    public JComponent getBottomTopPanelContent() {
        // The checkbox goes in the bottom-top area when the catalog is flattened and in the
        // bottom-left area otherwise. The two getters never place it in both.
        return isCatalogFlattened() ? showAllProductTypesCheckBox : null;
    }

    @Override
    public JComponent getBottomLeftPanelContent() {
        return isCatalogFlattened() ? null : showAllProductTypesCheckBox;
    }

    public void modeChanged() {
    }

    public ProductType getSelectedProductType(Session session) {
        return productTypeField.getProductType(session);
    }

    /**
     * Returns whichever field is visible, following the current mode.
     */
    public Component getFocusableComponent() {
        return productTypeField.isVisible() ? productTypeField : catalogProductField;
    }

    /**
     * Nothing here shows prices, so there is nothing to refresh.
     */
    @Override
    public void refreshPrices() {
    }

    /**
     * All setup happens in the constructor.
     */
    @Override
    public void initialize() {
    }

    /**
     * Adds an ActionListener.
     *
     * @param   l  the ActionListener that is to be notified
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an ActionListener.
     *
     * @param   l  the action listener to be removed
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.
     *
     * @see EventListenerList
     */
    protected void fireActionPerformed(String command) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(ActionListener.class);
        // Every listener receives the same event, with this panel as its source.
        for (int i = 0; i < listeners.length; i++) {
            ((ActionListener) listeners[i]).actionPerformed(e);
        }
    }

    /**
     * Focus is requested after super.addNotify, once the panel is displayable, so typing goes
     * straight to the product field.
     */
    public void addNotify() {
        super.addNotify();
        catalogProductField.requestFocusInWindow();
    }

    private void createUIComponents() {
        // Creates the product field before the layout code adds it to row 0.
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
        // The privilege is attached to the checkbox, which gates the switch to product-type
        // search.
        checkbox.setPrivilege(Privilege.CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH);
        return checkbox;
    }

    public boolean isCatalogFlattened() {
        return catalogFlattened;
    }

    public void close() {
        catalogProductField.close();
    }

    /**
     * Builds a one-column grid of five rows. Row 0 holds the product field, row 1 its result
     * frame, row 2 the type field, row 3 its result frame, and row 4 the fixed-size keyboard.
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(catalogProductField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        keyboard = new TextInputKeyboard();
        mainPanel.add(keyboard, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogProductFramePanel = new JPanel();
        catalogProductFramePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(catalogProductFramePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        catalogProductEmptyList = new JTextArea();
        // Width 0 leaves the width to the grid. The height of 300 gives the result area its
        // starting height.
        catalogProductEmptyList.setPreferredSize(new Dimension(0, 300));
        catalogProductFramePanel.add(catalogProductEmptyList, BorderLayout.CENTER);
        productTypeField = new JProductTypeField();
        mainPanel.add(productTypeField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        productTypeFramePanel = new JPanel();
        productTypeFramePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(productTypeFramePanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        productTypeEmptyList = new JTextArea();
        productTypeEmptyList.setPreferredSize(new Dimension(0, 300));
        productTypeFramePanel.add(productTypeEmptyList, BorderLayout.CENTER);
    }

    /**
     * Returns the grid panel that the constructor adds to this panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
