/*
 * Purchase-order form for order lines: it sets up a purchase-specific table and line edit form,
 * adds an optional row action for linking additional-charge lines, and sums net and gross totals
 * over the lines. updateTable stores the catalog sale price for each price list in each line's
 * "GrossSalesPriceMap" client property, taken at a given timestamp. updateCatalogProductPrices
 * later reads those maps and writes them into the catalog price history, so it only finds prices
 * after updateTable has stored them. addOrderLine either builds a line directly or, when no
 * product type is given, opens the edit form filled with the given values.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.Pair;
import si.quasara.common.data.Language;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.Sum;

public class PurchaseOrderLinesForm extends OrderLinesForm<PurchaseOrderForm> {

	/**
	 * Number of decimals kept for quantities in addOrderLine, rounding half up; for example
	 * 2.34567 becomes 2.346.
	 */
	private static final int QUANTITY_SCALE = 3;
	
	public PurchaseOrderLinesForm(PurchaseOrderForm purchaseOrderForm) {
		super(purchaseOrderForm);
		// The additional-charges row action is added only when the organization-unit setting for
		// entering additional charges is on.
		if (OrganizationUnitSettings.getInstance().isEnterAdditionalCharges()) {
			getSuperTable().addRowAction(new JTableAndEditFormAction(this, ActionGroup.EDIT,
					I18n.actionI18n("PurchaseOrderLinesForm.AdditionalChargesButton","Additional charges"), false, true, true) {
					@Override
					public void performAction(ActionEvent e) {
						showAdditionalChargesDialog(getOrderForm());
					}	
				}
			);
		}
		
		// Multiple selection lets the additional-charges dialog get several selected lines at once
		// through getSelectedDataObjects.
		this.getSuperTable().getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	/**
	 * Fills the additional-charges form with the selected lines and all order lines, plus the
	 * order number, which is null when there is no order yet; the form is editable only while the
	 * purchase order form is enabled.
	 */
	private void showAdditionalChargesDialog(PurchaseOrderForm purchaseOrderForm) {
		final AdditionalChargesForm additionalChargesForm = new AdditionalChargesForm(purchaseOrderForm.isEnabled());
		additionalChargesForm.updateForm(getSelectedDataObjects(), purchaseOrderForm.getOrderLines(), purchaseOrderForm.getOrder()==null? null : purchaseOrderForm.getOrder().getNumber());
		OkCancelPanel editFormAndButtonsPanel = new OkCancelPanel(additionalChargesForm);
		final MgDialog dialog = new MgDialog(this, I18n.i18n("AdditionalChargesForm.Title","Additional Charges"), true, editFormAndButtonsPanel);

		editFormAndButtonsPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed for any button, but links change only on the "OK"
				// command.
				dialog.dispose();
				Session session = MgWidgetUtils.getSession(PurchaseOrderLinesForm.this); 
				if ("OK".equals(e.getActionCommand())) {
					Map<OrderLine, Collection<OrderLine>> map = additionalChargesForm.getChargeToOrderLinesMap();
					// The charge links of every line in any value collection are cleared first, so
					// the links are rebuilt from the dialog's map alone and links removed in the
					// dialog disappear.
					for (Collection<OrderLine> c : map.values()) {
						for (OrderLine ol : c) {
							ol.getAdditionalChargeOrderLines().clear();
						}
					}
					for (Entry<OrderLine, Collection<OrderLine>> e1 : map.entrySet()) {
						OrderLine ol = e1.getKey();
						for (OrderLine orderLine : e1.getValue()) {
							// The charge line is loaded into this widget's Hibernate session
							// before it is linked, and ol is reassigned, so later targets in the
							// same entry reuse the loaded instance.
							ol = HibernateUtils.loadInSession(session, ol);
							orderLine.getAdditionalChargeOrderLines().add(ol);
						}
					}
				} 
			}
		});

		dialog.setVisible(true);
	}
	
	@Override
	protected JSuperTable createSuperTable() {
		return new PurchaseOrderLinesTable();
	}

	@Override
	protected OrderLineForm createEditForm() {
		// Purchase lines skip quantity validation, and the info provider given here answers only
		// getLanguage.
		return new PurchaseOrderLineForm(getOrderForm(), getOrderForm(), new PurchaserOrderInfoProvider()){
			
			@Override
			protected void updateData()  {
				
				super.updateData();
			}
			
			@Override
			protected boolean shouldValidateQuantity() {
				return false;
			}
		};
	}

	@Override
	protected EditFormDecorator<OrderLineForm> getEditFormDecorator() {
		return new EditFormDecoratorAdapter<OrderLineForm>(){
			@Override
			public void decorateBeforeUpdateForm(OrderLineForm editForm) {
				// Before the line form is filled, it gets the current catalog and the order's
				// received date as the tax type expiry date.
				editForm.setCatalog(getCatalog());
				editForm.setTaxTypeExpiryDate(getOrderForm().getDateReceived());
			}
		};
	}
	
	/**
	 * Writes the sale prices collected in each line's "GrossSalesPriceMap" back to the line's own
	 * catalog product, or else to the first not-deleted one. A price valid from exactly
	 * oldTimestamp is overwritten and moved to newTimestamp; otherwise a new history entry is
	 * added. Null prices are skipped.
	 */
	public void updateCatalogProductPrices(Date oldTimestamp, Date newTimestamp) {
		// Each catalog product is refreshed at most once per call, even when several lines share
		// it, so a second refresh cannot throw away prices already set on it earlier in this loop.
		Set<CatalogProduct> refreshedProducts = new HashSet<CatalogProduct>();
		
		for (OrderLine orderLine : getOrderLines()) {
			Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>) orderLine.getClientProperty("GrossSalesPriceMap");
			if (grossSalesPriceMap != null && !grossSalesPriceMap.isEmpty()) {
				List<CatalogProduct> catalogProducts = orderLine.getProductType().getNotDeletedCatalogProducts();
				if (!catalogProducts.isEmpty()) {
					// Unlike getCatalogProduct, which needs exactly one not-deleted product, this
					// fallback takes the first of possibly several.
					CatalogProduct catalogProduct = orderLine.getCatalogProduct() != null ? orderLine.getCatalogProduct() : catalogProducts.get(0);
					if (!refreshedProducts.contains(catalogProduct)) {
						catalogProduct.getSession().refresh(catalogProduct);
						refreshedProducts.add(catalogProduct);
					}
					for (Entry<PriceList, Money> entry : grossSalesPriceMap.entrySet()) {
						PriceList priceList = entry.getKey();
						CatalogProductPrice productPrice = catalogProduct.getPrice(priceList, oldTimestamp);
						Money newGrossPrice = entry.getValue();
						if (newGrossPrice != null) {
							// Example: with oldTimestamp 10:00, a price valid from exactly 10:00
							// is changed in place and moved to newTimestamp, while a price valid
							// from 09:00 is kept as history and a new entry from newTimestamp is
							// appended; a null oldTimestamp always appends.
							if (oldTimestamp!= null && productPrice != null && productPrice.getValidFrom().compareTo(oldTimestamp) == 0) {
								productPrice.setGrossPrice(newGrossPrice);
								productPrice.setValidFrom(newTimestamp);
							} else {
								catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct, newGrossPrice, priceList, newTimestamp));
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void updateData(Order order, List<OrderLine> orderLines) {
		// Lines without an inventory get the form's default inventory before the superclass update
		// runs, so it never sees a line with a null inventory.
		setInventoryOnOrderLinesWithNullInventory();
		super.updateData(order, orderLines);
	}
	
	private void setInventoryOnOrderLinesWithNullInventory() {
		for (OrderLine myOrderLine : getOrderLines()) {
			if (myOrderLine.getInventory() == null) {
				myOrderLine.setInventory(getOrderForm().getDefaultInventory());
			}
		}
	}
	
	@Override
	public Pair<Money,Money> getTotal() {
		// The pair holds the net total first and the gross total second.
		return new Pair<Money,Money>(getNetTotal(), getGrossTotal());
	}
	
	private Money getGrossTotal() {
		Sum<Money> total = new Sum<Money>();
		for (OrderLine myOrderLine : getOrderLines()) {
			total.add(myOrderLine.getGrossTotalWithOnlyOrderLineDiscount());	
		}
		return total.getValue();
	}
	
	private Money getNetTotal() {
		Sum<Money> total = new Sum<Money>();
		for (OrderLine myOrderLine : getOrderLines()) {
			total.add(myOrderLine.getNetTotalWithOnlyOrderLineDiscount());
		}
		return total.getValue();
	}
	
	
	/**
	 * Stores sale prices from catalog on the order lines for later referencing.
	 * @param orderLines
	 * @param timestamp Must not be <code>null</code>, otherwise no prices are stored
	 */
	public void updateTable(List<OrderLine> orderLines, Date timestamp) {
		
		// priceLists stays null, and so no price maps are stored, unless a timestamp is given, a
		// catalog is set and the setting allows changing catalog prices here.
		List<PriceList> priceLists = null;
		if (timestamp != null && getCatalog() != null && OrganizationUnitSettings.getInstance().isAllowChangingCatalogPricesInPurchaseOrderForm()) {
			priceLists = getCatalog().getPriceLists();
		}
		
		if (priceLists != null) {
			for (OrderLine orderLine : orderLines) {
				CatalogProduct catalogProduct = getCatalogProduct(orderLine);
				if (catalogProduct != null) {
					// A new map replaces any earlier one on each call; price lists with no price
					// at the timestamp are stored with a null value, which
					// updateCatalogProductPrices skips.
					Map<PriceList, Money> grossSalesPriceMap = new HashMap<PriceList, Money>();
					orderLine.putClientProperty("GrossSalesPriceMap", grossSalesPriceMap);
					for (PriceList priceList : priceLists) {
						CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(priceList, timestamp);
						grossSalesPriceMap.put(priceList, catalogProductPrice == null? null : catalogProductPrice.getGrossPrice());
					}
				}	
			}
		}
		
		// The superclass table update runs every time, whether or not prices were stored.
		super.updateTable(orderLines);
	}

	/**
	 * Gives the line's own catalog product, else the product type's single not-deleted product; it
	 * returns null when there are none or several, so such lines get no price map.
	 */
	private CatalogProduct getCatalogProduct(OrderLine orderLine) {
		if (orderLine.getCatalogProduct() != null) {
			return orderLine.getCatalogProduct();
		} else if (orderLine.getProductType().getNotDeletedCatalogProducts().size()==1) {
			return orderLine.getProductType().getNotDeletedCatalogProducts().get(0);
		}
		return null;
	}
	
	
	/**
	 * With a null product type, the edit form is opened through handleAdd with the given values
	 * and a warning. The new-product form is set up with the name, EAN code and tax type. The
	 * result is the last table row, or null if no row was added. With a known type, the line is
	 * built at once, with the gross price derived from the net price through the tax type.
	 */
	public OrderLine addOrderLine(ProductType productType, final String productName, final String eanCode, final BigDecimal quantityAmount, final Money netPrice, final TaxType taxType, final Discount discount)  {
		if (productType == null) {

			final SuperTableModel superTableModel = getSuperTable().getSuperTableModel();
			// Comparing the row count before and after handleAdd is how a cancelled add is
			// detected.
			int numberOfLinesBeforeAdding = superTableModel.getRowCount();

			handleAdd(new EditFormDecoratorAdapter<OrderLineForm>() {
				@Override
				public void decorateAfterUpdateForm(final OrderLineForm orderLineForm) {
					orderLineForm.setQuantity(quantityAmount);
					orderLineForm.setMoney(netPrice);
					orderLineForm.setTaxType(taxType);
					orderLineForm.setDiscount(discount);
					
					orderLineForm.productTypeField.refresh();
					orderLineForm.setProductName(productName);
					
					JOptionPane.showMessageDialog(orderLineForm, I18n.i18n("PurchaseOrderLinesForm.ProductTypeNotFound","This product type is not found in database. Please add the product type or select one from lookup field."), I18n.i18n("PurchaseOrderLinesForm.ProductTypeNotFound.Title","Warning"), JOptionPane.INFORMATION_MESSAGE);
					orderLineForm.productTypeField.setEditFormDecoratorForNextNewProduct(new EditFormDecoratorAdapter<ProductTypeForm>() {
						@Override
						public void decorateAfterUpdateForm(ProductTypeForm productTypeForm) {
							productTypeForm.setProductName(productName);
							productTypeForm.setEanCode(eanCode);
							productTypeForm.setTaxType(taxType);
						}
					});

					// A one-element array lets the anonymous listener keep the first selection, so
					// the EUR conversion is applied only once even if the product type field fires
					// again.
					final ProductType[] selectedItem = {null};
					orderLineForm.productTypeField.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							if (selectedItem[0] == null) {
								selectedItem[0] = (ProductType) orderLineForm.productTypeField.getSelectedItem();
								// For an EUR-metric type the quantity becomes the total value at a
								// unit price of 1; for example 4 at 2.50 becomes 10 at 1.
								if (isMetricEur(selectedItem[0])) {
									orderLineForm.setQuantity(quantityAmount.multiply(netPrice.getAmount()));
									orderLineForm.setMoney(new Money("1", netPrice.getCurrency()));
								}
							}
						}
					});
				};
			}, true);

			int numberOfLinesAfterAdding = superTableModel.getRowCount();
			if (numberOfLinesBeforeAdding == numberOfLinesAfterAdding) {
				//action was canceled
				return null;
			}
			return (OrderLine) superTableModel.getObjectAt(superTableModel.getRowCount()-1);
		} else {
			final OrderLine orderLine;
			// The same EUR conversion with scaling: 3 × 1.2345 = 3.7035 becomes 3.704, at a gross
			// price converted from a net price of 1.
			if (isMetricEur(productType)) {
				Money eurNetPrice = new Money("1",netPrice.getCurrency()); 
				orderLine = new OrderLine(productType, quantityAmount.multiply(netPrice.getAmount()).setScale(QUANTITY_SCALE, RoundingMode.HALF_UP),
						PriceUtils.convertToGross(eurNetPrice, taxType) , taxType);
			} else {
				orderLine = new OrderLine(productType, quantityAmount.setScale(QUANTITY_SCALE, RoundingMode.HALF_UP),
						PriceUtils.convertToGross(netPrice, taxType) , taxType);
			}
			orderLine.setDiscount(discount);
			orderLine.setDefaultInventory();
			performAdd(orderLine);
			return orderLine;
		}
	}
	
	/**
	 * True only when the metric name, uppercased, equals "EUR"; a null product type gives false.
	 */
	private boolean isMetricEur(ProductType productType) {
		return (productType == null? false : productType.getMetric().getName().toUpperCase().equals("EUR"));
	}
	
	/**
	 * Only getLanguage is supported; every other method throws UnsupportedOperationException, so
	 * the line form must not call them for purchase lines.
	 */
	private class PurchaserOrderInfoProvider implements OrderInfoProvider {

		@Override
		public Date getDispatchDate() {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public Discount getDiscount() {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public Party getPurchaser() {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public Language getLanguage() {
			return getOrderForm().getLanguage();
		}

		@Override
		public boolean isWriteOff() {throw new UnsupportedOperationException("not implemented");}

		@Override
		public Set<ServicePoint> getServicePoints() {
			throw new UnsupportedOperationException("not implemented");
		}
		
		
	}
}
