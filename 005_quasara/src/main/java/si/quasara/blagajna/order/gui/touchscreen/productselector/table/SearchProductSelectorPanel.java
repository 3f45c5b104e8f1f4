/*
 * Offers a touch-screen search for catalog entries, with an on-screen keyboard typing into the
 * search field and a check box that switches to searching product types instead. The constructor
 * builds the form, gives each search field a frame panel below it for its popup content, and sets
 * an action command on each field before attaching a ForwardingActionListener built on this panel.
 * Listeners added with addActionListener are notified through fireActionPerformed. Callers read
 * the choice with getSelectedCatalogEntry or getSelectedProductType, passing a Hibernate session.
 * The show-all check box switches between the two fields through setProductTypeFieldVisible.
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
  /**
   * This is created in the field initializer, before the constructor body runs. Its listener only
   * runs on later clicks, after keyboard and both fields exist.
   */
  private MgCheckBox showAllProductTypesCheckBox = createShowAllProductsCheckBox();
  private boolean catalogFlattened;

  public SearchProductSelectorPanel(boolean catalogFlattened) {
    super(new BorderLayout());
    // This must run first, because every component configured below is created there and mainPanel
    // is null until it returns.
    $$$setupUI$$$();
    add(mainPanel);
    this.catalogFlattened = catalogFlattened;
    keyboard.setBorder(null);
    catalogProductField.setCreateOptionEnabled(false);
    catalogProductField.setSelectOnMousePressed(true);
    // The frame panel and its empty text area are handed to the field as the place for its popup
    // content.
    catalogProductField.setAlternativePopupContentTarget(catalogProductFramePanel);
    catalogProductField.setAlternativeTargetContent(catalogProductEmptyList);
    catalogProductField.putClientProperty("NoInputDialogOnClick", true);
    catalogProductField.setActionCommand("CatalogEntrySelected");
    catalogProductField.addActionListener(new ForwardingActionListener(this));
    catalogProductField.setIncludeNonActiveCatalogProducts(false);
    productTypeField.setAlternativePopupContentTarget(productTypeFramePanel);
    productTypeField.setAlternativeTargetContent(productTypeEmptyList);
    productTypeField.putClientProperty("NoInputDialogOnClick", true);
    productTypeField.setActionCommand("ProductTypeSelected");
    productTypeField.addActionListener(new ForwardingActionListener(this));
    // The panel starts in catalog-entry mode, with the catalog field and its frame shown and
    // receiving keyboard input.
    setProductTypeFieldVisible(false);
    // The show button is created only when the workstation enables the catalog or shortcuts.
    // Otherwise showButtonButton stays null.
    if (Workstation.currentWorkstation().isEnableCatalog() || Workstation.currentWorkstation().isEnableShortcuts()) {
      ForwardingActionListener forwardingActionListener = new ForwardingActionListener(this);
      // add show button
      showButtonButton = new MgButton(I18n.widgetI18n("ProductSelectorTablePanel.ShowInCatalogButton", "Show button"), "ShowButton");
      showButtonButton.setMargin(new Insets(2, 2, 2, 2));
      showButtonButton.setFocusable(false);
      showButtonButton.addActionListener(forwardingActionListener);
      // The button is disabled until a table row is selected. The listener below re-checks this on
      // each selection change and treats model row -1 as no selection.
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

  public void setProductTypeFieldVisible(boolean visible) {
    // The keyboard writes into the editor of whichever field is about to be shown, so typed keys
    // go to the visible search.
    keyboard.setTargetComponent((visible ? productTypeField : catalogProductField).getEditor().getEditorComponent());
    catalogProductField.setVisible(!visible);
    catalogProductFramePanel.setVisible(!visible);
    productTypeField.setVisible(visible);
    productTypeFramePanel.setVisible(visible);
    (visible ? productTypeField : catalogProductField).requestFocusInWindow();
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
    // The check box is placed in exactly one slot: the top bottom panel for a flattened catalog,
    // the bottom left panel otherwise. The other getter returns null.
    if (isCatalogFlattened())
      return showAllProductTypesCheckBox;
    return null;
  }

  @Override
  public JComponent getBottomLeftPanelContent() {
    if (isCatalogFlattened())
      return null;
    return showAllProductTypesCheckBox;
  }

  @Override
  public void modeChanged() {
  }

  public ProductType getSelectedProductType(Session session) {
    return productTypeField.getProductType(session);
  }

  public Component getFocusableComponent() {
    // Matches the field last made visible by setProductTypeFieldVisible.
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
    // One event is built per call and shared by all listeners, with this panel as its source.
    ActionEvent actionEvent = new ActionEvent(SearchProductSelectorPanel.this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // This runs after super.addNotify, so the catalog field is displayable when it asks for focus
    // each time the panel joins a component hierarchy.
    catalogProductField.requestFocusInWindow();

  }

  private void createUIComponents() {
    // Called from $$$setupUI$$$ before the layout is built, because the catalog field needs this
    // specific constructor.
    catalogProductField = new JCatalogProductField(null, true, false);
  }

  private MgCheckBox createShowAllProductsCheckBox() {
    MgCheckBox checkBox = new MgCheckBox(I18n.widgetI18n("TouchScreenProductSelector.ShowAllProductTypesCheckBox", "Show all products (purchasable also)"));
    checkBox.setFocusable(false);
    checkBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Checked shows the product type search, and unchecked returns to the catalog entry
        // search.
        setProductTypeFieldVisible(checkBox.isSelected());
      }
    });
    checkBox.setPrivilege(Privilege.CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH);
    return checkBox;
  }

  public boolean isCatalogFlattened() {
    return catalogFlattened;
  }

  public void close() {
    catalogProductField.close();
  }

  // Builds the form layout: search fields, their popup frames and the on-screen keyboard
  private void $$$setupUI$$$() {
    createUIComponents();
    mainPanel = new JPanel();
    // Five rows in one column: catalog field, its frame, product type field, its frame, and the
    // keyboard in row 4.
    mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(catalogProductField, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
    keyboard = new TextInputKeyboard();
    mainPanel.add(keyboard, new GridConstraints(4, 0, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
    catalogProductFramePanel = new JPanel();
    catalogProductFramePanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(catalogProductFramePanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 5, null, null, null, 0, false));
    catalogProductEmptyList = new JTextArea();
    // The empty text area is the frame's only child, so its preferred height of 300 sets the
    // frame's preferred height.
    catalogProductEmptyList.setPreferredSize(new Dimension(0, 300));
    catalogProductFramePanel.add(catalogProductEmptyList, "Center");
    productTypeField = new JProductTypeField();
    mainPanel.add(productTypeField, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
    productTypeFramePanel = new JPanel();
    productTypeFramePanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(productTypeFramePanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 5, null, null, null, 0, false));
    productTypeEmptyList = new JTextArea();
    productTypeEmptyList.setPreferredSize(new Dimension(0, 300));
    productTypeFramePanel.add(productTypeEmptyList, "Center");
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
