/*
 * Shows and edits the lines of a purchase order in a table, adds lines built from supplied product
 * data, and totals them. When updateTable gets a timestamp, a catalog is set and the settings
 * allow catalog price changes, each line whose catalog product can be resolved gets a
 * "GrossSalesPriceMap" client property mapping every price list of the catalog to its gross price
 * at that timestamp. updateCatalogProductPrices later reads those maps back and writes their
 * prices into the catalog products' price history, so no prices are written for lines whose map
 * was never built. Lines whose product type has a metric named EUR are stored as a money amount
 * with a unit price of 1.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.SuperTableModel;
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
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.Sum;

public class PurchaseOrderLinesForm extends OrderLinesForm<PurchaseOrderForm> {

	/**
	 * Quantities built in addOrderLine are rounded half-up to this many decimals, e.g. 1.23456
	 * becomes 1.235.
	 */
	private static final int QUANTITY_SCALE = 3;

	public PurchaseOrderLinesForm(final PurchaseOrderForm purchaseOrderForm) {
		super(purchaseOrderForm);
		// Lets the user select several rows, including non-adjacent ones, at the same time.
		getSuperTable().getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	@Override
	protected JSuperTable createSuperTable() {
		return new PurchaseOrderLinesTable();
	}

	@Override
	protected OrderLineForm createEditForm() {
		// The same order form is passed as both of the first two arguments; the info provider
		// answers the language from that order form.
		return new PurchaseOrderLineForm(getOrderForm(), getOrderForm(), new PurchaserOrderInfoProvider()) {
			@Override
			protected void updateData() {
				super.updateData();
			}

			@Override
			protected boolean shouldValidateQuantity() {
				// Returning false switches off the quantity check for lines edited through this
				// form.
				return false;
			}
		};

	}

	@Override
	protected EditFormDecorator<OrderLineForm> getEditFormDecorator() {
		return new EditFormDecoratorAdapter<OrderLineForm>() {
			@Override
			public void decorateBeforeUpdateForm(final OrderLineForm editForm) {
				// Runs before each edit form is filled, so the form always sees the current
				// catalog and uses the order's received date as the tax type expiry date.
				editForm.setCatalog(getCatalog());
				editForm.setTaxTypeExpiryDate(getOrderForm().getDateReceived());
			}
		};
	}

	/**
	 * The set holds the catalog products already refreshed in this call, so a product shared by
	 * several lines is refreshed once, before any of its prices are changed, and not again between
	 * lines.
	 */
	public void updateCatalogProductPrices(final Date oldTimestamp, final Date newTimestamp) {
		final Set<CatalogProduct> refreshedProducts = new HashSet<>();

		for (final OrderLine orderLine : getOrderLines()) {
			@SuppressWarnings("unchecked")
			final Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>) orderLine.getClientProperty(
					"GrossSalesPriceMap");
			// Maps are built by updateTable; lines without one are left alone.
			if (grossSalesPriceMap == null || grossSalesPriceMap.isEmpty()) {
				// there is no catalog product connected with this order line
				continue;
			}
			final List<CatalogProduct> catalogProducts = orderLine.getProductType().getNotDeletedCatalogProducts();
			if (catalogProducts.isEmpty()) {
				// something wrong happended, should be at least one catalog product
				continue;
			}

			// Prices are written to the line's own catalog product, or else to the first
			// not-deleted catalog product of the line's product type.
			final CatalogProduct catalogProduct = orderLine.getCatalogProduct() != null ? orderLine.getCatalogProduct()
					: catalogProducts.get(0);
			if (!refreshedProducts.contains(catalogProduct)) {
				catalogProduct.getSession().refresh(catalogProduct);
				refreshedProducts.add(catalogProduct);
			}
			for (final Map.Entry<PriceList, Money> entry : grossSalesPriceMap.entrySet()) {
				final PriceList priceList = entry.getKey();
				// The price of this list that is valid at oldTimestamp, if any.
				final CatalogProductPrice productPrice = catalogProduct.getPrice(priceList, oldTimestamp);
				final Money newGrossPrice = entry.getValue();
				// prodajna cena se je spremenila
				if (newGrossPrice != null) {
					// Example: a price of 10.00 valid from exactly oldTimestamp and a map value of
					// 12.00 turn that same entry into 12.00 valid from newTimestamp; if its date
					// differs, oldTimestamp is null or no price exists, a new 12.00 entry valid
					// from newTimestamp is appended. A null map value changes nothing for that
					// list.
					if (oldTimestamp != null && productPrice != null &&
							productPrice.getValidFrom().compareTo(oldTimestamp) == 0) {
						// ce je ista datum cene kot datum izdanega racuna popravi ceno na tekocem racunu ter datum od
						productPrice.setGrossPrice(newGrossPrice);
						productPrice.setValidFrom(newTimestamp);
					} else {
						// ce je razlicen datum datum od ali datum cene je null pa dodaj nov izad KPL
						catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct, newGrossPrice, priceList, newTimestamp));
					}
				}
			}
		}
	}

	@Override
	public void updateData(final Order order, final List<OrderLine> orderLines) {
		// Works on the lines the form already holds, not on the orderLines argument, and has to
		// run before the base class takes the data.
		setInventoryOnOrderLinesWithNullInventory();
		super.updateData(order, orderLines);
	}

	private void setInventoryOnOrderLinesWithNullInventory() {
		for (final OrderLine myOrderLine : getOrderLines()) {
			if (myOrderLine.getInventory() == null) {
				myOrderLine.setInventory(getOrderForm().getDefaultInventory());
			}
		}
	}

	@Override
	public Pair<Money, Money> getTotal() {
		// Net total comes first in the pair, gross second.
		return new Pair<>(getNetTotal(), getGrossTotal());
	}

	private Money getGrossTotal() {
		Sum<Money> total = new Sum<>();
		for (final OrderLine myOrderLine : getOrderLines()) {
			// Sums each line's gross total as given by getGrossTotalWithOnlyOrderLineDiscount; the
			// net total below follows the same pattern.
			total.add(myOrderLine.getGrossTotalWithOnlyOrderLineDiscount());
		}
		return total.getValue();
	}

	private Money getNetTotal() {
		final Sum<Money> total = new Sum<>();
		for (final OrderLine myOrderLine : getOrderLines()) {
			total.add(myOrderLine.getNetTotalWithOnlyOrderLineDiscount());
		}
		return total.getValue();
	}

	/**
	 * Update table.
	 * 
	 * @param orderLines
	 * @param timestamp
	 *            if timestamp is not null, then list of prices is retrieved;
	 *            list of prices is needed when updating prices in catalog
	 */
	public void updateTable(final List<OrderLine> orderLines, final Date timestamp) {
		// priceLists stays null unless all three conditions hold, and then no price maps are built
		// and the call only delegates.
		List<PriceList> priceLists = null;
		if (timestamp != null && getCatalog() != null &&
				OrganizationUnitSettings.getInstance().isAllowChangingCatalogPricesInPurchaseOrderForm()) {
			priceLists = getCatalog().getPriceLists();
		}
		if (priceLists != null) {
			for (final OrderLine orderLine : orderLines) {
				final CatalogProduct catalogProduct = getCatalogProduct(orderLine);
				if (catalogProduct != null) {
					final Map<PriceList, Money> grossSalesPriceMap = new HashMap<>();
					// A fresh map is attached for every resolvable line on each such call, before
					// it is filled.
					orderLine.putClientProperty("GrossSalesPriceMap", grossSalesPriceMap);

					for (final PriceList priceList : priceLists) {
						final CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(priceList, timestamp);
						// A null value is stored when the list has no price at the timestamp;
						// updateCatalogProductPrices skips such entries.
						grossSalesPriceMap.put(priceList, catalogProductPrice == null ? null : catalogProductPrice.getGrossPrice());
					}
				}
			}
		}
		super.updateTable(orderLines);
	}

	/**
	 * Returns catalog product for an order line item. If product type in order
	 * line item has only one catalog product then this one catalog product is
	 * returned. If product type has no or more than 1 catalog products, we
	 * return null.
	 * 
	 * @param orderLine
	 * @return the catalog product or null
	 */
	private CatalogProduct getCatalogProduct(final OrderLine orderLine) {
		// A product type with several not-deleted catalog products yields null here, so such lines
		// get no price map. updateCatalogProductPrices, by contrast, falls back to the first
		// catalog product.
		if (orderLine.getCatalogProduct() != null) {
			return orderLine.getCatalogProduct();
		} else if (orderLine.getProductType().getNotDeletedCatalogProducts().size() == 1) {
			return orderLine.getProductType().getNotDeletedCatalogProducts().get(0);
		} else {
			return null;
		}
	}

	public OrderLine addOrderLine(
			final ProductType productType,
			final String productName,
			final String eanCode,
			final BigDecimal quantityAmount,
			final Money netPrice,
			final TaxType taxType,
			final Discount discount) {

		// With no product type the user must finish the line in the edit dialog, prefilled from
		// the given values.
		if (productType == null) {
			//
			// show edit dialog with prepopulated product name, ean code, amount, quantity and tax type
			//

			// check number of order lines before adding
			final SuperTableModel superTableModel = getSuperTable().getSuperTableModel();
			// Comparing row counts before and after handleAdd shows whether a line was added. If
			// the count is unchanged, null is returned; otherwise the last row is taken as the new
			// line.
			final int numberOfLinesBeforeAdding = superTableModel.getRowCount();
			handleAdd(
					new EditFormDecoratorAdapter<OrderLineForm>() {
						@Override
						public void decorateAfterUpdateForm(final OrderLineForm orderLineForm) {
							orderLineForm.setQuantity(quantityAmount);
							orderLineForm.setMoney(netPrice);
							orderLineForm.setTaxType(taxType);
							orderLineForm.setDiscount(discount);

							// The product field is refreshed before the name is set on the form.
							orderLineForm.productTypeField.refresh();
							orderLineForm.setProductName(productName);
							JOptionPane.showMessageDialog(orderLineForm,
									I18n.i18n("PurchaseOrderLinesForm.ProductTypeNotFound", "This product type is not found in database. Please add the product type or select one from lookup field."),
									I18n.i18n("PurchaseOrderLinesForm.ProductTypeNotFound.Title", "Warning"), JOptionPane.INFORMATION_MESSAGE);

							// If the user creates a new product type from the lookup field, its
							// form is prefilled with the given name, EAN code and tax type.
							orderLineForm.productTypeField.setEditFormDecoratorForNextNewProduct(
									new EditFormDecoratorAdapter<ProductTypeForm>() {
										@Override
										public void decorateAfterUpdateForm(final ProductTypeForm productTypeForm) {
											productTypeForm.setProductName(productName);
											productTypeForm.setEanCode(eanCode);
											productTypeForm.setTaxType(taxType);
										}
									});
							// The one-element array lets the listener remember the first
							// selection, so the EUR conversion happens at most once.
							final ProductType[] selectedItem = { null };
							orderLineForm.productTypeField.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(final ActionEvent e) {
									// Only the first pick is checked: quantity 2 at net price 3.50
									// with an EUR product becomes quantity 7.00 at price 1 in the
									// same currency. If the first pick is not EUR, later picks are
									// not converted.
									if (selectedItem[0] == null) {
										selectedItem[0] = orderLineForm.productTypeField.getProductType();
										if (isMetricEur(selectedItem[0])) {
											orderLineForm.setQuantity(quantityAmount.multiply(netPrice.getAmount()));
											orderLineForm.setMoney(new Money("1", netPrice.getCurrency()));
										}
									}
								}
							});
						}
					},
					true);

			// check again number of order lines after adding - if there is more order lines, this one is actually added
			int numberOfLinesAfterAdding = superTableModel.getRowCount();
			if (numberOfLinesBeforeAdding == numberOfLinesAfterAdding) {
				return null;
			}
			return (OrderLine) (superTableModel.getObjectAt(superTableModel.getRowCount() - 1));
		} else {
			OrderLine orderLine;
			// Example for EUR: quantity 2 at net price 3.455 gives quantity 6.910 and a gross
			// price derived from a net price of 1. For other metrics the quantity is only rounded
			// and the gross price comes from the given net price and tax type.
			if (isMetricEur(productType)) {
				final Money eurNetPrice = new Money("1", netPrice.getCurrency());
				orderLine = new OrderLine(productType, quantityAmount.multiply(netPrice.getAmount()).setScale(QUANTITY_SCALE, RoundingMode.HALF_UP),
						PriceUtils.convertToGross(eurNetPrice, taxType), taxType);
			} else {
				orderLine = new OrderLine(productType, quantityAmount.setScale(QUANTITY_SCALE, RoundingMode.HALF_UP),
						PriceUtils.convertToGross(netPrice, taxType), taxType);
			}
			orderLine.setDiscount(discount);
			// The line gets its default inventory before it is added to the table.
			orderLine.setDefaultInventory();
			performAdd(orderLine);
			return orderLine;
		}
	}

	private boolean isMetricEur(final ProductType productType) {
		// The metric name is upper-cased before the comparison, so "eur" also matches; a null
		// product type gives false.
		return productType == null ? false : productType.getMetric().getName().toUpperCase().equals("EUR");
	}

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
		public boolean isWriteOff() {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public Set<ServicePoint> getServicePoints() {
			throw new UnsupportedOperationException("not implemented");
		}
	}

}
