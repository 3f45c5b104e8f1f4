/*
 * Shows the active catalog's products in a table with an edit form, building the column set from
 * global and organization-unit settings each time the catalog is set. Table rows live in the base
 * class's list Hibernate session. Most bulk-edit actions open a short-lived session of their own,
 * commit there, and then apply the same change to the table's objects so the view matches without
 * a reload. While the form is displayed, a barcode scanner listener opens either the edit form or
 * a prefilled add form. setCatalog must come before searches, scans and exports, and a category
 * must be set before adding products. Deleting a product can also delete or retire its product
 * type.
 */
package si.quasara.blagajna.product.catalog.gui;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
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

import net.sf.jasperreports.engine.JRException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.inventory.data.RecalculateProductInventoryEventsRequest;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.CatalogEntrySortComparator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.Printer;
import si.quasara.blagajna.product.CatalogProductWoltExporter;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.BillOfMaterialReport;
import si.quasara.blagajna.product.gui.BillOfMaterialReportOptionsForm;
import si.quasara.blagajna.product.gui.PriceListColumnProvider;
import si.quasara.blagajna.product.gui.ProductFormUtils;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.product.selector.gui.CatalogProductsFilterForm;
import si.quasara.blagajna.sale.gui.ColorTableColumnProvider;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.Entity;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.StringCollectionTableCellRenderer;
import si.quasara.common.gui.mgwidget.FileChooserDialogAnswer;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;

/**
 * Main form for working with catalog products.
 */
public class CatalogProductsForm extends JTableAndEditForm<CatalogProductForm, CatalogProduct> {

   /**
    * Supplies the price-list columns, barcode lookups, Wolt export data and the inventory group
    * for unit values. It is replaced only by setCatalog, which also rebuilds the columns.
    */
   private Catalog catalog;              // Active catalog.
   /**
    * Category that performAdd puts new products into and that the edit form receives after update.
    * The selection listener replaces it when the user selects a product from another category.
    */
   private CatalogCategory catalogCategory;
   /**
    * Set to false while setCatalogCategory reloads the table, so the selection changes caused by
    * that reload do not fire "SelectCategoryFromProduct" back at the caller.
    */
   private boolean showCategory = true;

   public static DataFlavor myDataFlavor = new DataFlavor();

   /**
    * Kept as a field so that removeNotify unregisters the same instance that addNotify registered.
    */
   private MyBarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();

   /**
    * The title is a fixed string when the default party reports isDrKonekt, and a localized text
    * otherwise. The settings read here decide which table actions exist, and that choice is fixed
    * for the life of the form.
    */
   public CatalogProductsForm() {
      super(Party.defaultParty().isDrKonekt() ? "Prodajni cenik" : I18n.i18n("CatalogProductsTable.Title", "Catalog products"), new JSuperTable(), new CatalogProductsFilterForm(true), true, true, true, true);
      setCreateNewSession(true);

      if (User.currentUser().isHardcoded()) {
         // Join button.
         MgButton joinButton = new MgButton(I18n.widgetI18n("CatalogProductsForm.JoinButton", "Join", "Join with another catalog product"));
         getSuperTable().addRowActionButton(joinButton);
         joinButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               joinCatalogProductAction();
            }
         });

         // The sub-actions are grouped under one multi-record edit action, and each of them works
         // on the rows selected when it runs.
         EditMultipleCatalogProductsAction editMultipleCatalogProductsAction = new EditMultipleCatalogProductsAction();
         editMultipleCatalogProductsAction.addAction(new ChangePreparationPointsAction());
         editMultipleCatalogProductsAction.addAction(new ChangeIsVisibleInPosStatisticsAction());
         editMultipleCatalogProductsAction.addAction(new ChangeCourseAction());
         editMultipleCatalogProductsAction.addAction(new ChangeOutputTaxAction());
         editMultipleCatalogProductsAction.addAction(new ChangeProductGroupAction());
         editMultipleCatalogProductsAction.addAction(new ChangeMaximumDiscountAction());
         editMultipleCatalogProductsAction.addAction(new ChangeIsQuantityDecimalAction());
         editMultipleCatalogProductsAction.addAction(new RemoveMetricSuffixFromNameAction());
         editMultipleCatalogProductsAction.addAction(new RemoveAmountMetricSuffixFromNameAction());
         // The primary preparation point action is added only when the organization unit uses
         // primary preparation points.
         if (OrganizationUnitSettings.getInstance().isPrimaryPreparationPointInUse()) {
            editMultipleCatalogProductsAction.addAction(new ChangePrimaryOrderPreparationPointAction());
         }
         getSuperTable().addRowAction(editMultipleCatalogProductsAction);
      }

      GlobalSettings globalSettings = GlobalSettings.getInstance();
      // Listener za spremembo produktne kategorije preko izbora produkta.
      getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener(){
         @Override
         public void valueChanged(ListSelectionEvent e) {
            if (showCategory && !e.getValueIsAdjusting()) {
               CatalogProduct product = getSelectedCatalogProduct();
               if (product != null) {
                  // Fires when no category is set, when the product belongs to a different
                  // category, or when the stored category object came from a session other than
                  // the current list session. In that last case the stored object is swapped for
                  // the one reached through the product.
                  if (catalogCategory == null || !product.getParentCategory().equals(catalogCategory) || catalogCategory.getSession() != getListSession()) {
                     catalogCategory = product.getParentCategory();
                     fireActionPerformed("SelectCategoryFromProduct");
                  }
               }
            }
         }
      });

      // Wolt export first asks for a target .xls file, then for a price list, offering the
      // catalog's default price list first. Cancelling either dialog ends the action with nothing
      // written.
      if (OrganizationUnitSettings.getInstance().isWoltIntegrated()) {
         SuperTableAction woltExport = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.WoltExportButton", "Wolt export", "", "Wolt export"), true, true, true) {
            public void performAction(ActionEvent e) {
               FileChooserDialogAnswer fileChooserDialogAnswer = MgOptionPane
                     .showFileChooserDialog(CatalogProductsForm.this,
                           I18n.i18n("CatalogProductsForm.SelectWoltExportFile.Message", "Export to file:"),
                           I18n.i18n("CatalogProductsForm.SelectWoltExportFile.Title", "Wolt catalog product export"),
                           new FileExtensionFilter("xls", "Excel (*.xls)"),
                           false);

               // A null file means the user closed the file chooser without choosing.
               if (fileChooserDialogAnswer.getFile() != null) {
                  PriceList priceList = MgOptionPane.showComboBoxDialog(CatalogProductsForm.this,
                        I18n.i18n("CatalogProductsForm.SelectPriceList.Message", "Select Wolt pricelist:"),
                        I18n.i18n("CatalogProductsForm.SelectPriceList.Title", "Select pricelist"),
                        catalog.getPriceLists(),
                        catalog.getDefaultPriceList());
                  if (priceList != null) {
                     createWoltXLS(priceList, fileChooserDialogAnswer.getFile());
                  }
               }
            }
         };
         getSuperTable().addTableAction(woltExport);
      }

      // The bill of materials report is offered only when the package type option is visible.
      if (GlobalSettings.getInstance().isPackageTypeOptionVisible()) {
         getSuperTable().addTableAction(new BillOfMaterialAction());
      }

      // Custom ordering turns on row dragging and turns off column sorting, so the order on screen
      // is the order that Save Order writes. The row header shows model indexes, which lets the
      // user see each row's stored position.
      if (globalSettings.isCustomCatalogProductsSortingEnabled()) {
         getSuperTable().setRowMovingEnabled(true);
         getSuperTable().setSortable(false);
         ((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
         SuperTableAction saveOrderAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.SaveOrderButton", "Save Order", "", "Saves the current order of service areas for use in POS register"), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
               updateSortOrder();
            }
         };
         getSuperTable().addTableAction(saveOrderAction);
      }

      if (!User.currentUser().isHardcoded()) {
         setNavigationPanelVisible(false);
      }

      // Editing on this form is tied to the EDIT_PRODUCT_TYPE privilege.
      setPrivileges(Privilege.EDIT_PRODUCT_TYPE);
   }

   /**
    * Scans are received only while the form is part of a displayable component hierarchy.
    */
   public void addNotify(){
      super.addNotify();
      BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
   }

   public void removeNotify() {
      // Unregisters before the base teardown, so no scan arrives while the component is being
      // removed.
      BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
      super.removeNotify();
   }

   /**
    * A scan is handled only when this form's frame is the selected one. A barcode known to the
    * active catalog opens that product for editing; an unknown barcode opens the add form with the
    * code already filled in.
    */
   private class MyBarcodeScannerListener extends BarcodeScannerAdapter {

      public void barcodeScanned(final BarcodeScannedEvent event) {

         if (!isAncestorFrameSelected()) {
            return;
         }

         // Relies on catalog having been set through setCatalog.
         CatalogProduct product = catalog.findProductByBarcode(event.getBarcode());
         if (product == null) {
            // The code is written after the form has been filled for a new record, so it becomes
            // the starting barcode of the product being added.
            handleAdd(new EditFormDecoratorAdapter<CatalogProductForm>() {
               @Override
               public void decorateAfterUpdateForm(CatalogProductForm form) {
                  form.setEanCode(event.getBarcode());
               }
            });
         } else {
            handleEdit(product);
         }
      }
   }

   /**
    * Before each search, copies the filter's "show deleted" choice to the table, so the table's
    * display of deleted rows matches the filter used for that search.
    */
   protected void performBeforeSearch() {
      super.performBeforeSearch();
      getSuperTable().setDeletedEntriesVisible(((CatalogProductsFilterForm) getFilter()).isShowDeleted());
   }

   public void refreshCategory() {
      // Reloads the category's state from the database into the list session, so catalogCategory
      // must be non-null and attached to that session.
      getListSession().refresh(catalogCategory);
   }

   /**
    * Clearing the list session detaches every object loaded before, including the current table
    * rows. The category is then loaded again, the filter is pointed at it, and the search runs in
    * that same session, so the new rows and catalogCategory share one session. The selection
    * listener's session check relies on that.
    */
   public void setCatalogCategory(CatalogCategory catalogCategory) {
      showCategory = false;

      // Clear the list session and reload the category in it.
      Session session = getListSession();
      session.clear();
      this.catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);

      // Refresh the table.
      ((CatalogProductsFilterForm) getFilter()).setCatalogCategory(catalogCategory);
      // Searches with the filter's current criteria in the freshly cleared list session and
      // replaces the whole table content.
      updateTable(getFilter().getSearchResult(session, null).getResults());
      // Turned back on only after the table is refilled, so selection events raised by updateTable
      // are ignored.
      showCategory = true;
   }

   protected CatalogProductForm createEditForm() {
      return new CatalogProductForm();
   }

   /**
    * Optional columns that are switched off appear as null entries in the list. When product types
    * are visible, the table shows the product type name and the catalog product's own code. When
    * they are hidden, it instead shows the product type's sales value, input tax, code and, with
    * bookkeeping enabled, its accounts. The list order is the order the providers are handed to
    * the table.
    */
   private List<? extends TableColumnProvider> getTableColumnProviders(Catalog catalog) {
      boolean isProductTypesVisible = isProductTypesVisible();

      PropertyPathTableColumnProvider productTypeColumnProvider = isProductTypesVisible ? new PropertyPathTableColumnProvider("productName", I18n.i18n("CatalogProductsForm.ProductColumn", "Product Type"), String.class, "productType.name", false) : null;

      PropertyPathTableColumnProvider productTypeSalesValueColumnProvider = !isProductTypesVisible ? new PropertyPathTableColumnProvider("productTypeSalesValue", I18n.i18n("CatalogProductsForm.ProductTypeSalesValue", "Sales vale"), Money.class, "productType.salesValue", false) : null;

      boolean useProductTypesGroups = GlobalSettings.getInstance().isUseProductTypesGroups();
      PropertyPathTableColumnProvider productTypeGroupColumnProvider = useProductTypesGroups ? new PropertyPathTableColumnProvider("productTypeGroup", I18n.i18n("Catalog.ProductsForm.ProductTypegroupColumn", "Group"), String.class, "productType.productTypeGroup.name", false) : null;

      boolean isUseBarcode = OrganizationUnitSettings.getInstance().isUseBarcode();
      boolean isBarcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
      PropertyPathTableColumnProvider barCodeColumnProvider;
      // Both barcode columns appear when either barcode setting is on, and both are read from the
      // product type.
      barCodeColumnProvider = isBarcodeOnProductTypeOptionVisible || isUseBarcode ?
            new PropertyPathTableColumnProvider("barCode", I18n.i18n("CatalogProductsForm.BarcodeColumn", "Barcode"), String.class, "productType.barcode", false) :
            null;
      PropertyPathTableColumnProvider additionalBarcodesColumnProvider = null;
      additionalBarcodesColumnProvider = isBarcodeOnProductTypeOptionVisible || isUseBarcode ?
            new PropertyPathTableColumnProvider("additionalBarcodes", I18n.i18n("CatalogProductsForm.AdditionalBarcodesColumn", "Additional barcodes"), List.class, "productType.additionalBarcodes",
                  new StringCollectionTableCellRenderer(), false) :
            null;

      // Assemble and return.
      final List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
            new ColorTableColumnProvider(),
            codeColumnProvider(catalog),
            barCodeColumnProvider,
            additionalBarcodesColumnProvider,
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
            new PropertyPathTableColumnProvider("active", I18n.i18n("CatalogProductsForm.ActiveColumn", "Active"), Boolean.class, "active", false) {
               public Object getData(int rowIndex, Object object) {
                  return super.getData(rowIndex, object);
               }
            },
            productTypeSalesValueColumnProvider,
            getDrinkomaticIndicesColumnProvider("indices", I18n.i18n("CatalogProductsForm.DrinkomaticIndices", "Drinkomatic indices"))
      ));
      // Adds one column for each price list of the catalog after the fixed columns, so changing
      // the catalog changes the column count.
      list.addAll(PriceListColumnProvider.createColumnProvidersForAllPriceLists(catalog));
      if (GlobalSettings.getInstance().isUsePoints()) {
         list.add(new PropertyPathTableColumnProvider("points", I18n.i18n("CatalogProductsForm.PointsColumn", "Points"), BigDecimal.class, "salesAgentAwardPoints", true));
      }

      if (!isProductTypesVisible && GlobalSettings.getInstance().isBookKeepingEnabled()) {
         list.add(new PropertyPathTableColumnProvider("bookKeepingAccounts", I18n.i18n("CatalogProductsForm.BookKeepingAccountsColumn", "Bookkeeping accounts"), String.class, "productType.bookKeepingAccountCodes", true));
      }

      if (GlobalSettings.getInstance().isCoursesEnabled()) {
         list.add(new PropertyPathTableColumnProvider("course", I18n.i18n("CatalogProductsForm.course", "Course"), Integer.class, "course"));
      }

      if (OrganizationUnitSettings.getInstance().isWoltIntegrated()) {
         // The Wolt id is shown only for products marked as sold on Wolt; other rows get null and
         // stay blank.
         list.add(new PropertyPathTableColumnProvider("woltId", I18n.i18n("CatalogProductsForm.woltPosId", "Wolt Id"), String.class, "woltPosId", false) {
            @Override
            public Object getData(int rowIndex, Object object) {
               CatalogProduct catalogProduct = (CatalogProduct) object;
               return catalogProduct.getAdditionalProperties().isSoldOnWolt() ? catalogProduct.getWoltPosId() : null;
            }
         });
      }

      // Last-modified columns are appended after every other column.
      LastModifiedColumns.addTo(list);

      return list;
   }

   /**
    * Returns null, which drops the column, unless the description option on product types is
    * visible.
    */
   private PropertyPathTableColumnProvider descriptionOnProductTypesColumnProvider() {
      return GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible() ?
         new PropertyPathTableColumnProvider("description", I18n.i18n("CatalogProductsForm.DescriptionColumn", "Description"), String.class, "description", false) :
         null;
   }

   private static boolean isProductTypesVisible() {
      return GlobalSettings.getInstance().isProductTypesVisible();
   }

   /**
    * Chooses both the visibility check and the property path from one setting. With product types
    * visible, the column reads the catalog product's own "code" when CatalogProductForm shows its
    * code field. Otherwise it reads "productType.code" when ProductTypeForm shows its code field.
    */
   private static PropertyPathTableColumnProvider codeColumnProvider(Catalog catalog) {
      boolean isCodeEnabled = isProductTypesVisible() ?
            CatalogProductForm.isCodeFieldVisible() :
            ProductTypeForm.isCodeFieldVisible();

      String propertyPath = isProductTypesVisible() ? "code" : "productType.code";
      return isCodeEnabled ?
            new PropertyPathTableColumnProvider("code", I18n.i18n("CatalogProductsForm.CodeColumn", "Code"), String.class, propertyPath, false) :
            null;
   }

   /**
    * The input tax column exists only when product types are hidden, and it reads the tax from the
    * product type.
    */
   private static PropertyPathTableColumnProvider inputTaxColumnProvider(Catalog catalog) {
      return isProductTypesVisible() ?
            null :
            new PropertyPathTableColumnProvider("inputTax", I18n.i18n("CatalogProductsForm.InputTaxColumn", "Input tax"), TaxType.class, "productType.inputTaxType", false);
   }

   /**
    * The column is titled "Printers" but lists order preparation points, and it is created only
    * when the order preparation module is enabled.
    */
   private static OrderPreparationPointColumnProvider orderPreparationPointColumnProvider() {
      boolean useOrderPreparationPoints = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION);
      return useOrderPreparationPoints ?
            new OrderPreparationPointColumnProvider("printer", I18n.i18n("CatalogProductsForm.OrderPrinterColumn", "Printers"), Printer.class) :
            null;
   }

   /**
    * Writes each row's position as its sort order inside one transaction of the list session, then
    * rebuilds the table sorted by CatalogEntrySortComparator so the view shows the saved order.
    * For example, rows dragged into the order C, A, B get sort orders 0, 1 and 2. With column
    * sorting switched off in custom-order mode, the model list is normally the one used.
    */
   public void updateSortOrder() {
      Session listSession = getListSession();
      Transaction tx = listSession.beginTransaction();
      // When the user has sorted the table, the on-screen order is saved rather than the model
      // order.
      List<CatalogProduct> products = getSuperTable().isSorted() ?
            (List<CatalogProduct>) getSuperTable().getObjectsAsSortedByUser() :
            getListModel().getList();

      for (int i = 0; i < products.size(); i++) {
         CatalogProduct product = products.get(i);
         product.setSortOrder(i);
         product.save(listSession);
      }
      tx.commit();

      // Sorting a copy leaves the list taken from the table untouched while the new model is built
      // from it.
      List<CatalogProduct> modifiableList = new ArrayList<CatalogProduct>(products);
      Collections.sort(modifiableList, new CatalogEntrySortComparator());
      updateTable(createListModel(modifiableList));
   }

   /**
    * Exports only the products findWoltProducts returns for the active catalog. An IOException is
    * printed and reported to the user as a UserException.
    */
   private void createWoltXLS(PriceList priceList, File file) {
      CatalogProductWoltExporter exporter = new CatalogProductWoltExporter(priceList);
      try {
         // The products are read through the list session's DAO for the active catalog, so catalog
         // must be set.
         List<CatalogProduct> catalogProducts = CatalogProductDAO.getInstance(getListSession()).findWoltProducts(catalog);
         exporter.exportToExcelFile(file, catalogProducts);
      } catch (IOException e) {
         // The stack trace is printed, and the message then reaches the user as a UserException
         // carrying the IOException's text.
         e.printStackTrace();
         throw new UserException(I18n.i18n("CatalogProductsForm.WoltExportFailed", "Wolt export failed: {0}", e.getMessage()));
      }
   }

   /**
    * Joins the names of a product's non-deleted preparation points with ", ", and returns null
    * when none remain. For example, Kitchen, Bar (deleted) and Grill give ", Kitchen, Grill", and
    * substring(2) removes the leading separator to give "Kitchen, Grill".
    */
   private static class OrderPreparationPointColumnProvider extends AbstractTableColumnProvider {
      public OrderPreparationPointColumnProvider(String name, String title, Class dataClass) {
         super(name, title, dataClass);
      }

      public Object getData(int rowIndex, Object object) {
         Set<OrderPreparationPoint> orderPreparationPoints = ((CatalogProduct) object).getOrderPreparationPoints();
         StringBuilder stringBuilder = new StringBuilder();
         for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
            if (!orderPreparationPoint.isDeleted()) {
               stringBuilder.append(", ").append(orderPreparationPoint.getName());
            }
         }
         return stringBuilder.length() == 0 ? null : stringBuilder.substring(2);
      }
   }

   /**
    * Marked as privacy protected. The value is computed once for each ProductType object and kept
    * in that object's client properties. A separate "already calculated" flag is needed because
    * the stored value can itself be null, and a null value alone could not tell "not yet computed"
    * from "computed as null". The value is computed from the active catalog's inventory group for
    * unit value at the current time and then rounded.
    */
   private class InventoryUnitValueColumnProvider extends AbstractTableColumnProvider {
      public InventoryUnitValueColumnProvider(String name, String title, Class dataClass) {
         super(name, title, dataClass);
         setPrivacyProtected(true);
      }

      public Object getData(int rowIndex, Object object) {
         CatalogProduct catalogProduct = (CatalogProduct) object;
         ProductType productType = catalogProduct.getProductType();

         Money cachedInventoryUnitValue = (Money) productType.getClientProperty("InventoryUnitValue");
         // The comparison is by reference with Boolean.TRUE, which is the only value this class
         // stores in the flag.
         if (productType.getClientProperty("InventoryUnitValueAlreadyCalculated") != Boolean.TRUE) {
            Money inventoryUnitValue = productType.getUnitValue(catalog.getInventoryGroupForCalculatingUnitValue(), new Date());
            cachedInventoryUnitValue = inventoryUnitValue == null ? null : inventoryUnitValue.round();
            productType.putClientProperty("InventoryUnitValue", cachedInventoryUnitValue);
            productType.putClientProperty("InventoryUnitValueAlreadyCalculated", Boolean.TRUE);
         }
         return cachedInventoryUnitValue;
      }
   }

   /**
    * Compares by reference. Passing the same catalog object again does nothing. A different
    * catalog rebuilds every column for its price lists and empties the table until the next search
    * or category load.
    */
   public void setCatalog(Catalog catalog) {
      if (this.catalog == null || this.catalog != catalog) {
         this.catalog = catalog;
         refreshPriceLists();
         updateTable(new ArrayList());
      }
   }

   /**
    * The catalog is handed to the edit form before it is filled. The current category is handed
    * over afterwards, so a new product starts in the category being shown.
    */
   protected EditFormDecorator<CatalogProductForm> getEditFormDecorator() {
      return new EditFormDecoratorAdapter<CatalogProductForm>() {
         public void decorateBeforeUpdateForm(CatalogProductForm editForm) {
            editForm.setCatalog(catalog);
         }

         public void decorateAfterUpdateForm(CatalogProductForm form) {
            form.setCatalogCategory(catalogCategory);
         }
      };
   }

   /**
    * Rebuilds the whole column set, not only the price-list columns, because
    * getTableColumnProviders is run again in full.
    */
   public void refreshPriceLists() {
      getSuperTable().setTableColumnProviders(getTableColumnProviders(catalog));
   }

   /**
    * Loads both the new product and catalogCategory into the list session, adds the product to the
    * category's collection and saves the category in one transaction. The session's instance of
    * the product is then appended to the table. A category must have been set before this is
    * called.
    */
   protected void performAdd(CatalogProduct catalogProduct) {
      Session session = getListSession();
      catalogProduct = HibernateUtils.loadInSession(session, catalogProduct);
      catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);

      Transaction tx = session.beginTransaction();
      catalogCategory.getProducts().add(catalogProduct);
      catalogCategory.save(session);
      tx.commit();
      superTable.addObject(catalogProduct);
   }

   protected void handleActualDelete(boolean isHardDelete, List<CatalogProduct> selectedObjects) {
      // With a single catalog, product types are deleted or retired together with their products
      // (see performEntityDelete). Every type is therefore checked first, and the first one that
      // cannot be deleted aborts the whole deletion before any row is touched.
      if (GlobalSettings.getInstance().getMaxNumberOfCatalogs() == 1) {
         for (CatalogProduct catalogProduct : selectedObjects) {
            if (!ProductFormUtils.isProductTypeDeletable(catalogProduct.getProductType(), getListSession(), this)) {
               return;
            }
         }
      }

      // The callback does nothing on success.
      super.handleActualDelete(isHardDelete, selectedObjects, new DeletionCallback() {
         public void onDeletionSuccess() {
         }
      });
   }

   /**
    * The product type is read before the base delete, because a hard delete is followed by
    * clearing the product's link to it. The return value is the base class's result whichever
    * branch runs on the type.
    */
   protected boolean performEntityDelete(Entity entity, boolean isHardDelete, Session session) {
      CatalogProduct catalogProduct = (CatalogProduct) entity;
      ProductType productType = catalogProduct.getProductType();
      boolean wasHardDeleted = super.performEntityDelete(entity, isHardDelete, session);
      if (wasHardDeleted) {
         catalogProduct.setProductType(null);
      }
      // Only in single-catalog mode does the product type follow its product. With product types
      // visible, a purchased or manufactured type is kept and only its selling flag is cleared.
      // Any other type is deleted in the same way as the product, either hard or soft.
      if (GlobalSettings.getInstance().getMaxNumberOfCatalogs() == 1) {
         if (GlobalSettings.getInstance().isProductTypesVisible() && (productType.isPurchasing() || productType.isManufactured())) {
            // Purchased or manufactured product types are kept; only the selling flag is cleared.
            productType.setSelling(false);
            productType.save(session);
         } else {
            if (isHardDelete) {
               productType.delete(session);
            } else {
               productType.setDeleted(true);
               productType.save(session);
            }
         }
      }
      return wasHardDeleted;
   }

   /**
    * Undeleting a product always clears the deleted flag on its product type too, before the base
    * class undeletes the product itself.
    */
   protected void performSoftDeletableUndelete(SoftDeletable softDeletable) {
      CatalogProduct catalogProduct = (CatalogProduct) softDeletable;
      catalogProduct.getProductType().setDeleted(false);
      super.performSoftDeletableUndelete(softDeletable);
   }

   // Listener section.

   public void addCatalogProductsFormListener(CatalogEntryFormListener l) {
      // Listeners registered here are told about each catalog product just before it is deleted.
      listenerList.add(CatalogEntryFormListener.class, l);
   }

   protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
      // Each listener is called before the base delete runs, so it still sees the product in its
      // current state.
      for (CatalogEntryFormListener listener : listenerList.getListeners(CatalogEntryFormListener.class)) {
         listener.beforeEntryDeleted((CatalogProduct) deletable);
      }
      return super.performDelete(deletable, isHardDelete);
   }

   public CatalogProduct getSelectedCatalogProduct() {
      return (CatalogProduct) getSuperTable().getSelectedObject();
   }

   public void setSelectedCatalogProduct(CatalogProduct catalogProduct) {
      getSuperTable().setSelectedItem(catalogProduct);
   }

   /**
    * Moves the given products to another category and removes them from the table.
    * @param newCategory New product category.
    * @param catalogProducts Products to move into the new category.
    */
   public void moveProductsToAnotherCategory(CatalogCategory newCategory, List<CatalogProduct> catalogProducts) {
      Transaction tx = getListSession().beginTransaction();

      for (CatalogProduct catalogProduct : catalogProducts) {

         if (!newCategory.getProducts().contains(catalogProduct)) {
            newCategory.getProducts().add(catalogProduct);
            getSuperTable().getSuperTableModel().removeElement(catalogProduct);
         }
      }
      tx.commit();
   }

   // Merge / join two products into one.
   private void joinCatalogProductAction() {
      if (getSuperTable().getSelectedObject() == null) {
         return;
      }

      Session session = HibernateUtils.createSession();
      try {
         // The kept product is loaded into the join session, so the picker and the merge start
         // from that session's copy.
         final CatalogProduct catalogProduct = HibernateUtils.loadInSession(session, (CatalogProduct) getSuperTable().getSelectedObject());
         JPanel panel = new JPanel(new BorderLayout(5, 5));
         final JCatalogProductField productField = new JCatalogProductField(catalogProduct.getCatalog());
         productField.setOptionFilter(new OptionFilter<CatalogProductSummary>() {
            @Override
            public boolean accept(CatalogProductSummary option) {
               // Hides the kept product from the choices by id, so a product cannot be joined with
               // itself.
               return !catalogProduct.getId().equals(option.getId());
            }
         });
         panel.add(productField, BorderLayout.CENTER);

         JOkCancel okCancel = new JOkCancel();
         panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
         Dimension d = panel.getPreferredSize();
         // The panel's width is fixed at 400 pixels, and its height comes from the layout.
         panel.setPreferredSize(new Dimension(400, (int) d.getHeight()));

         final MgDialog dialog = MgWidgetUtils.createDialog(this, I18n.i18n("CatalogProductsForm.JoinWith", "Join with"), true, panel);
         okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               dialog.dispose();
               if ("OK".equals(e.getActionCommand())) {
                  // The picked product is loaded in the same join session; null means the field
                  // holds no valid product.
                  CatalogProduct catalogProductToDelete = productField.getCatalogProduct(session);
                  if (catalogProductToDelete == null) {
                     throw new FieldValidationException(I18n.i18n("CatalogProductsForm.EnterCatalogProduct", "Please enter a valid product"), productField);
                  }

                  // Ask for confirmation.
                  if (MgOptionPane.showConfirmDialog(
                        CatalogProductsForm.this,
                        I18n.i18n(
                              "CatalogProductsForm.JoinConfirmMessage",
                              "Products will be joined and {0} (which you have just selected) will be deleted afterwards. Are you sure you wish to continue?",
                              catalogProductToDelete.getName()),
                        I18n.i18n("CatalogProductsForm.JoinConfirmTitle", "Confirmation"),
                        MgOptionPane.OptionType.OK_CANCEL_OPTION)
                     == MgOptionPaneAnswer.OK) {
                     // The product picked in the dialog is the one merged away and deleted; the
                     // product selected in the table survives.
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
    * The shortcut check runs first, so a product used in catalog shortcuts throws before any
    * database change. Both products are then reloaded into a new session. When they share a
    * product type, the catalog products are merged and an inventory recalculation request for that
    * type is saved. When their types differ, the types are merged instead. After the commit, the
    * kept product is refreshed in the list session and the deleted one is removed from the table
    * model.
    */
   private void doMergeProducts(CatalogProduct catalogProductToDelete, CatalogProduct catalogProduct) {
      validateCatalogShortcuts(catalogProductToDelete);
      Session session = HibernateUtils.createSession();
      try {
         Transaction tx = session.beginTransaction();
         try {
            CatalogProduct catalogProductToKeep = HibernateUtils.loadInSession(session, catalogProduct);
            catalogProductToDelete = HibernateUtils.loadInSession(session, catalogProductToDelete);

            if (catalogProductToDelete.getProductType().equals(catalogProductToKeep.getProductType())) {
               catalogProductToDelete.mergeInto(catalogProductToKeep, session);
               // The request is saved in the same transaction, so it exists only if the merge
               // commits. Its lower date bound is DateUtils.MIN_DATE.
               RecalculateProductInventoryEventsRequest recalculateRequest = new RecalculateProductInventoryEventsRequest(new Date(), catalogProductToKeep.getProductType(), DateUtils.MIN_DATE);
               recalculateRequest.save(session);
            } else {
               catalogProductToDelete.getProductType().mergeInto(catalogProductToKeep.getProductType(), session);
            }
            tx.commit();
         } finally {
            // Rolls back only when the commit was not reached, for example when a merge threw;
            // that exception still propagates to the caller.
            if (tx.isActive()) {
               tx.rollback();
            }
         }
      } finally {
         session.close();
      }

      // Refreshes the kept product in the list session, so the table shows the merged state.
      getListSession().refresh(HibernateUtils.loadInSession(getListSession(), catalogProduct));
      getSuperTable().getSuperTableModel().removeElement(catalogProductToDelete);
   }

   /**
    * Walks every shortcut page of the product's catalog and compares each entry's id with the
    * product's id. The first match throws a UserException that names the product.
    */
   private void validateCatalogShortcuts(CatalogProduct catalogProductToDelete) {
      for(CatalogShortcutPage page : catalogProductToDelete.getCatalog().getProductSelectorPages()) {
         Map<Point, CatalogEntry> catalogEntries = page.getCatalogEntries();
         for (CatalogEntry catalogEntry : catalogEntries.values()) {
            if (catalogEntry.getId().equals(catalogProductToDelete.getId())) {
               throw new UserException(I18n.i18n("CatalogProductsForm.CanNotMergeDueToCatalogShortcut", "Can not merge because product {0} is used in catalog shortcuts", catalogProductToDelete.getName()));
            }
         }
      }

   }

   /**
    * Returns null, which leaves the column out, when Drinkomatic is not in use.
    */
   private static TableColumnProvider getDrinkomaticIndicesColumnProvider(String name, String title) {
      if (VendingMachineSettingsHelper.isDrinkomaticInUse()) {
         return new DrinkomaticIndicesColumnProvider(name, title);
      }
      return null;
   }

   /**
    * Renders the product's Drinkomatic button map as "index" or "indexxcount", separated by
    * commas. For example, {3→1, 5→2} gives "3, 5x2". The order follows the map's iteration order.
    */
   private static class DrinkomaticIndicesColumnProvider extends AbstractTableColumnProvider {
      public DrinkomaticIndicesColumnProvider(String name, String title) {
         super(name, title, String.class);
      }

      public Object getData(int rowIndex, Object object) {
         CatalogProduct product = (CatalogProduct) object;
         StringBuilder sb = new StringBuilder();
         Iterator<Map.Entry<Integer, Integer>> it = product.getDrinkomaticButtonIndices().entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            sb.append(entry.getKey());
            if (entry.getValue() > 1) {
               sb.append('x').append(entry.getValue());
            }
            // The separator is added only between entries, so no trailing ", " appears.
            if (it.hasNext()) {
               sb.append(", ");
            }
         }
         return sb.toString();
      }
   }

   /**
    * Supplies the "select at least two" message and ties the shared multi-edit action to this
    * form's table.
    */
   private class EditMultipleCatalogProductsAction extends EditMultipleRecordsAction {

      public String getSelectAtLeastTwoMessage() {
         return I18n.i18n("CatalogProductsForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products.");
      }

      @Override
      public JSuperTable getSuperTable() {
         return CatalogProductsForm.this.superTable;
      }
   }

   /**
    * Captures the selection, then opens the preparation points dialog with a session that lists
    * the available points. That session is closed after the modal dialog returns. The actual
    * saving is done by PreparationPointModifier in a session it opens itself.
    */
   private class ChangePreparationPointsAction extends MgAction {

      public ChangePreparationPointsAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangePreparationPointsAction", "Change preparation points"));
      }

      @Override
      public void performAction(ActionEvent e) {
         Collection<CatalogProduct> selectedObjects = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();

         Session session = HibernateUtils.createSession();
         try {
            new PreparationPointsChangeDialog(CatalogProductsForm.this,
                  session,
                  new PreparationPointModifier(session, selectedObjects)).setVisible(true);
         } finally {
            session.close();
         }
      }
   }

   /**
    * Yes stores true and No stores false; Cancel leaves everything unchanged. The new value is
    * saved on copies loaded into a fresh session, and the same value is then set on the table's
    * own objects so the view shows it without a reload.
    */
   private class ChangeIsVisibleInPosStatisticsAction extends MgAction {

      public ChangeIsVisibleInPosStatisticsAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeIsVisibleInPosStatisticsAction", "Change visible in POS statistics"));
      }

      @Override
      public void performAction(ActionEvent e) {
         MgOptionPaneAnswer answer = showChangeIsVisibleInPosStatisticsDialog();
         if (answer.equals(MgOptionPaneAnswer.CANCEL)) {
            return;
         }

         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            // Copies of the selected products are loaded into the new session, so the table's list
            // session is not used for the save.
            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);

            Transaction tx = session.beginTransaction();
            for (CatalogProduct catalogProduct : catalogProducts) {
               catalogProduct.setVisibleInPOSStatistics(answer.equals(MgOptionPaneAnswer.YES));
               catalogProduct.save(session);
            }
            tx.commit();

            // Runs only after a successful commit, because an exception from the save skips this
            // loop.
            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               catalogProduct.setVisibleInPOSStatistics(answer.equals(MgOptionPaneAnswer.YES));
            }
         } finally {
            session.close();
         }
      }

      private MgOptionPaneAnswer showChangeIsVisibleInPosStatisticsDialog() {
         return MgOptionPane.showConfirmDialog(CatalogProductsForm.this,
               I18n.i18n("ChangeIsVisibleInPosStatisticsAction.Message", "Should selected products be visible in POS statistics?"),
               I18n.i18n("ChangeIsVisibleInPosStatisticsAction.Tile", "Change multiple products"),
               MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
               MgOptionPane.MessageType.PLAIN_MESSAGE);
      }
   }

   /**
    * Yes makes quantities decimal and No makes them whole for every selected product.
    */
   private class ChangeIsQuantityDecimalAction extends BooleanChangeAction {

      public ChangeIsQuantityDecimalAction() {
         super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsDecimalQuantity", "Change if quantity is decimal"));
      }

      @Override
      String getDialogMessage() {
         return I18n.i18n("ChangeIsQuantityDecimalAction.Message", "Should selected products be changed to decimal quantity?");
      }

      @Override
      void changeCatalogProduct(CatalogProduct catalogProduct, boolean newValue) {
         catalogProduct.setQuantityDecimal(newValue);
      }
   }

   /**
    * The answer value is not used here: both Yes and No apply the removal, and only Cancel
    * prevents it.
    */
   private class RemoveMetricSuffixFromNameAction extends BooleanChangeAction {
      public RemoveMetricSuffixFromNameAction() {
         super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.RemoveMetricFromNameSuffix", "Remove metric from product name"));
      }

      @Override
      String getDialogMessage() {
         return I18n.i18n("RemoveMetricSuffixFromNameAction.Message", "Should remove product metric from product name for selected products?");
      }

      @Override
      void changeCatalogProduct(CatalogProduct catalogProduct, boolean newValue) {
         catalogProduct.tryRemoveMetricFromButtonTextMobileNameAndPreparationName();
      }
   }

   /**
    * Removes the metric first and then the amount, from the button text, mobile name and
    * preparation name.
    */
   private class RemoveAmountMetricSuffixFromNameAction extends BooleanChangeAction {
      public RemoveAmountMetricSuffixFromNameAction() {
            super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.RemoveAmountAndMetricFromNameSuffix", "Remove amount and metric from product name"));
      }

      @Override
      String getDialogMessage() {
         return I18n.i18n("RemoveAmountMetricSuffixFromNameAction.Message", "Should remove product amount and metric from product name for selected products?");
      }

      @Override
      void changeCatalogProduct(CatalogProduct catalogProduct, boolean newValue) {
         catalogProduct.tryRemoveMetricFromButtonTextMobileNameAndPreparationName();
         catalogProduct.tryRemoveAmountFromButtonTextMobileNameAndPreparationName();
      }
   }

   /**
    * Shared flow for the Yes/No/Cancel bulk edits. The answer is turned into a boolean, and
    * changeCatalogProduct is applied twice: first to copies that are saved in a new session, then
    * to the table's objects after the commit. Subclasses must therefore give the same result on
    * both instances.
    */
   private abstract class BooleanChangeAction extends MgAction {
      public BooleanChangeAction(ActionI18n actionI18n) {
         super(ActionGroup.EDIT, actionI18n);
      }

      abstract String getDialogMessage();

      public void performAction(ActionEvent e) {
         MgOptionPaneAnswer answer = showDialog();
         if (answer.equals(MgOptionPaneAnswer.CANCEL)) {
            return;
         }

         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);

            Transaction tx = session.beginTransaction();
            for (CatalogProduct catalogProduct : catalogProducts) {
               changeCatalogProduct(catalogProduct, answer.equals(MgOptionPaneAnswer.YES));
               catalogProduct.save(session);
            }
            tx.commit();

            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               changeCatalogProduct(catalogProduct, answer.equals(MgOptionPaneAnswer.YES));
            }
         } finally {
            session.close();
         }
      }

      abstract void changeCatalogProduct(CatalogProduct catalogProduct, boolean newValue);

      MgOptionPaneAnswer showDialog() {
         return MgOptionPane.showConfirmDialog(CatalogProductsForm.this,
               getDialogMessage(),
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.Title", "Change multiple products"),
               MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
               MgOptionPane.MessageType.PLAIN_MESSAGE);
      }

   }

   /**
    * Offers the selling tax types loaded through a new session, sets the chosen type on every
    * selected product and logs each change. A null choice is stored as is and logged with a fixed
    * label in place of the tax name. If the commit is not reached, the transaction is rolled back
    * and the table objects keep their old tax.
    */
   private class ChangeOutputTaxAction extends MgAction {

      public ChangeOutputTaxAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeOutputTax", "Change output tax"));
      }

      @Override
      public void performAction(ActionEvent e) {
         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            // The dialog is shown while the session is open, because the tax type list is read
            // through it.
            TaxType newTaxType = showOptionPane(session);

            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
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

            // Table objects are updated only after the commit has succeeded.
            for (CatalogProduct selectedCatalogProduct : selectedCatalogProducts) {
               selectedCatalogProduct.setTaxType(newTaxType);
            }

         } finally {
            session.close();
         }
      }

      private TaxType showOptionPane(Session session) {
         List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findSelling();
         return MgOptionPane.showTaxTypeInputDialog(CatalogProductsForm.this,
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectTaxTypeDialog.Message", "Choose new tax type"),
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectTaxTypeDialog.Title", "Change of selling tax"),
               taxTypes);
      }

   }

   /**
    * The group is changed on each product's product type rather than on the catalog product. Any
    * other catalog product that shares one of these types therefore sees the change too.
    */
   private class ChangeProductGroupAction extends MgAction {

      public ChangeProductGroupAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeProductTypeGroup", "Change product type group"));
      }

      @Override
      public void performAction(ActionEvent e) {
         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            ProductTypeGroup newproductTypeGroup = showOptionPane();

            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  catalogProduct.getProductType().setProductTypeGroup(newproductTypeGroup);
                  catalogProduct.getProductType().save(session);
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }

            for (CatalogProduct selectedCatalogProduct : selectedCatalogProducts) {
               selectedCatalogProduct.getProductType().setProductTypeGroup(newproductTypeGroup);
            }

         } finally {
            session.close();
         }
      }

      /**
       * Any value the dialog returns, null included, is applied as the new group.
       */
      private ProductTypeGroup showOptionPane() {
         return MgOptionPane.showProductTypeGroupDialog(CatalogProductsForm.this,
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectProductTYpeGroupDialog.Message", "Choose new product type group"),
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectProductTYpeGroupDialog.Title", "Change of product type group"));
      }
   }

   /**
    * The choices are the preparation points of the default party. A null choice clears the primary
    * point and is logged with a fixed label instead of a name. The session is rolled back if the
    * commit is not reached.
    */
   private class ChangePrimaryOrderPreparationPointAction extends MgAction {

      public ChangePrimaryOrderPreparationPointAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangePrimaryPreparationPoint", "Change primary order preparation point"));
      }

      public void performAction(ActionEvent e) {
         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            OrderPreparationPoint orderPreparationPoint = showOptionPane(session);

            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  catalogProduct.setPrimaryOrderPreparationPoint(orderPreparationPoint);
                  catalogProduct.save(session);
                  JTableAndEditForm.LOG.info(I18n.i18n("CatalogProductsForm.EditMultipleRecords.PrimaryPreparationPointLogMessage",
                        "Primary preparation point change on {0} to {1}",
                        catalogProduct.getName(),
                        orderPreparationPoint == null ? "Prazno" : orderPreparationPoint.getName()));
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }

            for (CatalogProduct selectedCatalogProduct : selectedCatalogProducts) {
               selectedCatalogProduct.setPrimaryOrderPreparationPoint(orderPreparationPoint);
            }

         } finally {
            session.close();
         }
      }

      private OrderPreparationPoint showOptionPane(Session session) {
         List<OrderPreparationPoint> preparationPoints = OrderPreparationPointDAO.getInstance(session).find(Party.defaultParty());
         return MgOptionPane.showOrderPreparationPointDialog(CatalogProductsForm.this,
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectPrimaryPreparationPoint.Message", "Choose new primary preparation point"),
               I18n.i18n("CatalogProductsForm.EditMultipleRecords.SelectPrimaryPreparationPoint.Title", "Change of selling tax"),
               preparationPoints);
      }
   }

   /**
    * Asks for a whole number and gives each selected product a new Discount built from it. For
    * example, entering 15 stores Discount(new BigDecimal(15)). A null answer means the dialog was
    * cancelled and nothing changes.
    */
   private class ChangeMaximumDiscountAction extends MgAction {

      public ChangeMaximumDiscountAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeMaximumDiscountAction", "Change maximum discount"));
      }

      @Override
      public void performAction(ActionEvent e) {
         Integer maxDiscount = getNewMaxDiscountValue();
         if (maxDiscount == null) {
            return;
         }

         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
            try {
               for (CatalogProduct catalogProduct : catalogProducts) {
                  // A separate Discount object is created for each product, so no two products
                  // share one instance.
                  catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscount)));
                  catalogProduct.save(session);
               }
               tx.commit();
            } finally {
               if (tx.isActive()) {
                  tx.rollback();
               }
            }

            for (CatalogProduct catalogProduct : selectedCatalogProducts) {
               catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscount)));
            }
         } finally {
            session.close();
         }
      }

      /**
       * The dialog's numeric arguments are passed unchanged to
       * NumberInputDialog.showIntegerInputDialog.
       */
      private Integer getNewMaxDiscountValue() {
         InputDialogAnswer<Integer> answer = NumberInputDialog.showIntegerInputDialog(
               CatalogProductsForm.this,
               I18n.i18n("CatalogProductsForm.ChangeMaximumDiscountAction.DialogMessage", "Enter maximum discount value:"),
               0,
               4);
         return answer.getValue();
      }
   }

   /**
    * Stores the course as the position of the chosen name in the configured course list. A null
    * result from the dialog leaves all products unchanged.
    */
   private class ChangeCourseAction extends MgAction {

      public ChangeCourseAction() {
         super(ActionGroup.EDIT, I18n.actionI18n("CatalogProductsForm.EditMultipleRecords.ChangeCourseAction", "Change course"));
      }

      @Override
      public void performAction(ActionEvent e) {

         Integer course = showOptionPane();
         if (course == null) {
            return;
         }

         Collection<CatalogProduct> selectedCatalogProducts = (Collection<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getSelectedObjects();
         Session session = HibernateUtils.createSession();
         try {
            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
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
       * The first course is the preselected choice, so at least one course must be configured.
       * indexOf turns the chosen name into its position: with ["Starter", "Main", "Dessert"],
       * choosing "Main" gives 1. If two courses have the same name, the first one's position is
       * used.
       */
      private Integer showOptionPane() {
         List<String> courses = GlobalSettings.getInstance().getCourses();
         String courseName = MgOptionPane.showComboBoxDialog(CatalogProductsForm.this,
               I18n.i18n("CatalogProductsForm.ChangeCourseAction.Message", "Select course for selected products:"),
               I18n.i18n("CatalogProductsForm.ChangeCourseAction.Title", "Change course for multiple products"),
               courses, courses.get(0),
               new DefaultListCellRenderer());
         return (courseName == null) ? null : courses.indexOf(courseName);
      }

   }

   /**
    * Holds the selected products until the dialog's OK. setPreparationPoints then saves in a
    * session it opens itself, mirrors the same change onto the table's objects, and asks the table
    * to redraw those rows.
    */
   private class PreparationPointModifier {
      private Session session;
      private Collection<CatalogProduct> selectedCatalogProducts;

      public PreparationPointModifier(Session session, Collection<CatalogProduct> selectedCatalogProducts) {
         this.session = session;
         this.selectedCatalogProducts = selectedCatalogProducts;
      }

      /**
       * The new set replaces the old one entirely, so an empty selection removes every preparation
       * point from the selected products.
       */
      public void setPreparationPoints(List<OrderPreparationPoint> preparationPoints) {
         Session session = HibernateUtils.createSession();
         try {
            List<CatalogProduct> catalogProducts = HibernateUtils.loadInSession(session, selectedCatalogProducts);
            Transaction tx = session.beginTransaction();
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

         // Runs after the session is closed, and only when no exception occurred before it.
         superTable.updateObjects(selectedCatalogProducts);
      }

      /**
       * Clears the existing set and then adds the chosen points, keeping the product's own set
       * instance rather than replacing it.
       */
      private void replacePreparationPoints(List<OrderPreparationPoint> preparationPoints, CatalogProduct catalogProduct) {
         Set<OrderPreparationPoint> orderPreparationPoints = catalogProduct.getOrderPreparationPoints();
         orderPreparationPoints.clear();
         orderPreparationPoints.addAll(preparationPoints);
      }
   }

   /**
    * Modal dialog that lists every non-deleted preparation point across all organization units. OK
    * passes the chosen points to the modifier, and either button closes the dialog.
    */
   private class PreparationPointsChangeDialog extends MgDialog {

      private JPanel mainPanel = new JPanel(new BorderLayout());

      private OkCancelPanel okCancelPanel;
      private JSelectListField preparationPointsSelectListField = new JSelectListField();

      public PreparationPointsChangeDialog(JComponent owner, Session session, final PreparationPointModifier modifier) {
         super(owner, I18n.i18n("ServicePointsTable.ReplaceDialog.Title", "Replace"), true);

         preparationPointsSelectListField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
               OrderPreparationPoint orderPreparationPoint = (OrderPreparationPoint) obj;
               // Shown as the name followed by the organization unit in parentheses, with no space
               // between them, for example "Kitchen(Store)".
               return orderPreparationPoint.getName() + "(" + orderPreparationPoint.getOrganizationUnit().getName() + ")";
            }
         });
         preparationPointsSelectListField.setOptions(findPreparationPoints(session));
         mainPanel.add(preparationPointsSelectListField);

         okCancelPanel = new OkCancelPanel(mainPanel);
         okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               if ("OK".equals(e.getActionCommand())) {
                  modifier.setPreparationPoints(preparationPointsSelectListField.getSelectedOptions());
               }
               dispose();
            }
         });
         setContentPane(okCancelPanel);
      }

      /**
       * Deleted preparation points are filtered out here, so they cannot be assigned.
       */
      private List<OrderPreparationPoint> findPreparationPoints(Session session) {
         List<OrderPreparationPoint> list = new ArrayList<OrderPreparationPoint>();
         for(OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session).findAll()) {
            if (!orderPreparationPoint.isDeleted()) {
               list.add(orderPreparationPoint);
            }
         }
         return list;
      }
   }

   /**
    * Shows the bill of materials report for the products in the table.
    */
   private class BillOfMaterialAction extends SuperTableAction {

      public BillOfMaterialAction() {
         super(ActionGroup.FILE, I18n
               .actionI18n("ProductTypesForm.BillOfMaterials", "Bill of materials", "", "Prints bill of material components for products in table."), false);
      }

      public void performAction(ActionEvent e) {
         // Product types are taken from the table when the action starts, so the report covers the
         // rows in their on-screen order at that moment.
         final List<ProductType> list = getProductTypes();

         final BillOfMaterialReportOptionsForm form = new BillOfMaterialReportOptionsForm();
         OkCancelPanel okCancelPanel = new OkCancelPanel(form);
         final MgDialog dialog = new MgDialog(CatalogProductsForm.this, I18n.i18n("ProductTypesForm.BillOfMaterials"), true, okCancelPanel);
         // Closing the window disposes the dialog just as the buttons do.
         dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
         okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               if ("OK".equals(e.getActionCommand())) {
                  // The report's checked exceptions are rethrown as RuntimeException, so a failure
                  // leaves this listener before the dispose below.
                  try {
                     BillOfMaterialReport report = new BillOfMaterialReport(list, form.getOptions());
                     JasperUtils.showReport(CatalogProductsForm.this, I18n.i18n("ProductTypesForm.BillOfMaterialsReportTitle"), report.getJasperPrint());
                  } catch (JRException e1) {
                     throw new RuntimeException(e1);
                  } catch (ColumnBuilderException e1) {
                     throw new RuntimeException(e1);
                  } catch (ClassNotFoundException e1) {
                     throw new RuntimeException(e1);
                  }
               }
               dialog.dispose();
            }
         });
         dialog.setVisible(true);
      }

      /**
       * Adds one entry per table row, so a product type shared by several catalog products appears
       * more than once.
       */
      private List<ProductType> getProductTypes() {
         List<ProductType> productTypeList = new ArrayList<ProductType>();
         List<CatalogProduct> catalogProductList = (List<CatalogProduct>) CatalogProductsForm.this.getSuperTable().getObjectsAsSortedByUser();
         for (CatalogProduct catalogProduct : catalogProductList) {
            productTypeList.add(catalogProduct.getProductType());
         }

         return productTypeList;
      }
   }
}
