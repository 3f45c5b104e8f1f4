/*
 * Swing table form for editing an order's lines, embedded in an order form. updateTable takes the
 * caller's line list as a baseline and gives the table a separate working copy. isModified
 * compares the two by membership and position, and updateData writes additions, removals and the
 * working order back into a caller's list. Lines come from manual adding, from barcode scans while
 * the form's frame is selected, or from imported catalog products, product types or order lines.
 * Enabling or disabling the form also switches its add, clone, edit and delete actions and row
 * moving.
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

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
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
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.TransferUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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

public abstract class OrderLinesForm<ORDER_FORM extends OrderForm> 
		extends JTableAndEditForm<OrderLineForm,OrderLine> implements HasSetEnabled {

	private ORDER_FORM orderForm;
	/**
	 * Baseline list from the last updateTable call; isSortOrderModified compares positions against
	 * it.
	 */
	private List<OrderLine> orderLines;
	/**
	 * Working copy passed to the table; updateData and the modification checks treat it as the
	 * current state.
	 */
	private List<OrderLine> myOrderLines = new ArrayList<OrderLine>();
	private Catalog catalog;
	/**
	 * Reacts to scans only when adding is allowed and this form's frame is the selected one, so
	 * forms in background windows ignore a scan. It starts the normal add flow and sets the
	 * product from the barcode once the new line's form has been updated.
	 */
	private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {			
			if (getAddAction().isEnabled() && MgWidgetUtils.isAncestorFrameSelected(OrderLinesForm.this)) {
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
		super(I18n.i18n("OrderLinesForm.Title", "Order lines"),  null, true, true, true, true);
		// Columns depend on whether the owning form is a sales order form, and they are fixed here
		// at construction.
		getSuperTable().setTableColumnProviders(getTableColumnProviders(orderForm instanceof SalesOrderForm));
		this.orderForm = orderForm;
		getSuperTable().setRowMovingEnabled(true);
		disableExportingAndPrinting();
		getSuperTable().setImportHandler(new OrderLinesImportHandler());
		((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
		// Horizontal gap of 5 pixels; setBottomLeftComponent places its component in the WEST
		// region.
		bottomLeftPanel = new JPanel(new BorderLayout(5, 0));
		getSuperTable().setBottomLeftComponent(bottomLeftPanel);
		setNavigationPanelVisible(false);
	}

	
	@Override
	protected EditFormBundle<OrderLineForm, OrderLine> createEditFormBundle(JComponent owner, boolean modal) {
		EditFormBundle<OrderLineForm, OrderLine> editFormBundle = super.createEditFormBundle(owner, modal);
		// With save disabled, a line cannot be saved on its own from its edit form.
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
		// Deletes through the list session, then lets the voucher plugin react to the removed
		// product; it always reports success.
		OrderLine orderLine = (OrderLine) deletable;
		orderLine.delete(getListSession());
		VoucherPluginFactory.getPlugin().onProductRemove(orderLine, this);
		return true;
	}

	
	public ORDER_FORM getOrderForm() {
		return orderForm;
	}

	
	protected Catalog getCatalog() {
		return catalog;
	}
	
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Registered on the shared scanner only while the form is in a displayable hierarchy and
		// removed again in removeNotify, so a closed form stops receiving scans.
		BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
	}
	
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
	}

	
	/**
	 * Hidden columns are left as null entries in the fixed-size list. Non-sales orders always get
	 * barcode and tax columns. A sales order shows barcodes only if the unit setting allows it,
	 * and tax columns only if the default party is VAT liable. The code, delivery receiver and
	 * service agent columns have their own switches.
	 */
	public static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {
		boolean showBarcode = !isSalesOrder || OrganizationUnitSettings.getInstance().isUseBarcode();
		boolean showDeliveryReceiver = OrganizationUnitSettings.getInstance().isUseDeliveryReceiverOnSalesOrderLine();
		boolean showTaxColumns = !isSalesOrder || Party.defaultParty().isVatLiable();
		boolean showServiceAgentName = isSalesOrder && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE_AGENTS);
		return Arrays.asList(
				OrderLineColumns.productNameColumn(),
				ProductTypeForm.isCodeFieldVisible() ? OrderLineColumns.productCodeColumn() : null,
				showBarcode ? OrderLineColumns.productBarCodeColumn() : null,
				OrderLineColumns.descriptionColumn(),
				OrderLineColumns.quantityAmountColumn(),
				OrderLineColumns.pointsColumn(),
				OrderLineColumns.netUnitPriceColumn(),
				showTaxColumns ? OrderLineColumns.taxPercentageColumn() : null,
				showTaxColumns ? OrderLineColumns.grossUnitPriceColumn() : null,
				OrderLineColumns.expectedDeliveryDateColumn(),
				showDeliveryReceiver ? OrderLineColumns.deliveryReceiverColumn() : null,
				OrderLineColumns.inventoryColumn(),
				OrderLineColumns.commentColumn(),				
				OrderLineColumns.discountColumn(),
				OrderLineColumns.netTotalWithOnlyOrderLineDiscountColumn(),
				showTaxColumns? OrderLineColumns.taxTotalColumn() : null,
				showTaxColumns? OrderLineColumns.grossTotalColumn() : null,
				showServiceAgentName ? OrderLineColumns.serviceAgentName() : null,
				LastModifiedColumns.createLastModifiedByColumnProvider(),
				LastModifiedColumns.createLastModifiedTimestampColumnProvider()
				);
	}

	
	/**
	 * Keeps the caller's list as the baseline and shows a copy, so later table changes can be
	 * compared against it.
	 */
	public void updateTable(List<OrderLine> orderLines) {
		this.orderLines = orderLines;
		myOrderLines.clear();
		myOrderLines.addAll(orderLines);
		super.updateTable(myOrderLines);
	}

	
	public boolean isModified(List<OrderLine> orderLines) {
		// Short-circuits in order: membership in either direction, then position. The position
		// check uses the baseline from updateTable, not the argument.
		return isLinesWereRemoved(orderLines) || isLinesWereAdded(orderLines) || isSortOrderModified();
	}


	/**
	 * True if some line of the given list is missing from the working copy; contains matches by
	 * equals.
	 */
	private boolean isLinesWereRemoved(List<OrderLine> orderLines) {
		for (OrderLine orderLine : orderLines) {
			if (!myOrderLines.contains(orderLine)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * True if the working copy holds a line that is absent from the given list.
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
	 * Edits the given list in place: it drops lines not in the working copy, appends those
	 * missing, then sorts by position in the copy. For example, copy [C, A] and list [A, B] give
	 * [A] after removal, [A, C] after appending, and [C, A] after sorting.
	 */
	public void updateData(Order order, List<OrderLine> orderLines) {
		Iterator<OrderLine> iterator = orderLines.iterator();
		while (iterator.hasNext()) {
			if (!myOrderLines.contains(iterator.next())) {
				iterator.remove();
			}
		}
		for (OrderLine myOrderLine : myOrderLines) {
			if (!orderLines.contains(myOrderLine)) {
				orderLines.add(myOrderLine);
			}
		}
		Collections.sort(orderLines, new Comparator<OrderLine>() {
			public int compare(OrderLine o1, OrderLine o2) {
				Integer i1 = null, i2 = null;
				// Each line is located by identity, then its index is taken with indexOf, which
				// matches by equals.
				for (OrderLine myOrderLine : myOrderLines) {
					if (myOrderLine == o1) {
						i1 = myOrderLines.indexOf(myOrderLine);
					} 
					if (myOrderLine == o2) {
						i2 = myOrderLines.indexOf(myOrderLine);
					}
				}
				return i1.compareTo(i2);
			}
		});
	}

	
	/**
	 * Compares each shared line's index in the baseline with its index in the copy. Deleting a
	 * line also shifts later indexes: baseline [A, B, C] and copy [A, C] put C at 2 and 1, which
	 * counts as reordered.
	 */
	protected boolean isSortOrderModified() {
		for (OrderLine myOrderLine : myOrderLines) {
			if (orderLines.contains(myOrderLine) && (orderLines.indexOf(myOrderLine) != myOrderLines.indexOf(myOrderLine))) {
				return true;
			}
		}
		return false;
	}

	
	public abstract Pair<Money,Money> getTotal();

	
	public boolean isEmpty() {
		// Reflects the working copy, not the baseline.
		return myOrderLines.isEmpty();
	}
	
	
	protected List<OrderLine> getOrderLines() {
		return myOrderLines;
	}
	
	
	public MutableListModel getOrderLinesListModel() {
		return superTable.getSuperTableModel().getListModel();
	}

	
	@Override
	protected EditAction createEditAction() {
		// Each action also requires the form itself to be enabled, on top of its own condition.
		return new EditAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
			}
		};
	}
	
	
	@Override
	protected AddAction createAddAction() {
		return new AddAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
			}
		};
	}
	
	
	@Override
	protected CloneAction createCloneAction() {
		return new CloneAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
			}
		};
	}
	
	
	@Override
	protected DeleteAction createDeleteAction() {
		return new DeleteAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
			}
		};
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		// Pushes the state to all four actions and to row moving, so a disabled form blocks both
		// editing and reordering.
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
	
	
	protected class OrderLinesImportHandler implements ImportHandler {
		/**
		 * When false, order lines are imported only if they reference a catalog product, and
		 * product type ids are ignored; the no-argument constructor sets it true.
		 */
		private boolean mayImportOrderlinesWithProductTypeOnly;
		
		public OrderLinesImportHandler() {
			this(true);
		}

		public OrderLinesImportHandler(boolean mayImportOrderlinesWithProductTypeOnly) {
			this.mayImportOrderlinesWithProductTypeOnly	= mayImportOrderlinesWithProductTypeOnly;
		}


		@Override
		public boolean canHandleImport(List list) {
			// A disabled form accepts nothing.
			if (!OrderLinesForm.this.isEnabled()) {
				return false;
			}
			// The first item that is a catalog product id, an allowed product type id or an order
			// line decides the result. With the flag off, the first order line found settles it by
			// whether it has a catalog product, loaded in the list session. A list with nothing
			// recognised gives false.
			for (Object o : list) {
				if (TransferUtils.canExtractCatalogProductId(o) || (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o))) {
					return true;
				}				
				if (TransferUtils.canExtractOrderLine(o)) {
					if (mayImportOrderlinesWithProductTypeOnly) {
						return true;
					} else {
						Session session = getListSession();
						OrderLine orderLine = (OrderLine)HibernateUtils.loadInSession(session, TransferUtils.extractOrderLine(o));
						return orderLine.getCatalogProduct() != null;
					}
				}
			}
			return false;
		}

		
		@Override
		public boolean handleImport(List list) {
			// Acceptance is checked again before any item is converted; each item is then handled
			// on its own.
			if (!canHandleImport(list)) {
				return false;
			}
			Session session = getListSession();
			boolean success = false;
			for (Object o : list) {
				OrderLine orderLine = null;
				// An order line is copied first; if it is refused, or the item is not an order
				// line, the item is tried as a catalog product id and then as a product type id.
				if (TransferUtils.canExtractOrderLine(o)) {
					OrderLine sourceOrderLine = (OrderLine) HibernateUtils.loadInSession(session, TransferUtils.extractOrderLine(o));					
					if (mayImportOrderlinesWithProductTypeOnly || sourceOrderLine.getCatalogProduct() != null) {
						orderLine = createOrderLine(sourceOrderLine);
					}
				}
				if (orderLine == null) {
					// The quantity defaults to zero when the item carries none.
					BigDecimal amount = TransferUtils.canExtractQuantity(o) ? TransferUtils.extractQuantity(o).getAmount() : BigDecimal.ZERO;
					if (TransferUtils.canExtractCatalogProductId(o)) {
						CatalogProduct catalogProduct = (CatalogProduct) session.load(CatalogProduct.class, TransferUtils.extractCatalogProductId(o));
						orderLine = createOrderLine(catalogProduct, amount);
					} else if (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o)) {
						ProductType productType = (ProductType) session.load(ProductType.class, TransferUtils.extractProductTypeId(o));
						orderLine = createOrderLine(productType, amount);
					}					
				}
				// Items that yield no line are skipped; the result is true if at least one line
				// was added.
				if (orderLine != null) {
					getSuperTable().addObject(orderLine);
					success = true;
				}
			}			
			return success;
		}
		
		
		/**
		 * Factories used by handleImport that subclasses can override; the defaults below leave
		 * the last two constructor arguments null.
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
	 * Cell editor whose editing component is a TaxTypeComboBox.
	 */
	private static class TaxTypeCellEditor extends DefaultCellEditor {
		
		private TaxTypeCellEditor() {
			super(new TaxTypeComboBox());
		}
	}
}
