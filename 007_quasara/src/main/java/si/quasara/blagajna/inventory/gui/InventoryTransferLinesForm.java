/*
 * Edits the lines of a stock transfer between two inventories as a table with a row edit form,
 * barcode-driven adding, drag-and-drop import, a totals footer and a printable report. The owning
 * screen pushes the header data in through the setters: source and target inventory, transfer
 * date, description, number, dispatcher and receiver. setDate and setFromInventory refresh the
 * table, so the computed stock and value columns are read again. Those computed values are cached
 * on each line as client properties keyed by source inventory id and date millis. Adding and
 * printing both require two distinct, non-null inventories. Printing first asks for code and
 * price-list options, then fills the shared report parameter map that the report columns read.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.ImportHandler;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.TransferUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.PriceListColumnProvider;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;

/**
 * Table of InventoryTransferLine rows whose rows are edited with an InventoryTransferLineForm.
 */
public class InventoryTransferLinesForm extends JTableAndEditForm<InventoryTransferLineForm, InventoryTransferLine>
    implements HasSetEnabled {

  /**
   * Source inventory, given to each edit form this class creates and used for every stock and
   * value lookup; while it is null those columns and totals stay empty.
   */
  private Inventory fromInventory;
  /**
   * Transfer date; while it is null, lookups use the current time and no result is cached on the
   * lines.
   */
  private Date date;
  private Inventory toInventory;
  /**
   * Set only in handlePrint from the options dialog, so it stays null until the first print; it is
   * read only by the net price report columns through getNetUnitPrice.
   */
  private PriceList priceList;
  private String description;
  /**
   * May be null, in which case the report prints an empty number.
   */
  private DocumentNumber number;
  /**
   * Stays null when the organization unit has no catalog; then there is no footer and no listener
   * that recomputes totals.
   */
  private TotalsForm totalsForm;

  /**
   * Registered in addNotify and removed in removeNotify, so scans reach this form only while it is
   * displayed.
   */
  private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {

    @Override
    public void barcodeScanned(final BarcodeScannedEvent event) {

      // A scan starts an add only when adding is allowed and this form's frame is the selected
      // one, so one scan does not add a line to every open transfer form at once.
      if (getAddAction().isEnabled()
          && MgWidgetUtils.isAncestorFrameSelected(InventoryTransferLinesForm.this)) {
        // Uses the decorator overload so the scanned barcode is applied to the edit form once the
        // form has been populated.
        handleAdd(new EditFormDecoratorAdapter<InventoryTransferLineForm>() {

          @Override
          public void decorateAfterUpdateForm(InventoryTransferLineForm editForm) {

            editForm.setProductFromBarcode(event.getBarcode());
          }
        });
      }
    }
  };
  private PartySummary dispatcherPartySummary;
  private PartySummary receiver;

  public InventoryTransferLinesForm() {

    super(I18n.i18n("InventoryTransferLinesForm.Title", "Inventory transfer lines"), null, true,
          false, true, true);

    // Lines can be reordered by dragging; the row header shows model indexes (see below), so row
    // numbers follow the list order and not the sorted view.
    getSuperTable().setRowMovingEnabled(true);

    setReportFilename("/si/quasara/blagajna/inventory/report/InventoryTransferReport.jasper");

    setReportColumns(createReportColumns());

    Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
    if (catalog != null) {

      // One total label is created per price list of the catalog; see TotalsForm.
      totalsForm = new TotalsForm(catalog.getPriceLists());

      getSuperTable().setTableFooter(totalsForm);

      // Any model change, including the fireTableDataChanged calls in setDate and
      // setFromInventory, recomputes the footer totals.
      getSuperTable().getTable().getModel()
                     .addTableModelListener(new TableModelListener() {

                       @Override
                       public void tableChanged(TableModelEvent e) {

                         totalsForm.updateTotals();
                       }
                     });
    }

    getSuperTable().setImportHandler(new ImportHandler() {

      // Accepts a dropped list if at least one element carries a product type id.
      @Override
      public boolean canHandleImport(List list) {

        for (Object o : list) {
          if (TransferUtils.canExtractProductTypeId(o)) {
            return true;
          }
        }
        return false;
      }

      // Each element with a product type id becomes a new line, and elements without one are
      // skipped. The quantity defaults to zero when the element has none. Example: three dropped
      // items, one without an id, add two lines and return true.
      @Override public boolean handleImport(List list) {

        boolean success = false;
        for (Object o : list) {
          if (TransferUtils.canExtractProductTypeId(o)) {
            Long productTypeId = TransferUtils.extractProductTypeId(o);
            BigDecimal amount = TransferUtils.canExtractQuantity(o) ? TransferUtils.extractQuantity(o).getAmount()
                                                                    : BigDecimal.ZERO;

            // The product type is loaded through the table's list session so the line refers to a
            // managed entity.
            ProductType productType = (ProductType) getListSession().load(
                ProductType.class, productTypeId);
            getSuperTable().addObject(new InventoryTransferLine(productType, amount));

            success = true;
          }
        }
        return success;
      }
    });

    // The cast assumes the table's row header is a RowNumberRowHeader.
    MgTable.RowNumberRowHeader rowHeader = (MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader();
    rowHeader.setShowModelIndexes(true);
  }

  @Override
  protected JSuperTable createSuperTable() {

    return new JSuperTable(getTableColumnProviders());
  }

  /**
   * The edit form receives the source inventory that is current at the moment it is created.
   */
  @Override protected InventoryTransferLineForm createEditForm() {

    return new InventoryTransferLineForm(fromInventory);
  }

  @Override public void addNotify() {

    super.addNotify();
    BarcodeScanner.getInstance()
                  .addBarcodeScannerListener(barcodeScannerListener);
  }

  @Override public void removeNotify() {

    super.removeNotify();
    BarcodeScanner.getInstance()
                  .removeBarcodeScannerListener(barcodeScannerListener);
  }

  /**
   * Throws BusinessException before showing any dialog when the inventories are invalid or there
   * are no lines; cancelling the options dialog returns null and prints nothing.
   */
  @Override protected void handlePrint() {

    validateSelectedInventories();

    if (getSuperTable()
        .getSuperTableModel()
        .getRowCount() == 0) {
      throw new BusinessException(I18n.i18n(
          "InventoryTransferLinesForm.EmptyTransferLinesValidation", "Transfer lines can not be empty!"));
    }

    CodeAndPriceListProductPrintingOptions options =
        CodeAndPriceListProductPrintingOptionsForm.showDialog(this, I18n.i18n(
            "InventoryTransferLinesForm.CodingOptionsDialogTitle", "Code printing selection"));
    if (options != null) {

      // This is the same map the report column providers read for showCode and showBarcode, so
      // both flags must be put before super.handlePrint renders the rows.
      Map<String, Object> parameters = getReportParameterMap();
      parameters.put("title", "Prenos med skladišči");
      parameters.put("date", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
      parameters.put("transferDate", I18n.i18n(date, DateFormatKey.SHORT_DATETIME_ZEROPAD));
      // Inventory names get their organization unit in parentheses when one exists, for example
      // "Central (Unit A)", otherwise just "Central".
      parameters.put("fromInventory", fromInventory.getName() +
                                      (fromInventory.getOrganizationUnit() == null
                                          ? ""
                                          : " (" + fromInventory.getOrganizationUnit()
                                                                .getName() + ")"));
      parameters.put("toInventory", toInventory.getName() +
                                    (toInventory.getOrganizationUnit() == null ? "" : " (" +
                                                                                      toInventory.getOrganizationUnit()
                                                                                                 .getName() + ")"));
      parameters.put("dispatcher", dispatcherPartySummary == null ? "" : dispatcherPartySummary.getName());
      parameters.put("receiver", receiver == null ? "" : receiver.getName());
      parameters.put("showCode", options.isCodeVisible());
      parameters.put("showBarcode", options.isEanCodeVisible());
      // The date is shown only when the default party's isMNZ flag is false.
      parameters.put("showDate", !Party.defaultParty()
                                       .isMNZ());
      parameters.put("description", description);
      parameters.put("number",
                     number == null ? "" : number.getFullNumber());

      // Code wins when both options are chosen; when neither is chosen no codeLabel is put here.
      if (options.isCodeVisible()) {
        parameters.put("codeLabel", "Šifra");
      } else if (options.isEanCodeVisible()) {
        parameters.put("codeLabel", "Črtna koda");
      }

      // Stored before printing because the unitNetPrice and totalNetPrice report columns read this
      // field while the report is filled.
      priceList = options.getPriceList();

      super.handlePrint();
    }
  }

  /**
   * Blocks adding a line through this entry point until valid source and target inventories are
   * chosen.
   */
  @Override public void handleAdd() {

    validateSelectedInventories();
    super.handleAdd();
  }

  private void validateSelectedInventories() {

    // Rule: both inventories are set and ObjectUtils.isDifferent reports them as different; a
    // transfer into the same inventory is rejected.
    if (fromInventory == null || toInventory == null || !ObjectUtils.isDifferent(fromInventory, toInventory)) {
      throw new BusinessException(I18n.i18n(
          "InventoryTransferLinesForm.FromToInventoryNotNulAndEqualValidation",
          "To and From inventory can not be null or equal!"));
    }
  }

  /**
   * Reports every delete as successful without doing any work of its own here.
   */
  @Override protected boolean performDelete(Deletable deletable, boolean isHardDelete) {

    return true;
  }

  public List<? extends TableColumnProvider> getTableColumnProviders() {

    // Product name, description, amount, metric, computed stock and value columns, then barcode
    // and code; a price column for every price list of the catalog is appended after them.
    List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(

        new PropertyPathTableColumnProvider("productName",
                                            I18n.i18n("InventoryTransferLines.ProductTypeNameColumn",
                                                      "Product Type"), String.class,
                                            "productType.name"),
        new PropertyPathTableColumnProvider("description",
                                            I18n.i18n("InventoryTransferLines.DescriptionColumn",
                                                      "Description"), String.class, "description"),
        new PropertyPathTableColumnProvider(
            "amount", I18n.i18n("InventoryTransferLine.AmountColumn", "Amount"), BigDecimal.class,
            "amount", new MgTableCellRenderer(
            GlobalSettings.getInstance()
                          .getAmountMinimumFractionDigits())),
        new PropertyPathTableColumnProvider(
            "metric",
            I18n.i18n("InventoryTransferLine.ProductTypeMetricColumn", "Metric"), String.class,
            "productType.metric"),
        new AbstractTableColumnProvider("tempStock",
                                        I18n.i18n(
                                            "InventoryTransferLine.TemporaryStockColumn",
                                            "Temp. stock"), Quantity.class) {

          // Shows the quantity available in the source inventory just before the transfer date.
          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;
            return getQuantityAvailable(line);
          }
        },
        new AbstractTableColumnProvider(
            "inventoryUnitValue",
            I18n.i18n("InventoryTransferLine.InventoryUnitValueColumn", "Inventory unit value"),
            Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            return getInventoryUnitValue((InventoryTransferLine) object);
          }
        },
        new AbstractTableColumnProvider("inventoryValue", I18n.i18n(
            "InventoryTransferLine.InventoryValueColumn", "Inventory value"), Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            return getInventoryValue((InventoryTransferLine) object);
          }
        },
        new PropertyPathTableColumnProvider(
            "productType.barcode",
            I18n.i18n("InventoryTransferLine.ProductTypeBarcodeColumn", "Bar code"), String.class,
            "productType.barcode", false),
        new PropertyPathTableColumnProvider(
            "productType.code",
            I18n.i18n("InventoryTransferLine.ProductTypeCodeColumn", "Code"), String.class,
            "productType.code", false)
    ));

    list.addAll(PriceListColumnProvider.createColumnProvidersForAllPriceLists(
        OrganizationUnitSettings.getInstance()
                                .getCatalog()));

    return list;
  }

  /**
   * Returns the source inventory's unit value of the line's product, rounded. With source id 7 and
   * date millis 1000 the cache key is "inventoryUnitValue.7.1000", so changing either the
   * inventory or the date misses the cache and queries again. A cached null counts as a miss and
   * is looked up again.
   */
  private Money getInventoryUnitValue(InventoryTransferLine line) {

    if (fromInventory == null) return null;

    // Cached on the line per source inventory and transfer date
    String propertyName = date == null
                          ? null
                          : "inventoryUnitValue." + fromInventory.getId() + "." + date.getTime();

    Money inventoryUnitValue = propertyName == null ? null : (Money) line.getClientProperty(
        propertyName);
    if (inventoryUnitValue == null) {
      // Queries one millisecond before the transfer date, so the value reflects the state just
      // before that moment; without a date the current time is used.
      Date theDate = (date == null)
                     ? new Date()
                     : new Date(date.getTime() - 1);

      Money value = line.getProductType()
                        .getUnitValue(fromInventory, theDate);
      inventoryUnitValue = value == null
                           ? null
                           : value.round();

      // Only stored when a date exists; without one, every call queries again.
      if (propertyName != null) line.putClientProperty(propertyName, inventoryUnitValue);
    }
    return inventoryUnitValue;
  }

  /**
   * Unit value times the line amount, rounded; for example 2.50 times 4 gives 10.00, and a missing
   * unit value gives null.
   */
  private Money getInventoryValue(InventoryTransferLine line) {

    Money unitValue = getInventoryUnitValue(line);
    return unitValue == null ? null : unitValue.multiply(line.getAmount())
                                               .round();
  }

  /**
   * Follows the same caching and time rule as getInventoryUnitValue, with a "quantityAvailable."
   * key prefix, but returns the quantity as is, without rounding.
   */
  private Quantity getQuantityAvailable(InventoryTransferLine line) {

    if (fromInventory == null) return null;

    Quantity quantleftInInventory = null;

    final String propertyName = date == null
                          ? null
                          : "quantityAvailable." + fromInventory.getId() + "." + date.getTime();

    quantleftInInventory = propertyName == null ? null : (Quantity) line.getClientProperty(
        propertyName);
    if (quantleftInInventory == null) {
      Date theDate = (date == null)
                     ? new Date()
                     : new Date(date.getTime() - 1);
      ProductType pt = line.getProductType();
      // A null result is also returned and stored, and is queried again on the next call.
      quantleftInInventory = pt.getAmountAvailable(fromInventory, theDate);

      if (propertyName != null) {
        line.putClientProperty(propertyName, quantleftInInventory);
      }
    }

    return quantleftInInventory;
  }

  private List<? extends TableColumnProvider> createReportColumns() {

    // Report columns have no headers and mostly return formatted strings; the computed values use
    // the same cached lookups as the table.
    return Arrays.asList(new PropertyPathTableColumnProvider("productType", null,
        String.class,
        "productType.name"),
        new AbstractTableColumnProvider("code", null, String.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;
            // Relies on handlePrint having put showCode into the parameter map before the report
            // reads the rows.
            boolean showCode = (boolean) getReportParameterMap().get("showCode");
            return showCode
                   ? line.getProductType()
                         .getCode()
                   : "";
          }
        },
        new AbstractTableColumnProvider("barCode", null, String.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;
            // Same precondition as the code column, here for showBarcode.
            boolean showBarcode = (boolean) getReportParameterMap().get("showBarcode");
            return showBarcode
                   ? line.getProductType()
                         .getBarcode()
                   : "";
          }
        },
        new AbstractTableColumnProvider("amount", null, String.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;
            return I18n.i18n(line.getAmount());
          }
        },
        new PropertyPathTableColumnProvider("metric", null, String.class,
                                            "productType.metric.name"),
        new AbstractTableColumnProvider("tempStock", null, String.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;
            Quantity available = getQuantityAvailable(line);
            // An unknown stock prints as an empty cell instead of a number.
            return available == null
                   ? ""
                   : I18n.i18n(available.getAmount());
          }
        },
        new AbstractTableColumnProvider(
            "inventoryUnitValue",
            I18n.i18n("InventoryTransferLine.InventoryUnitValueColumn", "Inventory unit value"),
            Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            return getInventoryUnitValue((InventoryTransferLine) object);
          }
        },
        new AbstractTableColumnProvider("inventoryValue", I18n.i18n(
            "InventoryTransferLine.InventoryValueColumn", "Inventory value"), Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            return getInventoryValue((InventoryTransferLine) object);
          }
        },
        new AbstractTableColumnProvider("unitNetPrice", null, Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;

            return getNetUnitPrice(line);
          }
        },
        new AbstractTableColumnProvider("totalNetPrice", null, Money.class) {

          @Override public Object getData(int rowIndex, Object object) {

            InventoryTransferLine line = (InventoryTransferLine) object;

            Money netPrice = getNetUnitPrice(line);
            // Net unit price times amount, without rounding the product; for example 1.99 times 3
            // gives 5.97.
            return netPrice == null ? null : netPrice.multiply(line.getAmount());
          }
        }
    );
  }

  /**
   * The net price comes only from the catalog product returned by
   * getCatalogProductIfThereIsOnlyOne, priced in the current priceList. A null at any step,
   * whether no catalog product, no price or no net price, yields null.
   */
  private Money getNetUnitPrice(InventoryTransferLine line) {

    CatalogProduct catalogProduct = line.getProductType()
                                        .getCatalogProductIfThereIsOnlyOne();

    if (catalogProduct != null) {
      CatalogProductPrice price = catalogProduct.getPrice(priceList);
      if (price != null) {
        Money netPrice = price.getNetPrice();
        if (netPrice != null) {
          return netPrice.round();
        }
      }
    }
    return null;
  }

  /**
   * Refreshes only when the date actually changes; the new date is part of the cache keys, so old
   * cached values are not reused.
   */
  public void setDate(Date date) {

    if (ObjectUtils.isDifferent(this.date, date)) {
      this.date = date;
      getSuperTable().getSuperTableModel()
                     .fireTableDataChanged();
    }
  }

  /**
   * Always refreshes, because stock and values depend on the source inventory.
   */
  public void setFromInventory(Inventory fromInventory) {

    this.fromInventory = fromInventory;
    getSuperTable().getSuperTableModel()
                   .fireTableDataChanged();
  }

  /**
   * No refresh needed: the target inventory is used only in validation and in the printed report.
   */
  public void setToInventory(Inventory toInventory) {

    this.toInventory = toInventory;
  }

  public void setDescription(String description) {

    this.description = description;
  }

  public void setNumber(DocumentNumber number) {

    this.number = number;
  }

  public void setDispatcher(PartySummary dispatcher) {

    this.dispatcherPartySummary = dispatcher;
  }

  public void setReceiver(PartySummary receiver) {

    this.receiver = receiver;
  }

  /**
   * Footer row showing one net sales total per price list, followed by the total inventory value.
   */
  protected class TotalsForm extends JPanel {

    private JMoneyLabel totalInventoryValue;
    private Map<PriceList, JMoneyLabel> priceListToValueMap = new HashMap<>();

    public TotalsForm(List<PriceList> priceLists) {

      this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      for (PriceList priceList : priceLists) {

        // With a single price list a generic label is used; with several, each label includes its
        // price list name.
        if (priceLists.size() == 1) {
          this.add(new MgLabel(I18n.widgetI18n(
              "InventoryTransferLinesForm.TotalSalesValueLabel", "Net Total Sales Value:")));
        } else {
          this.add(new MgLabel(I18n.i18n(
              "InventoryTransferLinesForm.TotalSalesValueLabelForPriceList",
              "Net Total Sales Value ({0}):", priceList.getName())));
        }
        this.add(Box.createHorizontalStrut(5));
        JMoneyLabel totalSalesValue = new JMoneyLabel();

        this.add(totalSalesValue);
        // Links each price list to its label; as a HashMap key, PriceList equality decides lookups
        // in updateTotals.
        priceListToValueMap.put(priceList, totalSalesValue);

        this.add(Box.createHorizontalStrut(20));
      }

      this.add(new MgLabel(I18n.widgetI18n(
          "InventoryTransferLinesForm.TotalInventoryValueLabel", "Total Inventory Value:")));
      this.add(Box.createHorizontalStrut(5));
      totalInventoryValue = new JMoneyLabel();
      this.add(totalInventoryValue);
      this.add(Box.createHorizontalStrut(5));
    }

    /**
     * Recomputes all footer totals from the current table list. Lines without an inventory value
     * are skipped, and the total stays null if no line has one.
     */
    public void updateTotals() {

      Money total = null;
      Map<PriceList, Money> salesTotals = new HashMap<>();
      for (Object o : getSuperTable().getSuperTableModel()
                                     .getList()) {
        InventoryTransferLine line = (InventoryTransferLine) o;

        Money value = getInventoryValue(line);
        if (value != null) {
          total = value.add(total);
        }

        // For each price list, rounded net unit price times amount is summed over the lines that
        // have a price. Example: 2 units at 1.50 and 1 unit at 3.00 give 6.00.
        for (Map.Entry<PriceList, JMoneyLabel> entry : priceListToValueMap.entrySet()) {

          CatalogProduct catalogProduct = line.getProductType()
                                              .getCatalogProductIfThereIsOnlyOne();
          Money netPrice = null;
          if (catalogProduct != null && catalogProduct.getPrice(entry.getKey()) != null &&
              catalogProduct.getPrice(entry.getKey())
                            .getNetPrice() != null) {
            netPrice = catalogProduct.getPrice(entry.getKey())
                                     .getNetPrice()
                                     .round();
          }

          if (netPrice != null) {
            Money salesValue = salesTotals.get(entry.getKey());
            Money newSalesValue = netPrice.multiply(line.getAmount());
            salesTotals.put(entry.getKey(),
                            salesValue == null ? newSalesValue : salesValue.add(newSalesValue));
          }
        }
      }
      // Labels are always set, so a price list without any priced line receives null.
      totalInventoryValue.setMoney(total);

      for (Map.Entry<PriceList, JMoneyLabel> entry : priceListToValueMap.entrySet()) {
        entry.getValue()
             .setMoney(salesTotals.get(entry.getKey()));
      }
    }

  }
}
