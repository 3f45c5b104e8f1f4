/*
 * Provides a Swing lookup field for picking a catalog product by typing, scanning a barcode or
 * browsing a modal selector dialog. The constructor opens a Hibernate session and resolves a null
 * catalog to the organization unit's catalog. It also installs a name renderer, settings-driven
 * table columns and an in-memory lookup model. When the field is added to a window, addNotify
 * loads every product summary of the catalog into a list that the model filters on each search,
 * starts a stock loader that repaints the table, replays any barcode scanned before loading, and
 * registers with the shared scanner; removeNotify undoes these and closes the session. An optional
 * trailing create row opens a product form and adds the saved product to the list.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.order.gui.touchscreen.productselector.ProductInfoTooltipHelper;
import si.quasara.blagajna.product.AsyncStockQuantityLoader;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * GUI class for displaying Catalog product summary, mostly by its name.
 *
 */
public class JCatalogProductField extends JLookupTableField
{
  /**
   * Created on the first openCatalogProductSelector call and reused afterwards; only the
   * surrounding dialog is rebuilt on each opening.
   */
  private CatalogProductSelector catalogCategoriesForm;
  /**
   * Assigned on each opening and set back to null when the dialog is closed through OK with a
   * valid product or through any other action.
   */
  private MgDialog catalogProductSelectorDialog;
  /**
   * Wrapped summaries of the current catalog, filled by setCatalogAndLoadProducts; while it is
   * null, selectProductFromBarcode stores the barcode instead of searching.
   */
  private List<MyCatalogProductSummary> catalogProducts;

  private Catalog catalog;
  /**
   * Owned by this field: opened in the constructor, addNotify or lazily on use, and closed in
   * removeNotify or close.
   */
  private Session session; // hibernate Session
  private boolean includeNonActiveCatalogProducts;
  /**
   * Exists only between addNotify and removeNotify; while it is null, every product reports a null
   * available amount.
   */
  private AsyncStockQuantityLoader asyncStockQuantityLoader;

  /**
   * Stays null when the constructor is told not to listen or when the application is not running.
   */
  private BarcodeScannerListener barcodeScannerListener = null;

  /**
   * Read from the workstation when the field is constructed; the stock loader receives the value
   * current at its creation in addNotify.
   */
  private Inventory inventory = Workstation.currentWorkstation().getDefaultInventory();

  /**
   * Sentinel row appended to search results and recognised by reference in setSelectedItem and
   * findOptions; choosing it opens the product form instead of selecting a product.
   */
  private final SpecialOption createOption = new SpecialOption(
          I18n.i18n("JCatalogProductField.CreateOption.Text", "<< Create new >>"))
  {
    @Override
    public Quantity getAmountAvailable()
    {
      // Null keeps the stock column empty for this row.
      return null;
    }
  };

  private boolean createOptionEnabled = true;

  /**
   * Applied to every real product in findOptions; the create row bypasses it.
   */
  private OptionFilter<CatalogProductSummary> optionFilter = new IncludeEverythingFilter<CatalogProductSummary>();


  /**
   * With a null catalog, the organization unit's catalog is used, non-active products are included
   * and the field listens to the scanner.
   */
  public JCatalogProductField()
  {
    this(null);
  }

  public JCatalogProductField(Catalog catalog)
  {
    this(catalog, true);
  }

  public JCatalogProductField(Catalog catalog, boolean includeNonActiveCatalogProducts)
  {
    this(catalog, includeNonActiveCatalogProducts, true);
  }

  public JCatalogProductField(Catalog catalog, boolean includeNonActiveCatalogProducts, boolean listenToBarcodeScanner)
  {
    // Set before the running check, so outside a running application the field still has a width
    // but no session, model or scanner listener.
    setColumns(20);

    if(!Application.isRunning())
      return;

    session = HibernateUtils.createSession();

    // Resolved once here; a later change of the organization unit's catalog does not affect an
    // existing field.
    if(catalog == null)
      catalog = OrganizationUnitSettings.getInstance().getCatalog();

    setActionCommand("CatalogProductSelected");
    this.catalog = catalog;
    this.includeNonActiveCatalogProducts = includeNonActiveCatalogProducts;
    setName("JCatalogProductFieldTable");

    // The text shows only the product name, and an empty string when nothing is selected.
    setTextRenderer(new TextRenderer()
    {
      public String render(Object data)
      {
        CatalogProductSummary summary = (CatalogProductSummary)data;
        if(summary == null)
          return "";
        return summary.getName();
      }
    });

    setTableColumnProviders(getTableColumnProviders());
    setLookupFieldModel(new MyLookupFieldModel());

    if(listenToBarcodeScanner)
    {
      barcodeScannerListener = new BarcodeScannerAdapter()
      {
        public void barcodeScanned(final BarcodeScannedEvent event)
        {
          // The shared scanner notifies every registered field, so a scan is acted on only by a
          // visible field whose frame is selected.
          if(isVisible() && MgWidgetUtils.isAncestorFrameSelected(JCatalogProductField.this))
            selectProductFromBarcode(event.getBarcode());
        }
      };
    }
  }

  @Override
  public boolean isSpecialOption(Object selectedItem)
  {
    return selectedItem instanceof SpecialOption;
  }

  @Override
  public void setSelectedItem(Object selectedItem)
  {
    // The create row is never kept as the selection: the typed text is read first, the selection
    // is cleared, and then the form is shown.
    if(selectedItem == createOption)
    {
      String text = getText();

      // clear selection before showing the product form.
      super.setSelectedItem(null);

      showAddProductDialog(text);
    }
    else
      super.setSelectedItem(selectedItem);
  }

  private void showAddProductDialog(String name)
  {
    // Opens the product form for this catalog; on save, the new product is wrapped, added to the
    // model's full list and selected, while cancelling changes nothing.
    CatalogProductForm.showStandaloneEditForm(
            this,
            catalog,
            null,
            new StandaloneEditFormListener<CatalogProduct>()
            {
              public void formDataModified(CatalogProduct catalogProduct)
              {
                MyCatalogProductSummary summary = new MyCatalogProductSummary(
                        new CatalogProductSummary(catalogProduct));

                ((MyLookupFieldModel)getLookupFieldModel()).addProduct(summary);
                // This call takes the normal branch of setSelectedItem, because the new summary is
                // not the create row.
                setSelectedItem(summary);
              }

              public void formCancelled()
              {
              }
            });
  }

  /**
   * Builds the result table's columns from settings: name always, code and barcode when their
   * options are visible, and net and gross prices according to the price input option. For
   * example, GROSS gives a null entry for net and a gross column, and GROSS_AND_NET gives both
   * columns. A stock column is added when the workstation shows inventory on search or the POS
   * module is disabled.
   */
  private List<? extends TableColumnProvider> getTableColumnProviders()
  {
    PriceInputOption priceInputOption = GlobalSettings.getInstance().getPriceInputOption();

    List<PropertyPathTableColumnProvider> pathTableColumnProviders = new ArrayList<PropertyPathTableColumnProvider>(
            Arrays.asList(
                    new MyColumnProvider("name", I18n.i18n("JCatalogProductField.NameColumn", "Name"), String.class, "name")
            ));

    if(CatalogProductForm.isCodeFieldVisible())
    {
      pathTableColumnProviders.add(new MyColumnProvider("code",
              I18n.i18n("JProductsForm.CodeColumn", "Code"), String.class, "code"));
    }

    if(GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible())
    {
      pathTableColumnProviders.add(new MyColumnProvider("barcode",
              I18n.i18n("JCatalogProductField.BarcodeColumn", "Bar code"), String.class, "barcode"));
    }

    // When the price is not shown, a null is added rather than skipped, so the returned list can
    // hold null entries.
    pathTableColumnProviders.add(
            priceInputOption != PriceInputOption.NET && priceInputOption != PriceInputOption.GROSS_AND_NET ?
            null :
            new PropertyPathTableColumnProvider("price",
                    I18n.i18n("JCatalogProductField.NetPriceColumn", "Net price"),
                    Money.class,
                    "roundedActiveNetPrice")
            );

    pathTableColumnProviders.add(
            priceInputOption != PriceInputOption.GROSS && priceInputOption != PriceInputOption.GROSS_AND_NET ?
            null :
            new PropertyPathTableColumnProvider("price",
                    I18n.i18n("JCatalogProductField.GrossPriceColumn", "Gross price"),
                    Money.class,
                    "activeGrossPrice")
            );

    if(Workstation.currentWorkstation().isShowInventoryOnSearch() ||
       !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS))
      pathTableColumnProviders.add(new PropertyPathTableColumnProvider(
              "amountAvailable",
              I18n.i18n("JCatalogProductField.AmountAvailableColumn", "On stock"),
              Quantity.class,
              "amountAvailable"));

    return pathTableColumnProviders;
  }

  /**
   * Before the field is in a window, the catalog is only stored and its products load in
   * addNotify; afterwards the list is reloaded at once.
   */
  public void setCatalog(Catalog catalog)
  {
    if(getTopLevelAncestor() == null)
      this.catalog = catalog;
    else
    {
      setCatalogAndLoadProducts(catalog);
    }
  }

  /**
   * Returns the catalog reattached to this field's session, opening a new session if the previous
   * one was closed.
   */
  public Catalog getCatalog()
  {
    if(catalog != null)
    {
      if(session == null)
        session = HibernateUtils.createSession();
      return HibernateUtils.loadInSession(session, catalog);
    }
    else
      return null;
  }

  @Override
  public void addNotify()
  {
    // The superclass is notified first, and the rest is skipped outside a running application,
    // where the constructor built no model.
    super.addNotify();

    if(!Application.isRunning())
      return;

    if(session == null)
      session = HibernateUtils.createSession();

    if(asyncStockQuantityLoader == null)
    {
      // The loader fills quantities asynchronously and repaints the table as they arrive, so the
      // stock column can start empty and fill in later.
      asyncStockQuantityLoader = new AsyncStockQuantityLoader(inventory)
      {
        @Override
        protected void quantityLoaded()
        {
          repaintTable();
        }
      };
    }

    // Reloads on every addition to a window, so removing and re-adding the field picks up catalog
    // changes.
    setCatalogAndLoadProducts(catalog);

    // A barcode scanned before the products were loaded was stored as a client property; it is
    // replayed now and then cleared so it runs only once.
    if(getClientProperty("barcode") != null)
    {
      selectProductFromBarcode((String)getClientProperty("barcode"));
      putClientProperty("barcode", null);
    }

    if(barcodeScannerListener != null)
      BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
  }

  /**
   * Used by both addNotify and setCatalog; the catalog is reattached to this session before the
   * DAO queries through the same session.
   */
  private void setCatalogAndLoadProducts(Catalog catalog)
  {
    // The reloaded list replaces the rows that the last search narrowed.
    ((MyLookupFieldModel)getLookupFieldModel()).previousSearchString = null;
    if(session == null)
      session = HibernateUtils.createSession();
    this.catalog = HibernateUtils.loadInSession(session, catalog);

    List<CatalogProductSummary> list = CatalogProductDAO.getInstance(session).
            getCatalogProductSummaries(this.catalog, includeNonActiveCatalogProducts);
    // Each summary is wrapped so its available amount comes live from the stock loader.
    this.catalogProducts = new ArrayList<MyCatalogProductSummary>(list.size());
    for(CatalogProductSummary summary : list)
      catalogProducts.add(new MyCatalogProductSummary(summary));
  }

  @Override
  public void removeNotify()
  {
    // Undoes addNotify: the scanner listener is removed, the stock loader is closed and dropped so
    // the next addNotify makes a new one, and the session is closed and dropped.
    super.removeNotify();

    if(!Application.isRunning())
      return;

    if(barcodeScannerListener != null)
      BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);

    if(asyncStockQuantityLoader != null)
    {
      asyncStockQuantityLoader.close();
      asyncStockQuantityLoader = null;
    }

    if(session != null)
    {
      session.close();
      session = null;
    }
  }

  /**
   * Tries to find a {@link CatalogProduct} with a given {@code barcode}, and
   * if so, selects it.
   *
   */
  public void selectProductFromBarcode(String barcode)
  {
    // Before loading, the barcode is kept as a client property and addNotify replays it.
    if(catalogProducts == null)
    {
      putClientProperty("barcode", barcode);
    }
    else
    {
      // The barcode goes through the same search as typed text, so a match in code, name, barcode,
      // product type or category counts.
      Collection options = findByEanCode(barcode);
      // Exactly one match is selected directly; zero or several matches put the barcode in the
      // text and open the popup for the user to choose.
      if(options.size() == 1)
        setSelectedItem(options.iterator().next());
      else
      {
        setText(barcode);
        updateListAndShowPopup();
      }
    }
  }

  private Collection<CatalogProductSummary> findByEanCode(final String barcode)
  {
    // The create row is removed so it never counts as a match.
    return removeSpecialOptions(
            getMyLookupFieldModel().findOptions(barcode)
    );
  }

  private LookupFieldModel<CatalogProductSummary> getMyLookupFieldModel()
  {
    return (LookupFieldModel<CatalogProductSummary>)getLookupFieldModel();
  }

  /**
   * Opens a modal selector. OK with an inactive product, when such products are excluded, shows an
   * error and keeps the dialog open. OK with any other product selects it and disposes the dialog,
   * and any other action only disposes it.
   */
  public void openCatalogProductSelector(JComponent owner)
  {
    if(catalogCategoriesForm == null)
    {
      catalogCategoriesForm = new CatalogProductSelector();
      catalogCategoriesForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
      catalogCategoriesForm.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if("OK".equals(e.getActionCommand()))
          {
            CatalogProduct product = catalogCategoriesForm.getSelectedCatalogProduct();
            if(!includeNonActiveCatalogProducts && !product.isActive(true))
            {
              UserExceptionDialog.showError(
                      catalogProductSelectorDialog.getOwner(),
                      I18n.i18n("JCatalogProductField.ProductIsNotActive", "Product can't be selected because it is removed from selling."));
            }
            else
            {
              setCatalogProduct(product);
              catalogProductSelectorDialog.dispose();
              catalogProductSelectorDialog = null;
            }
          }
          else
          {
            catalogProductSelectorDialog.dispose();
            catalogProductSelectorDialog = null;
          }
        }
      });
    }

    catalogProductSelectorDialog = new MgDialog(
            owner,
            I18n.i18n("CatalogProductSelector.Title", "Select catalog product"),
            true,
            catalogCategoriesForm);

    catalogProductSelectorDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
    // The form is registered with this field's session so it loads its data through the same
    // session.
    HibernateUtils.registerSession(catalogCategoriesForm, session);
    catalogCategoriesForm.setCatalog(catalog);
    catalogProductSelectorDialog.pack();
    // The dialog is modal, so this call returns only after the dialog is closed.
    catalogProductSelectorDialog.setVisible(true);
  }

  public void setCatalogProduct(CatalogProduct catalogProduct)
  {
    // Wraps the product in a new plain summary rather than reusing the entry from the loaded list.
    setSelectedItem(catalogProduct == null ? null : new CatalogProductSummary(catalogProduct));
  }

  @Override
  public void setData(Object data)
  {
    // UNDEFINED is treated as no product.
    setCatalogProduct(data == UNDEFINED ? null : (CatalogProduct)data);
  }

  @Override
  public Object getData()
  {
    return getCatalogProduct();
  }

  public CatalogProduct getCatalogProduct()
  {
    // Uses the session found through the widget hierarchy rather than this field's own session,
    // and fails when none is found.
    Session session = MgWidgetUtils.getSession(this);
    if(session == null)
      throw new IllegalStateException("Couldn't get the session!");

    return getCatalogProduct(session);
  }

  public CatalogProduct getCatalogProduct(Session session)
  {
    CatalogProductSummary summary = (CatalogProductSummary)getSelectedItem();
    // Resolves the selected summary to its entity in the given session; a null session returns the
    // entity unchanged.
    CatalogProduct selectedProduct = summary == null ? null : summary.getDataObject(session);

    return session == null ? selectedProduct :
            HibernateUtils.loadInSession(session, selectedProduct);
  }

  protected void setProductName(String name)
  {
    setText(name);
  }

  public void setIncludeNonActiveCatalogProducts(boolean includeNonActiveCatalogProducts)
  {
    this.includeNonActiveCatalogProducts = includeNonActiveCatalogProducts;
  }

  public void setBoundPropertyValue(Object value)
  {
    setCatalogProduct((CatalogProduct)value);
  }

  public Object getBoundPropertyValue()
  {
    return getCatalogProduct();
  }

  public boolean isModified(Object value)
  {
    // Compares the product loaded from the hierarchy's session with the given value.
    return ObjectUtils.isDifferent(getCatalogProduct(), value);
  }

  public void setOptionFilter(OptionFilter<CatalogProductSummary> optionFilter)
  {
    this.optionFilter = optionFilter;
  }

  public void setInventory(Inventory inventory)
  {
    this.inventory = inventory;
    // Drops cached quantities for every loaded product, so stock figures from the previous
    // inventory are no longer returned.
    clearAvailableQuantities(catalogProducts);
  }

  private void clearAvailableQuantities(List<MyCatalogProductSummary> list)
  {
    if(list == null)
      return;

    for(MyCatalogProductSummary summary : list)
    {
      summary.clearAvailableQuantity();
    }
  }

  /**
   * Only an open session is closed. The reference is dropped, so the next use opens a new one.
   */
  public void close()
  {
    // The reference is cleared even when the session was already closed.
    if(session != null && session.isOpen())
      session.close();
    session = null;
  }

  public boolean isCreateOptionEnabled()
  {
    return createOptionEnabled;
  }

  public void setCreateOptionEnabled(boolean createOptionEnabled)
  {
    this.createOptionEnabled = createOptionEnabled;
  }

  /**
   * Filters the in-memory product list for the lookup popup and keeps the last search so that a
   * longer search can narrow the previous results.
   */
  private class MyLookupFieldModel implements LookupFieldModel
  {
    private List<MyCatalogProductSummary> previousFilteredProducts = new ArrayList<MyCatalogProductSummary>();
    private String previousSearchString;

    public Collection findOptions(String searchString)
    {
      // An empty search returns every product the filter accepts plus the create row, and leaves
      // the cached previous search untouched.
      if(searchString.length() == 0)
      {
        List<CatalogProductSummary> list = new ArrayList<CatalogProductSummary>(catalogProducts.size() + 1);

        for(MyCatalogProductSummary catalogProduct : catalogProducts)
        {
          if(optionFilter.accept(catalogProduct))
            list.add(catalogProduct);
        }

        if(createOptionEnabled)
          list.add(createOption);

        return list;
      }
      else
      {
        // if new search string contains the old search string,
        // then we only need to filter the old search results.
        boolean previousSearchStringIsSubstringOfNewSearchString = previousSearchString != null &&
                                                                   previousSearchString.length() > 1 &&
                                                                   searchString.contains(previousSearchString);

        List<MyCatalogProductSummary> sourceList =
                previousSearchStringIsSubstringOfNewSearchString ?
                previousFilteredProducts : catalogProducts;

        List<MyCatalogProductSummary> list = new ArrayList<MyCatalogProductSummary>();
        for(MyCatalogProductSummary product : sourceList)
        {
          // The create row from a previous result passes through unchecked, and the check below
          // keeps it from being added twice.
          if(product != createOption &&
             (!matches(product, searchString) || !optionFilter.accept(product)))
            continue;

          list.add(product);
        }

        // The create row is added only when it is not already last, so it always ends the list
        // exactly once.
        if(createOptionEnabled &&
           (list.size() == 0 || list.get(list.size()-1) != createOption))
          list.add(createOption);

        // Cached for the next call; a cleared previousSearchString forces the next search to scan
        // the full list.
        previousFilteredProducts = list;
        previousSearchString = searchString;

        return list;
      }
    }

    private boolean matches(CatalogProductSummary product, String searchString)
    {
      // Only the search string is lowercased; the product values are passed to StringUtils.matches
      // as they are.
      searchString = searchString.toLowerCase();
      return StringUtils.matches(searchString, product.getCode()) ||
             StringUtils.matches(searchString, product.getName()) ||
             StringUtils.matches(searchString, product.getBarcode()) ||
             StringUtils.matches(searchString, product.getProductTypeName()) ||
             StringUtils.matches(searchString, product.getCategoryName());
    }

    @Override
    public void refresh()
    {
    }

    public void addProduct(MyCatalogProductSummary catalogProductSummary)
    {
      // The new product is added to the shared full list, so later searches scan it as well.
      catalogProducts.add(catalogProductSummary);
      // The new product is missing from the last search's rows, so the next search scans them all.
      previousSearchString = null;
    }
  }

  /**
   * A copy of a summary whose available amount is read from this field's stock loader; the gross
   * prices are copied over, and null is passed in the constructor slot after the product type
   * name.
   */
  private class MyCatalogProductSummary extends CatalogProductSummary
  {
    private MyCatalogProductSummary()
    {
      super(0L, "", "", "");
    }

    public MyCatalogProductSummary(CatalogProductSummary summary)
    {
      super(summary.getId(), summary.getName(), summary.getCode(), summary.getBarcode(), summary.getTaxType(),
              summary.getProductTypeName(), null, summary.getCategoryName());
      setGrossPrices(summary.getGrossPrices());
    }

    public Quantity getAmountAvailable()
    {
      if(asyncStockQuantityLoader == null)
        return null;

      // The stock loader is looked up by product id, so a quantity appears only once it has been
      // loaded.
      return asyncStockQuantityLoader.getCatalogProductQuantity(getId());
    }

    public void clearAvailableQuantity()
    {
      if(asyncStockQuantityLoader != null)
        asyncStockQuantityLoader.clearCatalogProductQuantity(getId());
    }
  }

  /**
   * Rows with id 0 that show only the given text; the create row is the one instance.
   */
  private class SpecialOption extends MyCatalogProductSummary
  {
    public SpecialOption(String text)
    {
      super(new CatalogProductSummary(0L, text, "", ""));
    }
  }

  private class MyColumnProvider extends PropertyPathTableColumnProvider
  {
    private MyColumnProvider(String name, String title, Class dataClass,
                             String propertyPath)
    {
      this(name, title, dataClass, propertyPath, true);
    }

    private MyColumnProvider(String name, String title, Class dataClass,
                             String propertyPath, boolean visibleByDefault)
    {
      // Each column's renderer records the table and row at render time so that the tooltip can
      // find that row's summary.
      super(name, title, dataClass, propertyPath, new HighlightingCellRenderer()
      {
        private int row;
        private JTable table;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
          this.table = table;
          this.row = row;
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        @Override
        public String getToolTipText()
        {
          // Uses the row recorded during the last render call of this shared renderer instance.
          JSuperTable superTable = (JSuperTable)SwingUtilities.getAncestorOfClass(JSuperTable.class, table);
          CatalogProductSummary summary = (CatalogProductSummary)superTable.getObjectAt(row);
          // Rows with an id of zero or less, such as the create row, get an empty tooltip.
          if(summary.getId() <= 0)
            return "";

          return ProductInfoTooltipHelper.getTooltip(summary.getId());
        }
      }, visibleByDefault);
    }
  }
}
