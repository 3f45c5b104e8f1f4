/*
 * Shows the products of one catalog category in a table with an edit form, and saves adds, edits,
 * deletes, row order, merges and bulk field changes through Hibernate sessions. A caller first
 * gives a catalog, which rebuilds the columns and empties the table, and then a category, which
 * reloads the shared list session and fills the table from the filter search. The catalog and
 * category fields then drive the edit-form decorator, adds, deletes, label printing and scanning.
 * Selecting a row from another category updates the held category and fires
 * "SelectCategoryFromProduct". Bulk actions each open their own session, commit, then copy the
 * same change onto the objects the table already shows.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.util.labels.LabelPrinter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.inventory.gui.PrintLabelsOptionsForm;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.Printer;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.PriceListColumnProvider;
import si.quasara.blagajna.product.gui.ProductFormUtils;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.product.selector.gui.CatalogProductsFilterForm;
import si.quasara.blagajna.sale.gui.ColorTableColumnProvider;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.Entity;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;

/**
 * Table-plus-edit-form for catalog products; the catalog and catalogCategory fields at the end of
 * the class must be set before adds, deletes, scans or label printing can work.
 */
public class CatalogProductsForm extends JTableAndEditForm<CatalogProductForm, CatalogProduct> {

   public static DataFlavor myDataFlavor = new DataFlavor();

   public CatalogProductsForm() {
      // The filter form built here is the one setCatalogCategory later casts back to
      // CatalogProductsFilterForm and searches with, so the table contents come from that filter.
      super(I18n.i18n("CatalogProductsTable.Title", "Catalog products"), new JSuperTable(), new CatalogProductsFilterForm(true), true, false, true, true);
      setCreateNewSession(true);
      // The Join button acts on the selected row; joinCatalogProductAction returns at once when no
      // row is selected.
      final MgButton joinButton = new MgButton(I18n.widgetI18n("CatalogProductsForm.JoinButton", "Join", "Join with another catalog product"));
      getSuperTable().addRowActionButton(joinButton);
      joinButton.addActionListener(new ActionListener() {
         public void actionPerformed (ActionEvent e) {
            joinCatalogProductAction();
         }
      });

      // The bulk-edit menu and its five sub-actions are only offered to hardcoded users; each
      // sub-action reads the table's current selection when it runs.
      if (User.currentUser().isHardcoded()) {
         final EditMultipleCatalogProductsAction editMultipleCatalogProductsAction = new EditMultipleCatalogProductsAction();
         editMultipleCatalogProductsAction.addAction(new ChangePreparationPointsAction());
         editMultipleCatalogProductsAction.addAction(new ChangeIsVisibleInPosStatisticsAction());
         editMultipleCatalogProductsAction.addAction(new ChangeCourseAction());
         editMultipleCatalogProductsAction.addAction(new ChangeOutputTaxAction());
         editMultipleCatalogProductsAction.addAction(new ChangeMaximumDiscountAction());
         getSuperTable().addRowAction(editMultipleCatalogProductsAction);
      }

      final GlobalSettings globalSettings = GlobalSettings.getInstance();
      // The print action is only added when at least one label setting is on, but the choice of
      // path is made again at click time from the same settings.
      if (globalSettings.isPrintBarcodeLabels() || globalSettings.isPrintA4Labels()) {
         getSuperTable().addRowAction(
            new SuperTableAction(ActionGroup.VIEW, I18n.actionI18n("CatalogProductsForm.PrintLabelsButton", "Print labels", "", "Print labels for selected product"), true, false, false) {
               @Override
               public void performAction (ActionEvent e) {
                  // Barcode labels are used only when A4 labels are off; with A4 labels on, the
                  // template path wins even if barcode labels are also on, e.g. both true gives
                  // printLabelsFromTemplate.
                  if (globalSettings.isPrintBarcodeLabels() && !globalSettings.isPrintA4Labels()) {
                     printLabels();
                  } else if (globalSettings.isPrintA4Labels()) {
                     printLabelsFromTemplate();
                  }
               }
            }
         );
      }

      getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged (ListSelectionEvent e) {
            // setCatalogCategory clears this flag while it reloads the table, so the selection
            // changes caused by that reload do not fire a category change back to the caller.
            if (showCategory) {
               // Intermediate events fired while the selection is still being dragged are ignored;
               // only the final selection is handled.
               if (!e.getValueIsAdjusting()) {
                  CatalogProduct product = getSelectedCatalogProduct();
                  if (product != null) {
                     // The category is replaced when none is held yet, when the selected product
                     // sits in a different category, or when the held category belongs to a
                     // session other than the current list session, so later adds use an instance
                     // from that session.
                     if (catalogCategory == null || !product.getParentCategory().equals(catalogCategory) || catalogCategory.getSession() != getListSession()) {
                        catalogCategory = product.getParentCategory();
                        fireActionPerformed("SelectCategoryFromProduct");
                     }
                  }
               }
            }
         }
      });

      // With custom sorting, rows are reordered by dragging, column sorting is switched off so the
      // view order equals the model order, and the row header shows model indexes; the save action
      // below writes that order.
      if (globalSettings.isCustomCatalogProductsSortingEnabled()) {
         getSuperTable().setRowMovingEnabled(true);
         getSuperTable().setSortable(false);
         ((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
         final SuperTableAction saveOrderAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.SaveOrderButton", "Save Order", "", "Saves the current order of service areas for use in POS register"), true, false, false) {
            @Override
            public void performAction (ActionEvent e) {
               updateSortOrder();
            }
         };
         getSuperTable().addTableAction(saveOrderAction);
      }

      // Users who are not hardcoded do not get the navigation panel.
      if (!User.currentUser().isHardcoded()) {
         setNavigationPanelVisible(false);
      }
   }

   @Override
   public void addNotify () {
      // The scanner listener is only registered while the form is part of a displayed component
      // hierarchy.
      super.addNotify();
      BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
   }

   @Override
   public void removeNotify () {
      // Unregistering on removal means a form that is no longer shown stops reacting to scans; the
      // same listener instance is used for add and remove so they match.
      BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
      super.removeNotify();
   }

   /**
    * Lets the user pick a label template, count and start position; with no template chosen it
    * falls back to the plain barcode label dialog.
    */
   private void printLabelsFromTemplate () {
      final CatalogProduct product = (CatalogProduct) getSuperTable().getSelectedObject();
      final CatalogProductLabelPrintForm printForm = new CatalogProductLabelPrintForm();
      // The dialog is modal, so setVisible at the end of this method blocks until the listener
      // below disposes it.
      final MgDialog dialog = new MgDialog(this, I18n.i18n("CatalogProductsForm.LabelPrintingSelectionForm.Title", "Label printing selection"), true, printForm);
      printForm.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed (ActionEvent e) {
            if ("OK".equals(e.getActionCommand())) {
               LabelTemplate template = printForm.getLabelTemplate();
               Integer amount = printForm.getAmountValue();
               Integer start = printForm.getStartValue();
               if (template == null) {
                  printLabels();
               } else {
                  List<CatalogProduct> catalogProducts = new ArrayList<>();
                  final Session session = HibernateUtils.createSession();
                  try {
                     // The product is reloaded into a new session so the label printer can read
                     // its data while that session is open; the session is closed after printing.
                     CatalogProduct catalogProduct = HibernateUtils.loadInSession(session, product);
                     // Inserts one null entry for each label position before the start value, then
                     // the product once per requested copy; e.g. start 3 and amount 2 give [null,
                     // null, product, product].
                     for (int i = 0; i < start - 1; i++) {
                        catalogProducts.add(null);
                     }
                     for (int i = 0; i < amount; i++) {
                        catalogProducts.add(catalogProduct);
                     }
                     LabelPrinter.printLabelsFromTemplate(catalogProducts, template, session);
                  } finally {
                     session.close();
                  }
               }
            }
            // The dialog is closed for every command, not only for OK.
            dialog.setVisible(false);
            dialog.dispose();
         }
      });
      dialog.pack();
      dialog.setVisible(true);
   }

   /**
    * Re-reads the held category from the database into the list session; the category must already
    * belong to that session, as setCatalogCategory ensures.
    */
   public void refreshCategory () {
      getListSession().refresh(catalogCategory);
   }

   /**
    * Switches the table to another category: the selection listener is muted, the list session is
    * cleared and the category reloaded into it, the filter gets the category, and the filter's
    * search in that session fills the table.
    */
   public void setCatalogCategory (final CatalogCategory catalogCategory) {
      showCategory = false;
      final Session session = getListSession();
      // Clearing drops every object loaded for the previous category, so the session only holds
      // what belongs to the new one and earlier rows become detached.
      session.clear();
      this.catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);
      ((CatalogProductsFilterForm) getFilter()).setCatalogCategory(catalogCategory);
      // The filter receives the argument passed in, while the field holds the instance reloaded
      // into the list session.
      updateTable(getFilter().getSearchResult(session, null).getResults());
      showCategory = true;
   }

   @Override
   protected CatalogProductForm createEditForm () {
      return new CatalogProductForm();
   }

   /**
    * Builds the column list for the given catalog; columns switched off by settings are placed as
    * null entries in the list rather than left out.
    */
   private List<? extends TableColumnProvider> getTableColumnProviders (Catalog catalog) {
      // When product types are shown separately, the table shows the product type name and hides
      // the sales value, input tax and bookkeeping columns; when hidden, the product type data
      // appears merged into the row.
      boolean isProductTypesVisible = isProductTypesVisible(catalog);
      final PropertyPathTableColumnProvider productTypeColumnProvider = isProductTypesVisible ? new PropertyPathTableColumnProvider("productName", I18n.i18n("CatalogProductsForm.ProductColumn", "Product Type"), String.class, "productType.name", false) : null;
      final PropertyPathTableColumnProvider productTypeSalesValueColumnProvider = !isProductTypesVisible ? new PropertyPathTableColumnProvider("productTypeSalesValue", I18n.i18n("CatalogProductsForm.ProductTypeSalesValue", "Sales vale"), Money.class, "productType.salesValue", false) : null;
      final boolean useProductTypesGroups = GlobalSettings.getInstance().isUseProductTypesGroups();
      final PropertyPathTableColumnProvider productTypeGroupColumnProvider = useProductTypesGroups ? new PropertyPathTableColumnProvider("productTypeGroup", I18n.i18n("Catalog.ProductsForm.ProductTypegroupColumn", "Group"), String.class, "productType.productTypeGroup.name", false) : null;
      final boolean isUseBarcode = OrganizationUnitSettings.getInstance().isUseBarcode();
      final boolean isBarcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
      // The barcode column is left out only when both the barcode option on product types and the
      // unit's barcode setting are off.
      final PropertyPathTableColumnProvider barCodeColumnProvider = !isBarcodeOnProductTypeOptionVisible && !isUseBarcode ? null : new PropertyPathTableColumnProvider("barCode", I18n.i18n("CatalogProductsForm.BarcodeColumn", "Barcode"), String.class, "productType.barcode", false);
      // Fixed column order: color, code, barcode, category, button text, name and so on; the extra
      // columns below are appended after these.
      List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
         new ColorTableColumnProvider(),
         codeColumnProvider(catalog),
         barCodeColumnProvider,
         new PropertyPathTableColumnProvider("category", I18n.i18n("CatalogProductsForm.CategoryColumn", "Category"), String.class, "parentCategory.path"),
         new PropertyPathTableColumnProvider("buttonText", I18n.i18n("CatalogProductsForm.ButtonTextColumn", "Button text"), String.class, "buttonText", SortOrder.ASCENDING),
         new PropertyPathTableColumnProvider("name", I18n.i18n("CatalogProductsForm.NameColumn", "Name"), String.class, "name"),
         new PropertyPathTableColumnProvider("type", I18n.i18n("CatalogProductsForm.TypeColumn", "Type"), Localized.class, "productType.type"),
         descriptionOnProductTypesColumnProvider(),
         productTypeColumnProvider,
         new PropertyPathTableColumnProvider("metric", I18n.i18n("Catalog.ProductsForm.MetricColumn", "Metric"), String.class, "productType.metric.code", false),
         inputTaxColumnProvider(catalog),
         new PropertyPathTableColumnProvider("outputTax", I18n.i18n("CatalogProductsForm.OutputTaxColumn", "Output tax"), TaxType.class, "taxType"),
         new PropertyPathTableColumnProvider("maxDiscount", I18n.i18n("Catalog.ProductsForm.DiscountColumn", "Max discount"), BigDecimal.class, "maxDiscount.percentage", new MgTableCellRenderer(0)),
         orderPreparationPointColumnProvider(),
         productTypeGroupColumnProvider,
         new InventoryUnitValueColumnProvider("inventoryUnitValue", I18n.i18n("Catalog.ProductsForm.InventoryUnitValueColumn", "Inventory Unit Value"), Money.class),
         new PropertyPathTableColumnProvider("active", I18n.i18n("CatalogProductsForm.ActiveColumn", "Active"), Boolean.class, "active", false),
         productTypeSalesValueColumnProvider,
         getDrinkomaticIndicesColumnProvider("indices", I18n.i18n("CatalogProductsForm.DrinkomaticIndices", "Drinkomatic indices"))
      ));
      // Adds one price column for each price list of the catalog.
      list.addAll(PriceListColumnProvider.createColumnProvidersForAllPriceLists(catalog));
      if (GlobalSettings.getInstance().isUsePoints()) {
         list.add(new PropertyPathTableColumnProvider("points", I18n.i18n("CatalogProductsForm.PointsColumn", "Points"), BigDecimal.class, "productType.salesAgentAwardPoints", true));
      }
      // Bookkeeping account codes only appear when product types are merged into the rows and
      // bookkeeping is enabled.
      if (!isProductTypesVisible && GlobalSettings.getInstance().isBookKeepingEnabled()) {
         list.add(new PropertyPathTableColumnProvider("bookKeepingAccounts", I18n.i18n("CatalogProductsForm.BookKeepingAccountsColumn", "Bookkeeping accounts"), String.class, "productType.bookKeepingAccountCodes", true));
      }
      if (GlobalSettings.getInstance().isCoursesEnabled()) {
         list.add(new PropertyPathTableColumnProvider("course", I18n.i18n("CatalogProductsForm.course", "Course"), Integer.class, "course"));
      }
      // Last-modified columns always end the list.
      LastModifiedColumns.addTo(list);
      return list;
   }

   /**
    * Gives the description column only when the description option on product types is visible,
    * otherwise null.
    */
   private PropertyPathTableColumnProvider descriptionOnProductTypesColumnProvider () {
      return GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible() ? new PropertyPathTableColumnProvider("description", I18n.i18n("CatalogProductsForm.DescriptionColumn", "Description"), String.class, "description", false) : null;
   }

   /**
    * A null catalog falls back to the global setting; otherwise the catalog's own setting decides.
    */
   private static boolean isProductTypesVisible (Catalog catalog) {
      return catalog == null ? GlobalSettings.getInstance().isProductTypesVisible() : catalog.isProductTypesVisible();
   }

   /**
    * With product types shown separately, the code is the catalog product's own and its visibility
    * follows CatalogProductForm; otherwise it is the product type's code and follows
    * ProductTypeForm.
    */
   private static PropertyPathTableColumnProvider codeColumnProvider (Catalog catalog) {
      boolean isCodeEnabled = isProductTypesVisible(catalog) ? CatalogProductForm.isCodeFieldVisible() : ProductTypeForm.isCodeFieldVisible();
      String propertyPath = isProductTypesVisible(catalog) ? "code" : "productType.code";
      return isCodeEnabled ? new PropertyPathTableColumnProvider("code", I18n.i18n("CatalogProductsForm.CodeColumn", "Code"), String.class, propertyPath, false) : null;
   }

   /**
    * Input tax lives on the product type, so it is only shown when product types are merged into
    * the rows.
    */
   private static PropertyPathTableColumnProvider inputTaxColumnProvider (Catalog catalog) {
      return isProductTypesVisible(catalog) ? null : new PropertyPathTableColumnProvider("inputTax", I18n.i18n("CatalogProductsForm.InputTaxColumn", "Input tax"), TaxType.class, "productType.inputTaxType", false);
   }

   /**
    * The printers column exists only when the order preparation module is enabled.
    */
   private static OrderPreparationPointColumnProvider orderPreparationPointColumnProvider () {
      final boolean useOrderPreparationPoints = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION);
      return useOrderPreparationPoints ? new OrderPreparationPointColumnProvider("printer", I18n.i18n("CatalogProductsForm.OrderPrinterColumn", "Printers"), Printer.class) : null;
   }

   /**
    * Saves the current row order as each product's sort order: the product at model index i gets
    * sort order i, e.g. three rows get 0, 1 and 2, all in one transaction on the list session.
    */
   public void updateSortOrder () {
      // A sorted view shows rows in a different order from the model, so saving is refused until
      // sorting is off.
      if (getSuperTable().isSorted()) {
         throw new UserException(I18n.i18n("CatalogProductsForm.CanNotSaveSortOrder", "You can not save sort order when table is sorted. Please turn off sorting and the save order."));
      }
      Session s = getListSession();
      Transaction tx = s.beginTransaction();
      for (int i = 0; i < getListModel().getSize(); i++) {
         CatalogProduct p = (CatalogProduct) getListModel().getElementAt(i);
         p.setSortOrder(i);
         p.save(s);
      }
      tx.commit();
   }

   /**
    * Shows the names of a product's order preparation points that are not deleted, in the order
    * the set yields them.
    */
   private static class OrderPreparationPointColumnProvider extends AbstractTableColumnProvider {
      public OrderPreparationPointColumnProvider (String name, String title, Class dataClass) {
         super(name, title, dataClass);
      }

      @Override
      public Object getData (int rowIndex, Object object) {
         final Set<OrderPreparationPoint> orderPreparationPoints = ((CatalogProduct) object).getOrderPreparationPoints();
         final StringBuilder stringBuilder = new StringBuilder();
         for (final OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
            if (!orderPreparationPoint.isDeleted()) {
               // Each name is prefixed with ", "; e.g. points A, deleted B and C build ", A, C".
               stringBuilder.append(", ").append(orderPreparationPoint.getName());
            }
         }
         // The first two characters are cut off, giving "A, C"; with no live points the cell is
         // null rather than an empty string.
         return stringBuilder.length() == 0 ? null : stringBuilder.substring(2);
      }
   }

   @Override
   public void handleAdd () {
      // The global product-types setting decides whether the user must first confirm adding a
      // second catalog product for an existing product type.
      if (GlobalSettings.getInstance().isProductTypesVisible()) {
         showAddCatalogProductInfoDialog();
      }
      super.handleAdd();
   }

   private void showAddCatalogProductInfoDialog () {
      final MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
         this,
         I18n.i18n("CatalogProductsForm.AddCatalogProductInfoDialog.Message", "Adding catalog product here means that you will add 2 catalog products for same product type. If you want to add completely new product you should go to Product - Product Types.\nDo you want to have 2 catalog products for same product type?"),
         I18n.i18n("CatalogProductsForm.AddCatalogProductInfoDialog.Title", "Add catalog product"),
         MgOptionPane.OptionType.YES_NO_OPTION,
         MgOptionPane.MessageType.INFORMATION_MESSAGE
      );
      // Only a NO answer aborts; the exception stops the add before super.handleAdd runs, and any
      // other answer lets it continue.
      if (answer == MgOptionPaneAnswer.NO) {
         throw new AbortActionException();
      }
   }

   /**
    * Turns a scanned barcode into an edit of the matching product, or into a new product when none
    * matches; a catalog must be set.
    */
   private class MyBarcodeScannerListener extends BarcodeScannerAdapter {
      @Override
      public void barcodeScanned (final BarcodeScannedEvent event) {
         // Scans are ignored unless the frame holding this form is the selected one, so a hidden
         // or background form does not react.
         if (!isAncestorFrameSelected()) {
            return;
         }
         CatalogProduct product = catalog.findProductByBarcode(event.getBarcode());
         if (product == null) {
            // The scanned code is written after the form has been filled, so filling the new form
            // does not overwrite it.
            handleAdd(new EditFormDecoratorAdapter<CatalogProductForm>() {
               @Override
               public void decorateAfterUpdateForm (CatalogProductForm form) {
                  form.setEanCode(event.getBarcode());
               }
            });
         } else {
            CatalogProductsForm.this.handleEdit(product);
         }
      }
   }

   /**
    * Shows the inventory unit value of each row's product type, rounded; the column is marked
    * privacy protected.
    */
   private class InventoryUnitValueColumnProvider extends AbstractTableColumnProvider {

      public InventoryUnitValueColumnProvider (String name, String title, Class dataClass) {
         super(name, title, dataClass);
         setPrivacyProtected(true);
      }

      @Override
      public Object getData (int rowIndex, Object object) {
         final CatalogProduct catalogProduct = (CatalogProduct) object;
         final ProductType productType = catalogProduct.getProductType();
         // The value is cached on the product type instance, so product types shared by several
         // rows are computed once; a freshly loaded instance starts without a cached value.
         Money cachedInventoryUnitValue = (Money) productType.getClientProperty("InventoryUnitValue");
         // A separate flag marks that the value was computed, so a computed null is cached too
         // instead of being recalculated on every render; the identity test works because
         // Boolean.TRUE itself is stored.
         if (productType.getClientProperty("InventoryUnitValueAlreadyCalculated") != Boolean.TRUE) {
            // The value is taken for the catalog's inventory group used for unit values, at the
            // current time.
            final Money inventoryUnitValue = productType.getUnitValue(catalog.getInventoryGroupForCalculatingUnitValue(), new Date());
            cachedInventoryUnitValue = inventoryUnitValue == null ? null : inventoryUnitValue.round();
            productType.putClientProperty("InventoryUnitValue", cachedInventoryUnitValue);
            productType.putClientProperty("InventoryUnitValueAlreadyCalculated", Boolean.TRUE);
         }
         return cachedInventoryUnitValue;
      }
   }

   /**
    * Only a different catalog instance rebuilds the columns and empties the table; passing the
    * same instance keeps the rows.
    */
   public void setCatalog (Catalog catalog) {
      if (this.catalog == null || this.catalog != catalog) {
         this.catalog = catalog;
         refreshPriceLists();
         updateTable(new ArrayList<CatalogProduct>());
      }
      // The clone action is shown on every call, changed or not, only when each catalog product
      // maps to its own product type.
      getCloneAction().setVisible(catalog.isOneToOneCatalogProductToProductTypeMapping());
   }

   @Override
   protected EditFormDecorator<CatalogProductForm> getEditFormDecorator () {
      // The catalog is given to the form before it is filled, and the held category after it is
      // filled.
      return new EditFormDecoratorAdapter<CatalogProductForm>() {
         @Override
         public void decorateBeforeUpdateForm (CatalogProductForm editForm) {
            editForm.setCatalog(catalog);
         }

         @Override
         public void decorateAfterUpdateForm (final CatalogProductForm form) {
            form.setCatalogCategory(catalogCategory);
         }
      };
   }

   /**
    * Rebuilds every column, not only the price list ones, from the current catalog.
    */
   public void refreshPriceLists () {
      getSuperTable().setTableColumnProviders(getTableColumnProviders(catalog));
   }

   /**
    * Attaches both the new product and the held category to the list session, adds the product to
    * the category's products and saves the category in one transaction, then shows the new row.
    */
   @Override
   protected void performAdd (CatalogProduct catalogProduct) {
      final Session session = getListSession();
      catalogProduct = HibernateUtils.loadInSession(session, catalogProduct);
      catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);
      final Transaction tx = session.beginTransaction();
      catalogCategory.getProducts().add(catalogProduct);
      catalogCategory.save(session);
      tx.commit();
      superTable.addObject(catalogProduct);
   }

   @Override
   protected void performUpdate (CatalogProduct editData) {
      // The edited product is reloaded before the base update runs.
      super.performUpdate(reload(editData));
   }

   /**
    * When product types are merged into catalog products, each selected product's type must be
    * deletable first; the first one that is not cancels the whole deletion.
    */
   @Override
   protected void handleActualDelete (final boolean isHardDelete, final List<CatalogProduct> selectedObjects) {
      if (!catalog.isProductTypesVisible()) {
         for (CatalogProduct catalogProduct : selectedObjects) {
            if (!ProductFormUtils.isProductTypeDeletable(catalogProduct.getProductType(), getListSession(), this)) {
               return;
            }
         }
      }
      super.handleActualDelete(isHardDelete, selectedObjects, new JTableAndEditForm.DeletionCallback() {
         @Override
         public void onDeletionSuccess () {
            // After a successful hard delete, each selected product's type is loaded into a new
            // session and deleted there in one transaction.
            if (isHardDelete) {
               Session session = HibernateUtils.createSession();
               try {
                  session.beginTransaction();
                  for (CatalogProduct catalogProduct : selectedObjects) {
                     HibernateUtils.loadInSession(session, catalogProduct.getProductType()).delete(session);
                  }
                  session.getTransaction().commit();
               } finally {
                  session.close();
               }
            }
         }
      });
   }

   /**
    * Deletes one catalog product and, under one-to-one mapping, its product type too when this
    * product is the type's only catalog product.
    */
   @Override
   protected boolean performEntityDelete (Entity entity, boolean isHardDelete, Session session) {
      final CatalogProduct catalogProduct = (CatalogProduct) entity;
      final ProductType productType = catalogProduct.getProductType();
      // E.g. a type whose catalog products are exactly {p} is removed with p; a type with {p, q}
      // is kept.
      final boolean mustAlsoDeleteProductType = catalog.isOneToOneCatalogProductToProductTypeMapping() && productType.getCatalogProducts().equals(Collections.singleton(catalogProduct));
      final boolean wasHardDeleted = super.performEntityDelete(entity, isHardDelete, session);
      // After a hard delete the product's link to its type is cleared.
      if (wasHardDeleted) {
         ((CatalogProduct) entity).setProductType(null);
      }
      if (mustAlsoDeleteProductType) {
         // A hard delete removes the product type; a soft delete only marks it deleted and saves
         // it.
         if (isHardDelete) {
            productType.delete(session);
         } else {
            productType.setDeleted(true);
            productType.save(session);
         }
      }
      return wasHardDeleted;
   }

   @Override
   protected void performSoftDeletableUndelete (SoftDeletable softDeletable) {
      final CatalogProduct catalogProduct = (CatalogProduct) softDeletable;
      // The product type's deleted flag is cleared before the product is restored, undoing the
      // flag a soft delete may have set.
      catalogProduct.getProductType().setDeleted(false);
      super.performSoftDeletableUndelete(softDeletable);
   }

   public void addCatalogProductsFormListener (CatalogProductsFormListener listener) {
      // Listeners are kept in the inherited listenerList and called by performDelete.
      listenerList.add(CatalogProductsFormListener.class, listener);
   }

   @Override
   protected boolean performDelete (Deletable deletable, boolean isHardDelete) {
      // Every listener is told before each product is deleted, whatever the delete then returns.
      for (CatalogProductsFormListener listener : listenerList.getListeners(CatalogProductsFormListener.class)) {
         listener.beforeProductDeleted((CatalogProduct) deletable);
      }
      return super.performDelete(deletable, isHardDelete);
   }

   public CatalogProduct getSelectedCatalogProduct () {
      return (CatalogProduct) getSuperTable().getSelectedObject();
   }

   public void setSelectedCatalogProduct (final CatalogProduct catalogProduct) {
      getSuperTable().setSelectedItem(catalogProduct);
   }

   /**
    * Inside a list-session transaction, adds each product not yet in the new category to its
    * products and removes its row from the table; products already in the category keep their
    * rows.
    */
   public void moveProductsToAnotherCategory (CatalogCategory newCategory, List<CatalogProduct> catalogProducts) {
      final Session session = getListSession();
      final Transaction tx = session.beginTransaction();
      for (CatalogProduct catalogProduct : catalogProducts) {
         if (!newCategory.getProducts().contains(catalogProduct)) {
            newCategory.getProducts().add(catalogProduct);
            getSuperTable().getSuperTableModel().removeElement(catalogProduct);
         }
      }
      tx.commit();
   }

   /**
    * Prints plain barcode labels for the selected product using a price from a chosen price list
    * of the catalog.
    */
   private void printLabels () {
      final CatalogProduct catalogProduct = (CatalogProduct) getSuperTable().getSelectedObject();
      final PrintLabelsOptionsForm form = new PrintLabelsOptionsForm(catalog.getPriceLists());
      final MgDialog dialog = new MgDialog(this, I18n.i18n("CatalogProductsForm.Title", "Print labels"), true, form);
      form.getOkCancel().addActionListener(new ActionListener() {
         @Override
         public void actionPerformed (ActionEvent e) {
            if ("OK".equals(e.getActionCommand())) {
               Session session = HibernateUtils.createSession();
               try {
                  // The product is reloaded into a new session so its product type and prices can
                  // be read; the session is closed once printing ends.
                  CatalogProduct product = HibernateUtils.loadInSession(session, catalogProduct);

                  PriceList priceList = form.getPriceList();
                  boolean pricesWithVat = form.pricesWithVat();

                  // One label holds the product name, the product type's barcode and the requested
                  // copy count.
                  LabelPrinter.Label label = new LabelPrinter.Label(product.getName(), product.getProductType().getBarcode(), form.getCount(), null);

                  // The chosen VAT option picks the gross or the net price of the selected price
                  // list.
                  final Money price = pricesWithVat ? product.getPrice(priceList).getGrossPrice() : product.getPrice(priceList).getNetPrice();
                  final Currency eur = Currency.EUR;

                  // The label's price field is in EUR, so a price in another currency is converted
                  // with CurrencyConverter first.
                  if (price.getCurrency().equals(eur)) {
                     label.setPriceEUR(price.toLocalizedString());
                  } else {
                     label.setPriceEUR(CurrencyConverter.exchange(price, eur).toLocalizedString());
                  }

                  List<LabelPrinter.Label> labels = new ArrayList<>();
                  labels.add(label);
                  // The single label is printed from offset 0 with the requested count.
                  LabelPrinter.printLabels(labels, 0, form.getCount());
               } finally {
                  session.close();
               }
            }
            // The dialog is disposed for every command, OK or not.
            dialog.dispose();
         }
      });
      dialog.setVisible(true);
   }

   /**
    * Merges another product of the same catalog into the selected one; the selected product is
    * kept and the one picked in the dialog is deleted.
    */
   private void joinCatalogProductAction () {
      if (getSuperTable().getSelectedObject() == null) {
         return;
      }
      Session session = HibernateUtils.createSession();
      try {
         // The session stays open while the modal dialog is shown, because setVisible blocks until
         // the dialog is closed, and it is closed after that.
         final CatalogProduct catalogProduct = HibernateUtils.loadInSession(session, (CatalogProduct) getSuperTable().getSelectedObject());
         final JPanel panel = new JPanel(new BorderLayout(5, 5));
         final JCatalogProductField productField = new JCatalogProductField(catalogProduct.getCatalog());
         // The picker lists products of the same catalog and leaves out the selected product, so a
         // product cannot be joined with itself.
         productField.setOptionFilter(new OptionFilter<CatalogProductSummary>() {
            @Override
            public boolean accept (CatalogProductSummary option) {
               return !catalogProduct.getId().equals(option.getId());
            }
         });
         panel.add(productField, BorderLayout.CENTER);

         final JOkCancel okCancel = new JOkCancel();
         panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

         final Dimension d = panel.getPreferredSize();
         // The dialog is fixed at 400 pixels wide, keeping its preferred height.
         panel.setPreferredSize(new Dimension(400, (int) d.getHeight()));

         final MgDialog dialog = MgWidgetUtils.createDialog(this, I18n.i18n("CatalogProductsForm.JoinWith", "Join with"), true, panel);
         okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) {
               // The dialog is disposed first, whatever button was pressed.
               dialog.dispose();
               if ("OK".equals(e.getActionCommand())) {
                  CatalogProduct catalogProductToDelete = productField.getCatalogProduct(session);
                  if (catalogProductToDelete == null) {
                     throw new FieldValidationException(I18n.i18n("CatalogProductsForm.EnterCatalogProduct", "Please enter a valid product"), productField);
                  }
                  if (MgOptionPane.showConfirmDialog(
                     CatalogProductsForm.this,
                     I18n.i18n("CatalogProductsForm.JoinConfirmMessage", "Products will be joined and {0} (which you have just selected) will be deleted afterwards. Are you sure you wish to continue?", catalogProductToDelete.getName()),
                     I18n.i18n("CatalogProductsForm.JoinConfirmTitle", "Confirmation"),
                     MgOptionPane.OptionType.OK_CANCEL_OPTION
                  ) == MgOptionPaneAnswer.OK) {
                     // The product picked in the dialog is the one deleted; the selected row's
                     // product survives.
                     doMergeProducts(catalogProductToDelete, catalogProduct);
                  }
               }
            }
         });
         dialog.pack();
         dialog.setVisible(true);
      } finally {
         session.close();
      }
   }

   /**
    * Checks the shortcuts first so a blocked merge changes nothing, then merges in one transaction
    * and rolls back if commit was not reached.
    */
   private void doMergeProducts (CatalogProduct catalogProductToDelete, final CatalogProduct catalogProduct) {
      validateCatalogShortcuts(catalogProductToDelete);
      Session session = HibernateUtils.createSession();
      try {
         Transaction tx = session.beginTransaction();
         try {
            final CatalogProduct catalogProductToKeep = HibernateUtils.loadInSession(session, catalogProduct);
            catalogProductToDelete = HibernateUtils.loadInSession(session, catalogProductToDelete);
            // Under one-to-one mapping the two product types are merged too, unless both products
            // already share one type.
            if (catalog.isOneToOneCatalogProductToProductTypeMapping()) {
               final ProductType productTypeToDelete = catalogProductToDelete.getProductType();
               final ProductType productTypeToKeep = catalogProductToKeep.getProductType();
               if(!productTypeToDelete.equals(productTypeToKeep)) {
                  productTypeToDelete.mergeInto(productTypeToKeep, session);
                  catalogProductToDelete.setProductType(productTypeToKeep);
               }
            }
            catalogProductToDelete.mergeInto(catalogProductToKeep, session);
            // The deleted product's link to its product type is cleared before commit.
            catalogProductToDelete.setProductType(null);
            tx.commit();
         } finally {
            if (tx.isActive()) {
               tx.rollback();
            }
         }
      } finally {
         session.close();
      }
      // The kept product is refreshed in the list session and the merged-away product's row is
      // removed from the table.
      getListSession().refresh(catalogProduct);
      getSuperTable().getSuperTableModel().removeElement(catalogProductToDelete);
   }

   /**
    * Refuses the merge when any shortcut page entry of the catalog has the same id as the product
    * to delete.
    */
   private void validateCatalogShortcuts (CatalogProduct catalogProductToDelete) {
      for (CatalogShortcutPage page : catalogProductToDelete.getCatalog().getProductSelectorPages()) {
         final Map<Point, CatalogEntry> catalogEntries = page.getCatalogEntries();
         for (CatalogEntry catalogEntry : catalogEntries.values()) {
            if (catalogEntry.getId().equals(catalogProductToDelete.getId())) {
               throw new UserException(I18n.i18n("CatalogProductsForm.CanNotMergeDueToCatalogShortcut", "Can not merge because product {0} is used in catalog shortcuts", catalogProductToDelete.getName()));
            }
         }
      }
   }

   /**
    * Returns null, and so no column, when the organization unit settings report this feature
    * unused.
    */
   private static TableColumnProvider getDrinkomaticIndicesColumnProvider (String name, String title) {
      if (OrganizationUnitSettings.getInstance().isDrinkomaticInUse()) {
         return new DrinkomaticIndicesColumnProvider(name, title);
      } else {
         return null;
      }
   }

   /**
    * Lists a product's button indices; each map entry is key and count.
    */
   private static class DrinkomaticIndicesColumnProvider extends AbstractTableColumnProvider {
      public DrinkomaticIndicesColumnProvider (String name, String title) {
         super(name, title, String.class);
      }

      @Override
      public Object getData (int rowIndex, Object object) {
         CatalogProduct product = (CatalogProduct) object;
         StringBuilder sb = new StringBuilder();
         for (Iterator<Map.Entry<Integer, Integer>> it = product.getDrinkomaticButtonIndices().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            sb.append(entry.getKey());
            // A count above 1 is written as a multiplier; e.g. entries {3=1, 5=2} give "3, 5x2",
            // in map iteration order.
            if (entry.getValue() > 1) {
               sb.append('x').append(entry.getValue());
            }
            if (it.hasNext()) {
               sb.append(", ");
            }
         }
         return sb.toString();
      }
   }


   /**
    * Bulk-edit menu that works on this form's table.
    */
   private class EditMultipleCatalogProductsAction extends EditMultipleRecordsAction {
      @Override
      public String getSelectAtLeastTwoMessage () {
         return I18n.i18n("CatalogProductsForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products.");
      }

      @Override
      public JSuperTable getSuperTable () {
         return CatalogProductsForm.this.superTable;
      }
   }

   /**
    * Replaces the order preparation points of all selected products with one chosen set.
    */
   private class ChangePreparationPointsAction extends MgAction {

      public ChangePreparationPointsAction () {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangePreparationPointsAction", "Change preparation points"));
      }

      @Override
      public void performAction (final ActionEvent e) {
         final Collection<CatalogProduct> selectedObjects = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         // The session feeds the dialog's list of points; the dialog is modal, so the session is
         // closed only after the user finishes.
         final Session session = HibernateUtils.createSession();
         try {
            new PreparationPointsChangeDialog(CatalogProductsForm.this, session, new PreparationPointModifier(session, selectedObjects)).setVisible(true);
         } finally {
            session.close();
         }
      }
   }

   private class ChangeIsVisibleInPosStatisticsAction extends MgAction {

      public ChangeIsVisibleInPosStatisticsAction () {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeIsVisibleInPosStatisticsAction", "Change visible in POS statistics"));
      }

      @Override
      public void performAction (final ActionEvent e) {
         // YES makes the selected products' types visible in POS statistics, NO hides them, and
         // CANCEL returns without changes.
         final MgOptionPaneAnswer answer = showChangeIsVisibleInPosStatisticsDialog();
         if (answer.equals(MgOptionPaneAnswer.CANCEL)) {
            return;
         }
         final Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         final Session session = HibernateUtils.createSession();
         try {
            // The selection is reloaded into a new session, changed and saved in one transaction.
            final List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            final Transaction tx = session.beginTransaction();
            for (CatalogProduct catalogProduct : catalogProducts) {
               catalogProduct.getProductType().setVisibleInPOSStatistics(answer.equals(MgOptionPaneAnswer.YES));
               catalogProduct.save(session);
            }
            tx.commit();
            // After commit the same flag is set on the table's own objects, so the table shows the
            // change without reloading.
            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               catalogProduct.getProductType().setVisibleInPOSStatistics(answer.equals(MgOptionPaneAnswer.YES));
            }
         } finally {
            session.close();
         }
      }

      private MgOptionPaneAnswer showChangeIsVisibleInPosStatisticsDialog () {
         return MgOptionPane.showConfirmDialog(
            CatalogProductsForm.this,
            I18n.i18n("ChangeIsVisibleInPosStatisticsAction.Message", "Should selected products be visible in POS statistics?"),
            I18n.i18n("ChangeIsVisibleInPosStatisticsAction.Tile", "Change multiple products"),
            MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
            MgOptionPane.MessageType.PLAIN_MESSAGE
         );
      }
   }

   private class ChangeOutputTaxAction extends MgAction {

      public ChangeOutputTaxAction () {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeOutputTax", "Change output tax"));
      }

      @Override
      public void performAction (ActionEvent e) {
         final Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         final Session session = HibernateUtils.createSession();
         try {
            // The dialog lists the selling tax types; the value it returns is applied as is, null
            // included, and a null is logged with a fixed label.
            final TaxType newTaxType = showOptionPane(session);
            final List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            final Transaction tx = session.beginTransaction();
            // If saving throws before commit, the transaction is rolled back in finally and the
            // table objects are left unchanged.
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  catalogProduct.setTaxType(newTaxType);
                  catalogProduct.save(session);
                  JTableAndEditForm.LOG.info(I18n.i18n("CatalogProductsForm.EditMultipleRecords.LogMessage", "Output tax changed on {0} to {1}", catalogProduct.getName(), newTaxType == null ? "Neobdavčeno" : newTaxType.getName()));
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }
            // The table's own objects get the new tax type only after a successful commit.
            for (CatalogProduct selectedCatalogProduct : selectedCatalogProducts) {
               selectedCatalogProduct.setTaxType(newTaxType);
            }
         } finally {
            session.close();
         }
      }

      private TaxType showOptionPane (Session session) {
         final List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findSelling();
         return MgOptionPane.showTaxTypeInputDialog(
            CatalogProductsForm.this,
            I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectTaxTypeDialog.Message", "Choose new tax type"),
            I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectTaxTypeDialog.Title", "Change of selling tax"),
            taxTypes
         );
      }
   }

   private class ChangeMaximumDiscountAction extends MgAction {

      public ChangeMaximumDiscountAction () {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeMaximumDiscountAction", "Change maximum discount"));
      }
      
      @Override
      public void performAction (final ActionEvent e) {
         // A null value means the input dialog was cancelled, and nothing is changed.
         final Integer maxDiscount = getNewMaxDiscountValue();
         if (maxDiscount == null) {
            return;
         }
         final Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         final Session session = HibernateUtils.createSession();
         try {
            final List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            final Transaction tx = session.beginTransaction();
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  // Each product gets its own Discount object; e.g. entering 15 sets a max
                  // discount of 15, which the table shows with no decimals.
                  catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscount)));
                  catalogProduct.save(session);
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }
            // After commit the same discount is set on the table's objects so the column updates
            // without reloading.
            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscount)));
            }
         } finally {
            session.close();
         }
      }

      private Integer getNewMaxDiscountValue () {
         final InputDialogAnswer<Integer> answer = NumberInputDialog.showIntegerInputDialog(
            CatalogProductsForm.this,
            I18n.i18n("CatalogProductsForm.ChangeMaximumDiscountAction.DialogMessage", "Enter maximum discount value:"),
            0,
            4
         );
         return answer.getValue();
      }
   }

   private class ChangeCourseAction extends MgAction {

      public ChangeCourseAction () {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeCourseAction", "Change course"));
      }

      @Override
      public void performAction (ActionEvent e) {
         // The course is stored as a number, the index of the chosen course name; null means
         // cancel.
         final Integer course = showOptionPane();
         if (course == null) {
            return;
         }
         final Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         final Session session = HibernateUtils.createSession();
         try {
            final List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            final Transaction tx = session.beginTransaction();
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  catalogProduct.setCourse(course);
                  catalogProduct.save(session);
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }
            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               catalogProduct.setCourse(course);
            }
         } finally {
            session.close();
         }
      }

      /**
       * Shows the configured course names with the first one preselected, so the list must hold at
       * least one course.
       */
      private Integer showOptionPane () {
         final List<String> courses = GlobalSettings.getInstance().getCourses();
         final String courseName = MgOptionPane.showComboBoxDialog(
            CatalogProductsForm.this,
            I18n.i18n("CatalogProductsForm.ChangeCourseAction.Message", "Select course for selected products:"),
            I18n.i18n("CatalogProductsForm.ChangeCourseAction.Title", "Change course for multiple products"),
            courses,
            courses.get(0),
            new DefaultListCellRenderer()
         );
         // Returns the name's position in the list, e.g. courses [A, B, C] and choice B give 1;
         // with duplicate names the first match wins.
         return courseName == null ? null : courses.indexOf(courseName);
      }
   }

   /**
    * Writes a chosen set of preparation points onto a fixed selection of catalog products.
    */
   private class PreparationPointModifier {
      private Session session;
      private Collection<CatalogProduct> selectedCatalogProducts;

      public PreparationPointModifier (Session session, Collection<CatalogProduct> selectedCatalogProducts) {
         this.session = session;
         this.selectedCatalogProducts = selectedCatalogProducts;
      }

      /**
       * Works in its own new session: reloads the selection, replaces the points and saves each
       * product in one transaction, then mirrors the change on the table objects and refreshes
       * their rows.
       */
      public void setPreparationPoints (List<OrderPreparationPoint> preparationPoints) {
         final Session session = HibernateUtils.createSession();
         try {
            final List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            final Transaction tx = session.beginTransaction();
            for (CatalogProduct catalogProduct : catalogProducts) {
               replacePreparationPoints(preparationPoints, catalogProduct);
               catalogProduct.save(session);
            }
            tx.commit();
            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               replacePreparationPoints(preparationPoints, catalogProduct);
            }
         } finally {
            session.close();
         }
         CatalogProductsForm.this.superTable.updateObjects(selectedCatalogProducts);
      }

      /**
       * Clears then refills the product's set, so an empty choice removes every point.
       */
      private void replacePreparationPoints (List<OrderPreparationPoint> preparationPoints, CatalogProduct catalogProduct) {
         final Set<OrderPreparationPoint> orderPreparationPoints = catalogProduct.getOrderPreparationPoints();
         orderPreparationPoints.clear();
         orderPreparationPoints.addAll(preparationPoints);
      }
   }

   /**
    * Modal dialog offering the preparation points of one party as a multi-select list.
    */
   private class PreparationPointsChangeDialog extends MgDialog {

      private JPanel mainPanel = new JPanel(new BorderLayout());
      private OkCancelPanel okCancelPanel;
      private JSelectListField preparationPointsSelectListField = new JSelectListField();

      public PreparationPointsChangeDialog (JComponent owner, Session session, final PreparationPointModifier modifier) {
         super(owner, I18n.i18n("ServicePointsTable.ReplaceDialog.Title", "Replace"), true);
         // Each option is shown by its preparation point name.
         preparationPointsSelectListField.setRenderer(new TextRenderer() {
            @Override
            public String render (Object obj) {
               OrderPreparationPoint orderPreparationPoint = (OrderPreparationPoint) obj;
               return orderPreparationPoint.getName();
            }
         });
         preparationPointsSelectListField.setOptions(OrderPreparationPointDAO.getInstance(session).find(getPreparationPointsParty()));
         mainPanel.add(preparationPointsSelectListField);
         okCancelPanel = new OkCancelPanel(mainPanel);
         okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed (final ActionEvent e) {
               // Only OK applies the selected options; every command closes the dialog.
               if ("OK".equals(e.getActionCommand())) {
                  modifier.setPreparationPoints(preparationPointsSelectListField.getSelectedOptions());
               }
               dispose();
            }
         });
         setContentPane(okCancelPanel);
      }

      /**
       * Uses the current organization unit when the catalog has none, otherwise the first one the
       * catalog's set yields.
       */
      public Party getPreparationPointsParty () {
         final Set<Party> organizationUnits = catalog.getOrganizationUnits();
         if (organizationUnits.isEmpty()) {
            return Party.currentOrganizationUnit();
         } else {
            return organizationUnits.iterator().next();
         }
      }

   } // PreparationPointsChangeDialog

   // fields
   private Catalog catalog;
   /**
    * Category whose products are shown; set by setCatalogCategory and reassigned by the selection
    * listener and performAdd.
    */
   private CatalogCategory catalogCategory;
   /**
    * When false, row selection changes do not switch the category; setCatalogCategory turns it off
    * during its reload.
    */
   private boolean showCategory = true;
   /**
    * One instance is kept so that addNotify and removeNotify register and remove the same
    * listener.
    */
   private MyBarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();

}
