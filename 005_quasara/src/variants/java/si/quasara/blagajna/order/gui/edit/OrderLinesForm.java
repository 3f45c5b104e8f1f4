/*
 * Edits the lines of an order in a table with an attached line edit form, keeping two lists: the
 * lines last loaded through updateTable and a working copy that the table shows. isModified
 * compares the two by membership and position, and updateData writes the working copy's membership
 * and order back into a caller's list. Lines can also be added through the table's import handler
 * from catalog products, product types or other order lines, or by scanning a barcode while this
 * form's frame is selected. Every editing action, and row moving, follows the form's enabled
 * state, and subclasses supply the order totals.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AddAction;
import si.quasara.blagajna.common.gui.CloneAction;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.EditFormBundle;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.ImportHandler;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.TransferUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.Pair;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class OrderLinesForm <ORDER_FORM extends OrderForm> extends JTableAndEditForm<OrderLineForm, OrderLine>
    implements HasSetEnabled {

  private ORDER_FORM orderForm;
  private List<OrderLine> orderLines; // status at last table update
  private List<OrderLine> myOrderLines = new ArrayList<OrderLine>(); // current status
  /**
   * Set from outside through setCatalog and null until then.
   */
  private Catalog catalog;

  /**
   * Registered with the shared scanner only while this form sits in the component tree; see
   * addNotify and removeNotify.
   */
  private BarcodeScannerListener barcodeScannerListener =
      new BarcodeScannerAdapter() {
        @Override
        public void barcodeScanned(final BarcodeScannedEvent event) {

          // Scans are ignored unless adding is currently allowed and this form's frame is the
          // selected one, so other open frames do not react to the same scan.
          if (getAddAction().isEnabled() &&
              MgWidgetUtils.isAncestorFrameSelected(OrderLinesForm.this)) {

            // Opens the add form the way a normal add would; the decorator runs after the form is
            // filled and then sets the product from the scanned barcode.
            handleAdd(new EditFormDecoratorAdapter<OrderLineForm>() {
              @Override
              public void decorateAfterUpdateForm(OrderLineForm orderLineForm) {
                  orderLineForm.setProductFromBarcode(event.getBarcode());
              }
            });

            }
        }
      };

  private JPanel bottomLeftPanel;
	
    public OrderLinesForm(ORDER_FORM orderForm) {
      super(I18n.i18n("OrderLinesForm.Title", "Order lines"), null, true, true, true, true);
      // The column set depends on whether the owner is a sales order form; the argument is used
      // because the field is only assigned on the next line.
      getSuperTable().setTableColumnProviders(
        getTableColumnProviders(orderForm instanceof SalesOrderForm));
      this.orderForm = orderForm;
      getSuperTable().setRowMovingEnabled(true);
      disableExportingAndPrinting();
      getSuperTable().setImportHandler(new OrderLinesImportHandler());
      ((MgTable.RowNumberRowHeader)getSuperTable().getTable().getRowHeader())
        .setShowModelIndexes(true);
      // Holds components added with setBottomLeftComponent, each placed at its west side.
      bottomLeftPanel = new JPanel(new BorderLayout(5, 0));
      getSuperTable().setBottomLeftComponent(bottomLeftPanel);
    }
    
    /**
     * Builds the line editor bundle as the base class does, but returns it with its save step
     * disabled.
     */
    protected EditFormBundle<OrderLineForm, OrderLine> createEditFormBundle(
      JComponent owner, boolean modal) {

      EditFormBundle<OrderLineForm, OrderLine> editFormBundle =
        super.createEditFormBundle(owner, modal);
      editFormBundle.disableSave();
      return editFormBundle;
    }

    public void setBottomLeftComponent(JComponent bottomLeftComponent) {
        bottomLeftPanel.add(bottomLeftComponent, BorderLayout.WEST);
    }

    protected JPanel getBottomLeftPanel() {
        return bottomLeftPanel;
    }

    @Override
    protected JSuperTable createSuperTable() {
      return new JSuperTable();
    }

    public JComponent getTableFooter() {
      return getSuperTable().getTableFooter();
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
      // To be updated if any subtables will be added to OrderLine that need to be deleted as well.
      OrderLine orderLine = (OrderLine) deletable;
      // Deletion runs in the list's session and is reported as successful without checking any
      // result.
      orderLine.delete(getListSession());
      return true;
    }
    
    public ORDER_FORM getOrderForm() {
      return orderForm;
    }

    protected Catalog getCatalog() {
        return catalog;
    }

    public void addNotify() {
      super.addNotify();
      // Adding the listener here and removing it in removeNotify keeps the singleton scanner from
      // holding and calling this form after it leaves the component tree.
      BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    public void removeNotify() {
      super.removeNotify();
      BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    public static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {
        
      // The barcode column is shown for every non-sales order, and for a sales order only if the
      // organization unit uses barcodes.
      boolean showBarcode = !isSalesOrder || OrganizationUnitSettings.getInstance().isUseBarcode();
      boolean showDeliveryReceiver = OrganizationUnitSettings.getInstance().isUseDeliveryReceiverOnSalesOrderLine();
      // Tax columns are shown for non-sales orders, or for sales orders when the default party is
      // VAT liable.
      boolean showTaxColumns = !isSalesOrder || Party.defaultParty().isVatLiable();
      // Hidden columns are left as null entries, so the list always has eighteen positions in a
      // fixed order.
      return Arrays.asList(
        OrderLineColumns.productNameColumn(),
        (ProductTypeForm.isCodeFieldVisible()) ? OrderLineColumns.productCodeColumn() : null,
        (showBarcode) ? OrderLineColumns.productBarCodeColumn() : null,
        OrderLineColumns.descriptionColumn(),
        OrderLineColumns.quantityAmountColumn(),
        OrderLineColumns.pointsColumn(),
        OrderLineColumns.netUnitPriceColumn(),
        (showTaxColumns) ? OrderLineColumns.taxPercentageColumn() : null,
        (showTaxColumns) ? OrderLineColumns.grossUnitPriceColumn() : null,
        OrderLineColumns.expectedDeliveryDateColumn(),
        (showDeliveryReceiver) ? OrderLineColumns.deliveryReceiverColumn() : null,
        OrderLineColumns.inventoryColumn(),
        OrderLineColumns.commentColumn(),
        OrderLineColumns.discountColumn(),
        OrderLineColumns.netTotalWithOnlyOrderLineDiscountColumn(),
        (showTaxColumns) ? OrderLineColumns.taxTotalColumn() : null,
        (showTaxColumns) ? OrderLineColumns.grossTotalColumn() : null,
        (isSalesOrder) ? OrderLineColumns.serviceAgentName() : null);
    }

	public void updateTable(List<OrderLine> orderLines) {
      // The caller's list is kept by reference as the snapshot, while myOrderLines is refilled in
      // place so the same list instance keeps backing the table.
      this.orderLines = orderLines;
      myOrderLines.clear();
      myOrderLines.addAll(orderLines);
      super.updateTable(myOrderLines);
    }
	
	/**
	 * Needs updateTable to have run first, because orderLines is null until then and
	 * isSortOrderModified reads it.
	 */
	public boolean isModified(List<OrderLine> orderLines) {
      return isLinesWereRemoved(orderLines) || isLinesWereAdded(orderLines)
        || isSortOrderModified();
    }

    /**
     * True if any line of the given list is missing from the working copy; contains compares with
     * equals.
     */
    private boolean isLinesWereRemoved(List<OrderLine> orderLines) {
      // check if some orderlines were removed
      for (OrderLine orderLine : orderLines) {
        if (!myOrderLines.contains(orderLine)) return true;
      }
      return false;
    }

    /**
     * The reverse check: true if the working copy holds a line that the given list lacks.
     */
    public boolean isLinesWereAdded(List<OrderLine> orderLines) {
      for (OrderLine myOrderLine : myOrderLines) {
        if (!orderLines.contains(myOrderLine)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Rewrites the given list in place to match the working copy: drops lines no longer present,
     * appends new ones, then sorts by working-copy position. For example, a working copy [B, A, C]
     * and a list [A, B, D] become [A, B], then [A, B, C], then [B, A, C].
     */
    public void updateData(Order order, List<OrderLine> orderLines) {
        // Removal goes through the iterator so the list can shrink while it is walked.
        for (Iterator<OrderLine> iterator = orderLines.iterator(); iterator.hasNext(); ) {
          if (!myOrderLines.contains(iterator.next())) iterator.remove();
        }
        for (OrderLine myOrderLine : myOrderLines) {
          if (!orderLines.contains(myOrderLine)) orderLines.add(myOrderLine);
        }
		// Each line is ranked by its index in myOrderLines; the lookup matches entries by identity
		// (==) and then takes indexOf.
		Collections.sort(orderLines, new Comparator<OrderLine>() {
          public int compare(OrderLine o1, OrderLine o2) {
            Integer i1 = null;
            Integer i2 = null;
            for (OrderLine myOrderLine : myOrderLines) {
              if (myOrderLine == o1) i1 = myOrderLines.indexOf(myOrderLine);
              if (myOrderLine == o2) i2 = myOrderLines.indexOf(myOrderLine);
            }
            return i1.compareTo(i2);
          }
        });
      }
	
	/**
	 * Compares positions of lines found in both the snapshot and the working copy. With snapshot
	 * [A, B] and working copy [B, A], B sits at 1 and 0, so the result is true; inserting a new
	 * line before existing ones shifts their indexes and also gives true.
	 */
	protected boolean isSortOrderModified() {
      for (OrderLine myOrderLine : myOrderLines) {
        if (orderLines.contains(myOrderLine)) {
          if (orderLines.indexOf(myOrderLine) != myOrderLines.indexOf(myOrderLine))
            return true;
        }
      }
      return false;
    }
	
    public abstract Pair<Money, Money> getTotal();

  public boolean isEmpty() {
    return myOrderLines.isEmpty();
  }

  protected List<OrderLine> getOrderLines() {
	return myOrderLines;
   }

  public MutableListModel getOrderLinesListModel() {
    return superTable.getSuperTableModel().getListModel();
  }

  /**
   * Each action factory here wraps the base action so it is enabled only while this form is
   * enabled and the base rule also allows it.
   */
  protected EditAction createEditAction() {
    return new EditAction(this) {
      protected boolean shouldBeEnabled(JSuperTable table) {
        return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
      }
    };
  }

  protected AddAction createAddAction() {

    return new AddAction(this) {
      protected boolean shouldBeEnabled(JSuperTable table) {
        return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
      }
    };
  }

  protected CloneAction createCloneAction() {
    return new CloneAction(this) {
      protected boolean shouldBeEnabled(JSuperTable table) {
        return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
      }
    };
  }

  protected DeleteAction createDeleteAction() {
    return new DeleteAction(this) {
      protected boolean shouldBeEnabled(JSuperTable table) {
        return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
      }
    };
  }

  /**
   * Besides the component itself, all four editing actions and row moving are switched together,
   * so a disabled form also blocks reordering.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    getAddAction().setEnabled(enabled);
    getCloneAction().setEnabled(enabled);
    getEditAction().setEnabled(enabled);
    getDeleteAction().setEnabled(enabled);

    getSuperTable().setRowMovingEnabled(enabled);
  }

  public void setCatalog(Catalog catalog) {
      this.catalog = catalog;
  }

  /**
   * Turns transferred objects into new order lines appended to the table. With the no-argument
   * constructor, product types and any order line are accepted; with false, only items carrying a
   * catalog product are.
   */
  protected class OrderLinesImportHandler implements ImportHandler {

    private boolean mayImportOrderlinesWithProductTypeOnly;

    public OrderLinesImportHandler() {
      this(true);
    }

	public OrderLinesImportHandler(boolean mayImportOrderlinesWithProductTypeOnly) {
      this.mayImportOrderlinesWithProductTypeOnly = mayImportOrderlinesWithProductTypeOnly;
    }

    public boolean canHandleImport(List list) {
      // Nothing is imported into a disabled form.
      if (!OrderLinesForm.this.isEnabled())return false;
      
      // The answer comes from the first item of a recognised kind, and later items are not
      // examined once one decides. An order line checked with the flag off is loaded in the list
      // session to see whether it has a catalog product.
      for (Object o : list) {
        if (TransferUtils.canExtractCatalogProductId(o))
        return true;
        if (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o))
          return true;
        if (TransferUtils.canExtractOrderLine(o)) {
          if (mayImportOrderlinesWithProductTypeOnly)
            return true;
          Session session = getListSession();
          OrderLine orderLine = (OrderLine) HibernateUtils.loadInSession(
            session, TransferUtils.extractOrderLine(o));
          return orderLine.getCatalogProduct() != null;
        }
      }
      return false;
    }

    /**
     * Checks again through canHandleImport, then builds one line per item: an order line is copied
     * first; otherwise a catalog product id or, when allowed, a product type id is used with the
     * item's quantity, or zero without one. Items that yield no line are skipped, and the result
     * is true if at least one line was added.
     */
    public boolean handleImport(List list) {
      if (!canHandleImport(list)) return false;

      Session session = getListSession();

      boolean success = false;
      for (Object o : list) {
        OrderLine orderLine = null;

        if (TransferUtils.canExtractOrderLine(o)) {
          OrderLine sourceOrderLine = (OrderLine) HibernateUtils.loadInSession(
            session, TransferUtils.extractOrderLine(o));
          if (mayImportOrderlinesWithProductTypeOnly || sourceOrderLine.getCatalogProduct() != null)
            orderLine = createOrderLine(sourceOrderLine);
        }
        if (orderLine == null) {
          BigDecimal amount = TransferUtils.canExtractQuantity(o) ?
              TransferUtils.extractQuantity(o).getAmount() : BigDecimal.ZERO;
          if (TransferUtils.canExtractCatalogProductId(o)) {
              // Hibernate's session.load may return a proxy, so a missing id only surfaces when
              // the product is first accessed.
              CatalogProduct catalogProduct = (CatalogProduct)session.load(CatalogProduct.class,
                  TransferUtils.extractCatalogProductId(o));
              orderLine = createOrderLine(catalogProduct, amount);
          } else if (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o)) {
              ProductType productType = (ProductType) session.load(ProductType.class,
                  TransferUtils.extractProductTypeId(o));
              orderLine = createOrderLine(productType, amount);
          }
        }
        if (orderLine != null) {
          getSuperTable().addObject(orderLine);
          success = true;
        }
      }
      return success;
    }

    /**
     * Subclasses can override these three factories to change how imported lines are built.
     */
    protected OrderLine createOrderLine(OrderLine originalOrderLine) {
      return OrderLine.createFrom(originalOrderLine);
    }

    protected OrderLine createOrderLine(ProductType productType, BigDecimal amount) {
      return new OrderLine(productType, amount, null, null);
    }

    protected OrderLine createOrderLine(CatalogProduct catalogProduct, BigDecimal amount) {
      return new OrderLine(catalogProduct, amount, null, null);
    }
  }

  /**
   * Table cell editor that edits values through a TaxTypeComboBox.
   */
  private static class TaxTypeCellEditor extends DefaultCellEditor {

    private TaxTypeCellEditor() {
        super(new TaxTypeComboBox());
    }
  }
}
