/*
 * Provides a lookup text field for choosing a product type. Typing filters a cached, name-sorted
 * list of ProductTypeSummary options, which is either loaded through ProductTypeDAO or supplied
 * with setCustomList. The popup may also offer an edit entry, when something is selected, and a
 * create entry. Choosing either one opens a ProductTypesForm dialog instead of selecting, and an
 * OK from that form selects the added or updated type. While displayed, the field listens to the
 * shared BarcodeScanner and selects by scanned code. The list and session fields are shared with
 * the inner lookup model.
 */
package si.quasara.blagajna.product.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.IncludeEverythingFilter;
import si.quasara.blagajna.product.catalog.gui.OptionFilter;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeSummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class JProductTypeField extends JLookupTableField {

  private static final Logger LOG = Logger.getLogger(JProductTypeField.class);

  /**
   * This is the session the option list was last loaded with, or the one passed to setCustomList.
   * It is also used to resolve the selection for the edit dialog and to reload entities before an
   * update.
   */
  private Session session;
  /**
   * A null list means the options must be loaded again on the next lookup. setCatalogs and refresh
   * clear it for that reason.
   */
  private List<ProductTypeSummary> list;
  private boolean customList = false;
  private ProductTypesForm productTypesForm;
  private MgDialog dialog;
  private boolean showOnlyProductsIncludedInInventoryRevisions;
  private boolean showCreateOption = true;
  private Set<ProductRole> productRoles = new HashSet<ProductRole>();
  private InventoryKeepingMethod showWithInventoryKeepingMethod;
  private Collection<Catalog> catalogs;
  private EditFormDecorator<ProductTypeForm> editFormDecoratorForNextNewProduct;

  /**
   * Scans are ignored unless this field is showing, enabled and inside the selected frame, so
   * fields in hidden or inactive windows do not react to a scan.
   */
  private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
    @Override
    public void barcodeScanned(BarcodeScannedEvent event) {
      if (isShowing() && isEnabled() && MgWidgetUtils.isAncestorFrameSelected(JProductTypeField.this)) {
        selectProductFromBarcode(event.getBarcode());
      }
    }
  };

  /**
   * Both entries are SpecialOption instances that setSelectedItem recognises by identity, so each
   * must remain one fixed object.
   */
  private final ProductTypeSummary editOption = new SpecialOption(I18n.i18n("JProductTypeField.EditOption.Text", "<< Edit >>"));
  private final ProductTypeSummary createOption = new SpecialOption(I18n.i18n("JProductTypeField.CreateOption.Text", "<< Create new >>"));
  private OptionFilter<ProductTypeSummary> optionFilter = new IncludeEverythingFilter<>();

  public JProductTypeField() {
    this(false);
  }

  public JProductTypeField(boolean showOnlyProductsIncludedInInventoryRevisions) {
    setColumns(20);
    // Outside a running Application the constructor stops after setting the width, and no columns,
    // renderer or lookup model are installed.
    if (!Application.isRunning()) return;
    this.showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInInventoryRevisions;
    setTableColumnProviders(getTableColumnProviders());
    setActionCommand("ProductTypeSelected");
    setTextRenderer(new MyTextRenderer());
    setLookupFieldModel(new MyLookupFieldModel());
  }
  
  @Override
  public boolean isSpecialOption(Object selectedItem) {
    return selectedItem instanceof SpecialOption;
  }
  
  @Override
  public void setSelectedItem(Object selectedItem) {
    // The special entries never become the selection. Edit opens the dialog for the current
    // product. Create reads the typed text first, then clears the selection, and passes that text
    // on as the new product's name.
    if (selectedItem == editOption) {
      showEditProductTypeDialog();
    } else if (selectedItem == createOption) {
      String text = getText();
      super.setSelectedItem(null);
      showAddProductTypeDialog(text);
    } else {
      super.setSelectedItem(selectedItem);
    }
  }

  /**
   * Columns are name, metric code, an optional code column when
   * ProductTypeForm.isCodeFieldVisible() holds, bar code and sales value. The constructor calls
   * this once, so the code column follows the setting at construction.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    final List<PropertyPathTableColumnProvider> pathTableColumnProviders = new ArrayList<>(Arrays.asList(
        new PropertyPathTableColumnProvider("Name", I18n.i18n("JProductTypeField.ProductTypeColumn", "Product type"), String.class, "name")
    ));
    pathTableColumnProviders.add(new PropertyPathTableColumnProvider("metric", I18n.i18n("JProductTypeField.ProductTypeMetricColumn", "Metric"), String.class, "metricCode"));
    if (ProductTypeForm.isCodeFieldVisible()) {
      pathTableColumnProviders.add(new PropertyPathTableColumnProvider("Code", I18n.i18n("JProductsForm.CodeColumn", "Code"), String.class, "code"));
    }
    pathTableColumnProviders.add(new PropertyPathTableColumnProvider("BarCode", I18n.i18n("JProductTypeField.ProductTypeBarcodeColumn", "Bar code"), Integer.class, "barcode"));
    pathTableColumnProviders.add(new PropertyPathTableColumnProvider("salesValue", I18n.i18n("JProductTypeField.UnitPriceColumn", "Value"), Money.class, "salesValue"));
    return pathTableColumnProviders;
  }

  public void selectProductFromBarcode(String scannedEanCode) {
    // This runs the same search as typing (code, name or barcode) with the special entries
    // removed. Exactly one hit selects it and moves focus on. Zero or several hits put the scanned
    // text in the field and open the popup so the user can choose; for example, a code that
    // matches two barcodes lists both.
    Collection<ProductTypeSummary> options = findByEanCode(scannedEanCode);
    if (options.size() == 1) {
      setSelectedItem(options.iterator().next());
      transferFocusLater();
    } else {
      setText(scannedEanCode);
      updateListAndShowPopup();
    }
  }

  private Collection<ProductTypeSummary> findByEanCode(String scannedEanCode) {
    return getMyLookupFieldModel().findByEanCode(scannedEanCode);
  }

  private MyLookupFieldModel getMyLookupFieldModel() {
    return (MyLookupFieldModel) getLookupFieldModel();
  }

  private void transferFocusLater() {
    // Focus moves only after pending events are processed, not inside the scan or selection
    // handling.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        transferFocus();
      }
    });
  }

  @Override
  public void addNotify() {
    // Registration follows the display lifecycle: the listener is added when the field joins a
    // displayable hierarchy and removed when it leaves, so a detached field receives no scans.
    super.addNotify();
    BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
  }

  public void setShowWithInventoryKeepingMethod(InventoryKeepingMethod showWithInventoryKeepingMethod) {
    this.showWithInventoryKeepingMethod = showWithInventoryKeepingMethod;
  }

  public void showAddProductTypeDialog(String name) {
    // A new session is registered for the form only while showAddDialog runs and is closed
    // afterwards, even on failure. A decorator set with setEditFormDecoratorForNextNewProduct
    // replaces the name prefill once, then is cleared so the next add uses the typed name again.
    createSelectorForm();
    Session s = HibernateUtils.createSession();
    try {
      HibernateUtils.registerSession(productTypesForm, s);
      productTypesForm.showAddDialog(editFormDecoratorForNextNewProduct == null ? new NameSettingDecorator(name) : editFormDecoratorForNextNewProduct, this);
    } finally {
      s.close();
    }
    editFormDecoratorForNextNewProduct = null;
  }

  public EditFormDecorator<ProductTypeForm> getEditFormDecoratorForNextNewProduct() {
    return editFormDecoratorForNextNewProduct;
  }

  public void setEditFormDecoratorForNextNewProduct(EditFormDecorator<ProductTypeForm> editFormDecoratorForNextNewProduct) {
    this.editFormDecoratorForNextNewProduct = editFormDecoratorForNextNewProduct;
  }

  public void showEditProductTypeDialog() {
    createSelectorForm();
    // The product is resolved in the cached session, the one the options were last loaded with.
    productTypesForm.showEditDialog(this, getProductType(session));
  }

  private void createSelectorForm() {
    // The selector form is created once and reused. After each add or update its overrides fire
    // "OK". The listener then selects the form's selected type, and on any action it disposes the
    // held dialog, if there is one, and forgets it.
    if (productTypesForm == null) {
      productTypesForm = new ProductTypesForm(showOnlyProductsIncludedInInventoryRevisions, productRoles, true, false) {
        @Override
        protected void performAdd(ProductType editData) {
          super.performAdd(editData);
          fireActionPerformed("OK");
        }

        @Override
        protected void performUpdate(ProductType editData) {
          editData = reloadIfNeeded(editData);
          super.performUpdate(editData);
          fireActionPerformed("OK");
        }

        @Override
        protected ProductTypeForm createEditForm() {
          ProductTypeForm productTypeForm = super.createEditForm();
          // Turns off the add-to-catalog question for edit forms opened from this field.
          productTypeForm.setAddToCatalogQuestionEnabled(false);
          return productTypeForm;
        }
      };
      productTypesForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
      productTypesForm.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if ("OK".equals(e.getActionCommand())) {
            setProductType(productTypesForm.getSelectedProductType());
          }
          if (dialog != null) {
            dialog.dispose();
            dialog = null;
          }
        }
      });
    }
  }

  @Nullable
  private ProductType reloadIfNeeded(ProductType editData) {
    // When the cached session is open and the product is persistent, the instance loaded in that
    // session is evicted and then loaded again, so the update gets a freshly read instance.
    // Otherwise the argument comes back unchanged.
    if (session != null && session.isOpen() && HibernateUtils.isPersistent(editData)) {
      session.evict(HibernateUtils.loadInSession(session, editData));
      editData = HibernateUtils.loadInSession(session, editData);
    }
    return editData;
  }

  public void setData(Object data) {
    // The UNDEFINED marker is treated like null and clears the selection.
    setProductType(data == UNDEFINED ? null : (ProductType) data);
  }

  public Object getData() {
    return getProductType();
  }

  public void setProductType(ProductType productType) {
    // The selection holds ProductTypeSummary wrappers, not entities, and a new wrapper is made on
    // each call.
    setSelectedItem(productType == null ? null : new ProductTypeSummary(productType));
  }

  public ProductType getProductType() {
    // This overload needs the session that MgWidgetUtils finds for this component and throws when
    // there is none.
    Session session = MgWidgetUtils.getSession(this);
    if (session == null) throw new IllegalStateException("Couldn't get the session!");
    return getProductType(session);
  }

  public ProductType getProductType(Session session) {
    final ProductTypeSummary sel = (ProductTypeSummary) getSelectedItem();
    // The summary is resolved to an entity only when a session is given, so a null session yields
    // null. Otherwise the entity is passed through loadInSession for that session.
    final ProductType selectedProduct = sel != null && session != null ? sel.getDataObject(session) : null;
    return session == null ? selectedProduct : HibernateUtils.loadInSession(session, selectedProduct);
  }

  protected void setProductName(String name) {
    setText(name);
  }

  public Set<ProductRole> getProductRole() {
    return productRoles;
  }

  public void setProductRole(ProductRole productRole) {
    setProductRoles(Collections.singleton(productRole));
  }

  public void setProductRoles(ProductRole... productRoles) {
    setProductRoles(Arrays.asList(productRoles));
  }

  public void setProductRoles(Collection<ProductRole> productRoles) {
    // The set is cleared and refilled in place, so the same Set instance that createSelectorForm
    // hands to ProductTypesForm stays in use.
    this.productRoles.clear();
    this.productRoles.addAll(productRoles);
  }

  public void showItemsWithInventoryKeepingMethod(InventoryKeepingMethod method) {
    this.showWithInventoryKeepingMethod = method;
  }

  public void setCustomList(List<ProductType> list) {
    setCustomList(list, null);
  }

  public void setCustomList(List<ProductType> list, Session session) {
    // A non-null list is wrapped in summaries and marks the options as custom, which keeps
    // loadOptionsIfNecessary from querying the DAO. A null list returns to DAO loading. The given
    // session, even a null one, becomes the cached session.
    customList = list != null;
    if (list == null) {
      this.list = null;
    } else {
      final List<ProductTypeSummary> summaries = new ArrayList<>();
      for (ProductType productType : list) {
        summaries.add(new ProductTypeSummary(productType));
      }
      this.list = summaries;
    }
    this.session = session;
  }

  public void setCatalogs(Collection<Catalog> catalogs) {
    // This has no effect unless catalog visibility is enabled. An equal set keeps the cached
    // options, while a different one clears them so the next lookup reloads with the new catalogs.
    if (!GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled()) return;
    HashSet<Catalog> newCatalogs = new HashSet<>(catalogs);
    if (!newCatalogs.equals(this.catalogs)) {
      this.catalogs = newCatalogs;
      list = null;
    }
  }

  public void setShowCreateOption(boolean showCreateOption) {
    this.showCreateOption = showCreateOption;
  }

  public void setOptionFilter(OptionFilter<ProductTypeSummary> optionFilter) {
    this.optionFilter = optionFilter;
  }
  
  /**
   * Marks the edit and create entries so that isSpecialOption and removeSpecialOptions can tell
   * them apart from real product types.
   */
  private static class SpecialOption extends ProductTypeSummary {

    private SpecialOption(String text) {
      super(text);
    }
    
  }

  private static class NameSettingDecorator extends EditFormDecoratorAdapter<ProductTypeForm> {

    private String name;

    public NameSettingDecorator(String name) {
      this.name = name;
    }

    @Override
    public void decorateAfterUpdateForm(ProductTypeForm productTypeForm) {
      productTypeForm.setProductName(name);
    }
  }

  private class MyLookupFieldModel implements LookupFieldModel<ProductTypeSummary> {

    @Override
    public Collection<ProductTypeSummary> findOptions(String searchString) {
      // Results come in a fixed order: the edit entry (only when something is selected), then the
      // matching products in name order, then the create entry if enabled. For example, with a
      // selection and an empty search: edit, every accepted product, create.
      loadOptionsIfNecessary();
      List<ProductTypeSummary> list = new ArrayList<ProductTypeSummary>();
      if (shouldAddEditOptionToList()) {
        list.add(JProductTypeField.this.editOption);
      }
      addProductsToList(searchString, list);
      if (showCreateOption) {
        list.add(JProductTypeField.this.createOption);
      }
      return list;
    }

    private boolean shouldAddEditOptionToList() {
      return getSelectedItem() != null;
    }

    private void addProductsToList(String searchString, List<ProductTypeSummary> list) {
      // An empty search keeps every product the option filter accepts. A non-empty search also
      // requires a match on code, name or barcode.
      if (searchString.isEmpty()) {
        for (ProductTypeSummary productType : JProductTypeField.this.list) {
          if (optionFilter.accept(productType)) list.add(productType);
        }
      } else {
        for (ProductTypeSummary item : JProductTypeField.this.list) {
          if (matches(item, searchString) && optionFilter.accept(item)) {
            list.add(item);
          }
        }
      }
    }

    private void loadOptionsIfNecessary() {
      Session session = MgWidgetUtils.getSession(JProductTypeField.this);
      // Falls back to the cached open session, or else a fresh one unless a custom list needs none,
      // when the component has none or it is closed.
      if (session == null || !session.isOpen()) {
        if (JProductTypeField.this.session != null && JProductTypeField.this.session.isOpen()) {
          session = JProductTypeField.this.session;
        } else if (!customList) {
          LOG.info("Creating new session");
          session = HibernateUtils.createSession();
        }
      }

      performSomeChecks(session);

      // Options reload when the list was cleared, or when a DAO-backed list is served with a
      // session other than the cached one. A custom list with a null list fails the checks above,
      // so it is never reloaded here. After a reload, the session used becomes the cached one.
      final boolean mustReloadOptions = list == null || (!customList && session != JProductTypeField.this.session);
      if (mustReloadOptions) {
        list = ProductTypeDAO.getInstance(session).findAll(productRoles, showOnlyProductsIncludedInInventoryRevisions, showWithInventoryKeepingMethod, catalogs);
        Collections.sort(list, new ProductTypeComparator());
        JProductTypeField.this.session = session;
      }
    }

    private void performSomeChecks(Session session) {
      // DAO loading requires a session, and custom mode requires that setCustomList has supplied a
      // list.
      if (!customList && session == null) {
        throw new IllegalStateException("Cannot find the session!");
      } else if (customList && list == null) {
        throw new IllegalStateException("List must be initialized!");
      }
    }

    private boolean matches(ProductTypeSummary product, String searchString) {
      // Only the search text is lowercased. How product values are compared is left to
      // StringUtils.matches.
      searchString = searchString.toLowerCase();
      return StringUtils.matches(searchString, product.getCode())
          || StringUtils.matches(searchString, product.getName())
          || StringUtils.matches(searchString, product.getBarcode());
    }

    public void refresh() {
      // Clears the cache so that the next findOptions loads the options again.
      list = null;
    }

    public Collection<ProductTypeSummary> findByEanCode(String scannedEanCode) {
      Collection<ProductTypeSummary> summaries = findOptions(scannedEanCode);
      return removeSpecialOptions(summaries);
    }

    private Collection<ProductTypeSummary> removeSpecialOptions(Collection<ProductTypeSummary> summaries) {
      List<ProductTypeSummary> list = new ArrayList<>();
      for (ProductTypeSummary summary: summaries) {
        if (summary instanceof SpecialOption) continue;
        list.add(summary);
      }
      return list;
    }

    private class ProductTypeComparator implements Comparator<ProductTypeSummary> {
      public int compare(ProductTypeSummary o1, ProductTypeSummary o2) {
        // Names are compared with String.compareTo, so the order is case-sensitive: uppercase
        // names sort before lowercase ones.
        return o1.getName().compareTo(o2.getName());
      }
    }

  }

  @Override
  public void setBoundPropertyValue(Object value) {
    // The bound property value is read and written as a ProductType, through the same path as
    // setProductType and getProductType.
    setProductType((ProductType) value);
  }

  @Override
  public Object getBoundPropertyValue() {
    return getProductType();
  }
  
  private static class MyTextRenderer implements TextRenderer {
    
    @Override
    public String render(Object item) {
      ProductTypeSummary product = (ProductTypeSummary) item;
      // A null item, such as an empty selection, renders as empty text. Any other item renders as
      // its name only.
      if (product == null) return "";
      return product.getName();
    }
    
  }
}
