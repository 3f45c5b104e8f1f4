/*
 * Edits one purchase order line. It fills the unit price from the selected supplier price list or
 * from the vendor's earlier price, and, when settings allow, it shows a panel with one row per
 * catalog price list, where the gross price, net price and profit margin fields recompute one
 * another. Selecting a product drives the unit price fields and that panel. updateForm rebuilds
 * the panel and loads the sales prices stored in the line's "GrossSalesPriceMap" client property,
 * which updateData writes back. Margins are measured against a weighted average of current stock
 * value and the new discounted cost plus a per-unit share of additional charges, and boolean flags
 * stop listeners from echoing a change back into the field that raised it. Voucher products are
 * checked before save and may expand into one line per entered code.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.OnCodeEnteredCallback;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.Pair;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.SpringUtils;

public class PurchaseOrderLineForm extends OrderLineForm {

	/**
	 * One set of sales price fields per price list of the catalog. It stays null until
	 * createSalesPricesPanel builds it, so every user checks for null or runs only after the panel
	 * is shown.
	 */
	private Map<PriceList,SalesPriceFields> salesPriceFieldsMap;

	private PurchaseOrderForm purchaseOrderForm;

	/**
	 * Re-entrancy guards for the listeners. Each one is set in a try block while its field's
	 * change is being propagated and cleared in finally, so the listeners it triggers can tell the
	 * change did not come from the user and skip writing back.
	 */
	private boolean profitMarginIsChanging,
					netSalesPriceIsChanging,
					grossSalesPriceIsChanging,
					netPricePerUnitIsChanging,
					purchaseDiscountIsChanging,
					amountOrderedIsChanging;

	/**
	 * Cached stock amount of the selected product, used by getNewInventoryUnitValue. It is reset
	 * to null on each product selection so the inventories are summed again for the new product.
	 */
	private BigDecimal currentAmount;

	/**
	 * Voucher codes gathered by the plugin callback during performBeforeSave. When it is
	 * non-empty, hasMultipleData reports true and the saved line is split into one line per code.
	 */
	private String[] multipleCodes;

    /**
     * Last looked-up price and discount for a vendor and product pair. It saves a database query
     * when the same product is chosen again for the same vendor and is updated with the user's
     * values in updateData.
     */
    private PurchasePriceSummary lastPurchasePriceSummary;

    public PurchaseOrderLineForm(PurchaseOrderForm purchaseOrderForm,
								 OrderLineInventorySelectionProvider inventorySelectionProvider,
								 OrderInfoProvider orderInfoProvider) {

        super(
			I18n.i18n("PurchaseOrderLineForm.Title", "Purchase order line"),
			false, inventorySelectionProvider, orderInfoProvider);

        productTypeField.setProductRole(ProductRole.PURCHASED);
        // Only removals matter here. When the product text is cleared or edited down, the unit
        // price fields are reset with no metric, so a price from the previous product does not
        // stay behind.
        productTypeField.getTextField().getDocument().addDocumentListener(new DocumentListener() {

			@Override public void insertUpdate(DocumentEvent e) {}

			@Override public void removeUpdate(DocumentEvent e) {
			    updateUnitPriceFields(null);
			}

			@Override public void changedUpdate(DocumentEvent e) {}
		});

        this.purchaseOrderForm = purchaseOrderForm;
		// The VAT deductible option is shown only when the global setting asks for it. Its value
		// is still stored on the line in updateData whether it is visible or not.
		vatDeductibleCheckBox.setVisible(GlobalSettings.getInstance().isShowVatDeductible());
        grossTotalField.setEnabled(true);
        netTotalField.setEnabled(true);
		totalLabel.setLabelFor(grossTotalField);
		additionalChargesField.setVisible(false);
		additionalChargesButton.setVisible(false);

		// When delivery receivers are kept per line, the free delivery receiver field is swapped
		// for the organization unit combo box. The combo box allows an empty choice that means no
		// unit rather than all units.
		if (isDeliveryReceiverVisible()) {
            deliveryReceiverField.setVisible(false);
            orgUnitComboBox.setVisible(true);
            deliveryReceiverLabel.setLabelFor(orgUnitComboBox);
            orgUnitComboBox.setNullElementEnabled(true);
            orgUnitComboBox.setNullMeansAll(false);
        }
    }

    protected void configurePriceFieldCalculationListeners() {
        super.configurePriceFieldCalculationListeners();
        // The net and gross total fields are editable on purchase lines, so their own listeners
        // are added on top of the ones the superclass configures.
        netTotalField.addChangeListener(new NetTotalChangeListener());
        grossTotalField.addChangeListener(new GrossTotalChangeListener());
    }

    @Override
    protected void updateForm(boolean isClone) {
        // The panel is rebuilt before updateSalesPrices runs, because that method fills the fields
        // held in salesPriceFieldsMap.
        super.updateForm(isClone);
        createSalesPricesPanel();
        if (data == null) {
            inventoryComboBox.setSelectedItem(getDefaultInventory());
			vatDeductibleCheckBox.setSelected(true);
            if (orgUnitComboBox.isVisible()) {
                // A new line defaults to the order's delivery receiver party, or to the current
                // organization unit when the order has none.
                orgUnitComboBox.setSelectedItem(purchaseOrderForm.getDeliveryReceiver() == null ? Party.currentOrganizationUnit() :
                        purchaseOrderForm.getDeliveryReceiver().getParty());
            }
        } else {
			vatDeductibleCheckBox.setSelected(data.isVatDeductible());
		}
        updateSalesPrices();
    }

    /**
     * Fills the sales price panel for the current line. With no panel, it still refreshes the
     * additional charges field. A new line gets all fields cleared. An existing line gets the
     * gross prices stored in its client property, a null for each price list with no stored price.
     * Each row's net price and margin are then derived from the gross price.
     */
    private void updateSalesPrices() {
        if (salesPriceFieldsMap == null) {
            updateAdditionalChargesPerUnit();
        } else {
            if (data == null) {
                for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                    SalesPriceFields salesFields = entry.getValue();
                    salesFields.getGrossPriceField().setMoney(null);
                    salesFields.getNetPriceField().setMoney(null);
                    salesFields.getMarginField().setValue(null);
                }
            } else {
                // This map is written by updateData and holds only non-zero gross prices that the
                // user set, keyed by price list.
                Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>) data.getClientProperty("GrossSalesPriceMap");
                if (grossSalesPriceMap == null) {
                    grossSalesPriceMap = new HashMap<PriceList, Money>();
                }
                for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                    PriceList priceList = entry.getKey();
                    SalesPriceFields salesPriceFields = entry.getValue();
                    salesPriceFields.getGrossPriceField().setMoney(grossSalesPriceMap.get(priceList));
                }
                updateSalesPricesPanel(data.getProductType(), true);
            }
            for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                // Derives the net price and margin from each row's gross price. For a new line
                // this sees null gross prices, so the rows stay empty.
                grossPriceChanged(entry.getValue());
            }
        }
    }

	@Override
	protected List<TaxType> getTaxTypeOptions() {
		return TaxTypeDAO.getInstance(session).findPurchasing(taxTypeExpiryDate);
	}

	@Override
	protected void configureProductTypeField() {
		super.configureProductTypeField();
		// The create option is hidden only when both the product types and the package type option
		// settings are on. Otherwise it is offered.
		boolean hideCreateOption = GlobalSettings.getInstance().isProductTypesVisible() &&
								   GlobalSettings.getInstance().isPackageTypeOptionVisible();
		productTypeField.setShowCreateOption(! hideCreateOption);
	}

	@Override
	public void performBeforeSave() {
		super.performBeforeSave();
		// Cleared on every save attempt, so codes gathered for an earlier line cannot make this
		// save split into several lines.
		multipleCodes = null;
		if (VoucherPluginFactory.getPlugin().isVoucher(productType)) {
			BigDecimal amount = amountOrderedField.getValue();
			if (data == null) {
				// A new voucher line needs a positive quantity. Zero and negative values are
				// rejected, as is an empty field.
				if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0 || amount.signum() == -1) {
					throw new FieldValidationException(
						I18n.i18n("OrderLineForm.AmountOrderedNotEntered", "Please enter the amount ordered!"), amountOrderedField);
				}
				if (netPricePerUnitField.getMoney() == null) {
					throw new FieldValidationException(
							I18n.i18n("OrderLineForm.NetPriceNotEnteredException", "Please enter price"), netPricePerUnitField);
				}

				// The plugin is asked for voucher codes for the truncated integer quantity;
				// intValue turns 2.7 into 2. The codes come back through the callback into
				// multipleCodes. A false result stops the save.
				if (!VoucherPluginFactory.getPlugin().onProductReturn(
                        this, productType, amount.intValue(), purchaseOrderForm.getOrderLines().isEmpty(), new OnCodeEnteredCallback() {
					@Override
					public void onEntered(String[] codes) {
						multipleCodes = codes;
					}
				})) {
					throw new ValidationException(I18n.i18n("PurchaseOrderLineForm.VoucherNumberRequired", "Voucher number is required."));
				}
			}
			else {
				// An existing voucher line is a single voucher, so its quantity must be exactly
				// one.
				if (amount.compareTo(BigDecimal.ONE) != 0) {
					throw new ValidationException(I18n.i18n("KomunikaVoucherPlugin.QuantityNotOne", "Voucher order line quantity must be one."));
				}
			}
		}
	}

	@Override
	public OrderLine[] getMultipleTableData(OrderLine orderLineToMultiple) {
		OrderLine orderLineClone = null;
		ArrayList<OrderLine> multiOrderLines = new ArrayList<>();
		for (String code : multipleCodes) {
			orderLineClone = orderLineClone == null ? orderLineToMultiple : OrderLine.createFrom(orderLineClone);
			orderLineClone.setComment(code);
			orderLineClone.setQuantity(BigDecimal.ONE);
			multiOrderLines.add(orderLineClone);
		}

		return multiOrderLines.toArray(new OrderLine[multiOrderLines.size()]);
	}

	@Override
	public boolean hasMultipleData() {
		return multipleCodes != null && multipleCodes.length > 0;
	}

    protected void handleProductSelected() {
        // Forces getNewInventoryUnitValue to sum stock again for the new product.
        currentAmount = null;
        updateInventoryPrice();
        if (productType != null) {
        	// The tax combo box is preset from the product's input tax type, which is the
        	// purchase-side tax.
        	outputTaxRateComboBox.setData(productType.getInputTaxType());
            updateMetricLabel();
            // The unit price fields are reset before updateNetUnitPriceField runs, so a price
            // found for this product replaces the reset value and is not overwritten by it.
            updateUnitPriceFields(amountOrderedField.getMetric());
            updateNetUnitPriceField();
            updateSalesPricesPanel(productType, false);
            if (bookKeepingAccountField.isVisible()) {
                updateBookKeepingAccountFields();
            }
        }
    }

    /**
     * When isMetricEur reports true for the metric, the net unit price is fixed at 1 and both unit
     * price fields are locked. Otherwise the net price is reset and both fields can be edited.
     */
    private void updateUnitPriceFields(Metric metric) {
        boolean isMetricEur = isMetricEur(metric);
        if (isMetricEur) {
            netPricePerUnitField.setMoney(new Money(new BigDecimal(1)));
        } else {
            netPricePerUnitField.reset();
        }
        netPricePerUnitField.setEnabled(!isMetricEur);
        grossPricePerUnitField.setEnabled(!isMetricEur);
    }

    /**
     * Looks for a price in a fixed order. The first choice is the order's selected supplier price
     * list, using whichever line for this product the set yields first, with its gross price
     * turned into net through the product's input tax. Failing that, and unless the metric is the
     * fixed-price one, the vendor's earlier price is used.
     */
    private void updateNetUnitPriceField() {
        SupplierPriceList supplierPriceList = HibernateUtils.loadInSession(session, purchaseOrderForm.getSelectedSupplierPriceList());
		if (supplierPriceList != null) {
			Set<SupplierPriceListLine> lines = supplierPriceList.getLines(productType);
			if (!lines.isEmpty()) {
				SupplierPriceListLine supplierPriceListLine = lines.iterator().next();
				netPricePerUnitField.setMoney(
						PriceUtils.convertToNet(supplierPriceListLine.getGrossUnitPrice(), productType.getInputTaxType()));
				return;
			}
		}
		if (!isMetricEur(amountOrderedField.getMetric())) {
			updateNetUnitPriceFieldAndDiscountFromPreviousOrder();
		}
    }

    /**
     * Does nothing without a vendor party. The cache is refilled only when the vendor or product
     * differs from the cached pair. The lookup first tries the product's supplier net price on the
     * dispatch date, or today when no date is set. If that is null, it takes the newest purchase
     * order line for this product from any of the vendor's party summaries.
     */
    private void updateNetUnitPriceFieldAndDiscountFromPreviousOrder() {
        PartySummary vendorPartySummary = purchaseOrderForm.getVendor();
        if (vendorPartySummary != null && vendorPartySummary.getParty() != null) {
            if (lastPurchasePriceSummary == null || !lastPurchasePriceSummary.isSuitable(vendorPartySummary.getParty(), productType)) {
                lastPurchasePriceSummary = new PurchasePriceSummary(vendorPartySummary.getParty(), productType);
                Money purchasePrice =
						productType.getSupplierNetPrice(vendorPartySummary.getParty(), getDispatchDate() == null ? new Date() : getDispatchDate());
                Discount orderLineDiscount = null;
                if (purchasePrice == null) {
                    // A separate Hibernate session is opened just for this lookup and closed in
                    // finally, whether or not the query succeeds.
                    Session session = HibernateUtils.createSession();
                    try {
                        Query query = session.createQuery(
                                "SELECT ol.grossUnitPrice, ol.discount\n" +
                                        "FROM PurchaseOrder po JOIN po.orderLines ol\n" +
                                        "WHERE po.vendor.id IN (:partySummaryIds) AND ol.productType = :productType\n" +
                                        "ORDER BY po.createdTimestamp DESC, ol.id DESC"
                        );
                        query.setParameterList("partySummaryIds", vendorPartySummary.getParty().getAllPartySummaryIds(session));
                        query.setParameter("productType", productType);
                        query.setMaxResults(1);
                        Object[] row = (Object[]) query.uniqueResult();
                        if (row != null) {
                            purchasePrice = (Money) row[0];
                            orderLineDiscount = (Discount) row[1];
                        }
                    } finally {
                        session.close();
                    }
                }
                // A null price and a null discount are cached too, so a vendor and product pair
                // with no history is not queried again on the next selection.
                lastPurchasePriceSummary.setDiscount(orderLineDiscount);
                lastPurchasePriceSummary.setPurchasePrice(purchasePrice);
            }
            updateGrossUnitPriceFieldAndDiscountField(lastPurchasePriceSummary);
        }
    }

    /**
     * Fills only the values the summary holds. A null price or discount leaves that field as it
     * is. The price is converted into the order currency, or into the organization unit's currency
     * when the order has none.
     */
    private void updateGrossUnitPriceFieldAndDiscountField(PurchasePriceSummary summary) {
		if (summary.getPurchasePrice() != null) {
			grossPricePerUnitField.setMoney(CurrencyConverter.exchange(summary.getPurchasePrice(),
					currency == null ? OrganizationUnitSettings.getInstance().getCurrency() : currency));
		}
        if (summary.getDiscount() != null) {
            discountField.setDiscount(summary.getDiscount());
        }
	}

	@Override
	protected boolean isDeliveryReceiverVisible() {
		return OrganizationUnitSettings.getInstance().isUseDeliveryReceiverOnPurchaseOrderLines();
    }

	@Override
	protected boolean shouldValidateQuantity() {
		// Purchase lines skip the quantity check that other order line forms perform.
		return false;
	}

	@Override
	protected boolean isCatalogProductFieldVisible() {
		return ! GlobalSettings.getInstance().isProductTypesVisible();
	}

    @Override
    public void setCatalog(Catalog catalog) {
        super.setCatalog(catalog);
        // Exactly one of the two product pickers is visible, chosen by the catalog's own setting.
        productTypeField.setVisible(catalog.isProductTypesVisible());
        catalogProductField.setVisible(!catalog.isProductTypesVisible());
    }

    @Override
    protected Date getDispatchDate() {
        // Prices and stock are looked up at the order's received date. This can be null, which the
        // callers above replace with today where they need a date.
        return purchaseOrderForm.getDateReceived();
    }

    @Override
    protected void updateTotalPrices() {
        // After the superclass totals, the discounted unit prices are shown. Both are empty while
        // no net unit price is entered, because Discount.apply needs a price.
        super.updateTotalPrices();
        if (netPricePerUnitField.getMoney() == null) {
            discountedNetUnitPriceField.setMoney(null);
            discountedGrossUnitPriceField.setMoney(null);
        } else {
            discountedNetUnitPriceField.setMoney(Discount.apply(netPricePerUnitField.getMoney(), discountField.getDiscount()));
            discountedGrossUnitPriceField.setMoney(Discount.apply(grossPricePerUnitField.getMoney(), discountField.getDiscount()));
        }
    }

    @Override
    protected DocumentType getBookKeepingDocumentType() {
        return DocumentType.RECEIPT_DOCUMENT;
    }

    @Override
	protected void updateData() {
		super.updateData();

		ProductType productType = data.getProductType();
		// A product whose stock is kept as several components cannot be bought on this form. The
		// save is refused with the error tied to the product field.
		if (productType.isPackageOfMultipleProducts()) {
			throw new FieldValidationException(I18n.i18n("PurchaseOrderLineForm.InvalidProductSelected",
                    "Product '{0}' is not allowed in purchase orders as it keeps inventory by several components!", productType.getName()),
					productTypeField
				);
        }
		data.setVatDeductible(vatDeductibleCheckBox.isSelected());

        // Stores each row's gross sales price in the line's client property for later use. A price
        // is written only when it is non-null, non-zero and differs from the stored one. A cleared
        // field therefore keeps the earlier stored price rather than removing it.
        if (salesPricesPanel.isVisible()) {
            for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                Money grossSalesPrice = entry.getValue().getGrossPriceField().getMoney();
				Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>) data.getClientProperty("GrossSalesPriceMap");
				if (grossSalesPriceMap == null) {
					grossSalesPriceMap = new HashMap<PriceList, Money>();
					data.putClientProperty("GrossSalesPriceMap", grossSalesPriceMap);
				}
                Money oldGrossPriceOnPriceList = grossSalesPriceMap.get(entry.getKey());
				if (grossSalesPrice != null && grossSalesPrice.getAmount() != null && !grossSalesPrice.isZero() &&
                        (oldGrossPriceOnPriceList == null || ! oldGrossPriceOnPriceList.equals(grossSalesPrice))) {
					grossSalesPriceMap.put(entry.getKey(), grossSalesPrice);
                }
			}
        }

        // Replaces the cached price and discount with what the user entered, so the next line for
        // the same vendor and product starts from these values instead of the database ones.
        PartySummary vendorPartySummary = purchaseOrderForm.getVendor();
        if (vendorPartySummary != null && lastPurchasePriceSummary != null &&
                lastPurchasePriceSummary.isSuitable(vendorPartySummary.getParty(), this.productType)) {
            lastPurchasePriceSummary.setDiscount(discountField.getDiscount());
            lastPurchasePriceSummary.setPurchasePrice(grossPricePerUnitField.getMoney());
        }
    }

	/**
	 * This method is called from a couple of different places, all of which trigger it on some change.
	 * */
	private void grossPriceChanged(final SalesPriceFields salesPriceFields) {
		// While this flag is set, the net listener does not convert back into this gross field.
		// Any margin document event raised here is also ignored by the margin listener.
		grossSalesPriceIsChanging = true;
		try {
			// Skipped when the change started from the net field, which has already set the gross
			// price from the net price.
			if (!netSalesPriceIsChanging) {
				salesPriceFields.getNetPriceField().setMoney(
					PriceUtils.convertToNet(salesPriceFields.getGrossPriceField().getMoney(), salesPriceFields.getSalesTax()));
			}
			// Skipped when the change started from the margin field, so the margin the user typed
			// is not recomputed and replaced.
			if (!profitMarginIsChanging) {
				updateProfitMargin(salesPriceFields.getNetPriceField(), salesPriceFields.getMarginField());
			}
		} finally {
			grossSalesPriceIsChanging = false;
		}
	}

	/**
	 * Returns the cost that margins are measured against, or null when there is no unit price, the
	 * unit price is zero, or the row has no net sales price. The purchase discount is applied
	 * first, then the per-unit additional charges are added, and the result is blended with the
	 * current stock value.
	 */
	private Money getNewNetPricePerUnit(JMoneyField netSalesPriceField) {
		Money netPricePerUnit = netPricePerUnitField.getMoney();
		if (netPricePerUnit == null || netPricePerUnit.isZero() || netSalesPriceField.getMoney() == null) {
			return null;
		}
		if (discountField.getDiscount() != null) {
			netPricePerUnit = discountField.getDiscount().applyTo(netPricePerUnit);
		}
		// This also refreshes the additional charges field as a side effect.
		Money additionalCharges = updateAdditionalChargesPerUnit();
		if (additionalCharges != null) {
			netPricePerUnit = netPricePerUnit.add(additionalCharges);
		}
		return getNewInventoryUnitValue(netPricePerUnit);
	}

	/**
	 * The margin is cleared first, so it stays empty when no cost can be worked out or the cost is
	 * zero.
	 */
	private void updateProfitMargin(JMoneyField netSalesPriceField, MgDecimalField profitMarginField) {
		profitMarginField.setValue(null);
		Money newNetPricePerUnit = getNewNetPricePerUnit(netSalesPriceField);
		if (newNetPricePerUnit != null && newNetPricePerUnit.getAmount().compareTo(BigDecimal.ZERO) != 0) {
			Money netSalesPrice = netSalesPriceField.getMoney();
			// The cost is converted into the sales price currency before the two amounts are
			// subtracted.
			if (!netSalesPrice.getCurrency().equals(newNetPricePerUnit.getCurrency())) {
				newNetPricePerUnit = CurrencyConverter.exchange(newNetPricePerUnit, netSalesPrice.getCurrency());
			}
			BigDecimal absoluteProfit = netSalesPrice.getAmount().subtract(newNetPricePerUnit.getAmount());
			BigDecimal profitMargin = null;
			if (newNetPricePerUnit.getAmount().compareTo(BigDecimal.ZERO) != 0) {
				// Computes the margin on cost: the profit divided by the cost to four decimals,
				// times 100, rounded to one decimal. For a net sales price of 12.50 and a cost of
				// 10, that is 2.50 / 10 = 0.2500, which gives 25.0.
				profitMargin = absoluteProfit.divide(newNetPricePerUnit.getAmount(), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
			}
			profitMarginField.setValue(profitMargin);
		}
	}

	/**
	 * Shows the panel only when the product has exactly one catalog product that is not deleted;
	 * otherwise it is hidden. Each row takes that catalog product's tax type, which the net and
	 * gross conversions need. Without the flag, the gross price is loaded from the catalog.
	 */
	private void updateSalesPricesPanel(ProductType productType, boolean getGrossPriceFromSalesPricesMap) {
		if (salesPriceFieldsMap == null) return;

		List<CatalogProduct> catalogProducts = productType.getNotDeletedCatalogProducts();
		if (catalogProducts.size() == 1) {
			CatalogProduct catalogProduct = catalogProducts.get(0);
			for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
				SalesPriceFields salesFields = entry.getValue();
				salesFields.setSalesTax(catalogProduct.getTaxType());
                JMoneyField grossSalesPriceField = salesFields.getGrossPriceField();
				if (getGrossPriceFromSalesPricesMap) {
					// When loading from the stored map, the gross value that updateSalesPrices has
					// already placed in the field is kept.
					grossSalesPriceField.setMoney(grossSalesPriceField.getMoney());
				} else {
					CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(entry.getKey(), getDispatchDate());
					if (catalogProductPrice == null) {
						// With no price valid on the dispatch date, the loop leaves the last entry
						// of the price history in iteration order. The result is null when the
						// history is empty.
						for (CatalogProductPrice productPrice : (Set<CatalogProductPrice>) (Set) catalogProduct.getPriceHistory(entry.getKey())) {
							catalogProductPrice = productPrice;
						}
					}
					grossSalesPriceField.setMoney(catalogProductPrice == null ? null : catalogProductPrice.getGrossPrice());
				}
			}
			salesPriceLabel.setVisible(true);
			salesPricesPanel.setVisible(true);
		} else {
			salesPriceLabel.setVisible(false);
			salesPricesPanel.setVisible(false);
		}
	}

	/**
	 * Averages the cost over stock already held and the amount being ordered. With a stock value
	 * of 10 for 20 units and a new cost of 16 for 10 units, the result is (200 + 160) / 30 = 12.
	 * It returns null without an amount, and returns the new cost unchanged when there is no stock
	 * value or when the two quantities sum to zero.
	 */
	private Money getNewInventoryUnitValue(Money netPricePerUnit) {
		BigDecimal amount = amountOrderedField.getValue();
		if (amount == null) {
			return null;
		}

		Money unitValue = inventoryPrice;
		if (unitValue == null) {
			return netPricePerUnit;
		}

		if (currentAmount == null) {
			Pair<ProductType, BigDecimal> inventoryProductTypeAndAmount = productType.getInventoryProductTypeAndAmount(new Date());
			if (inventoryProductTypeAndAmount.getFirst() != null) {
				// Stock of the inventory product type is summed over all inventories on the
				// dispatch date. Negative balances are left out, so an inventory at -5 adds
				// nothing.
				for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
					BigDecimal inventoryAmount = inventory.getAmountAvailable(inventoryProductTypeAndAmount.getFirst(), getDispatchDate());
					if (inventoryAmount.compareTo(BigDecimal.ZERO) >= 0) {
						currentAmount = currentAmount == null ? inventoryAmount : currentAmount.add(inventoryAmount);
					}
				}
			}
			if (currentAmount == null) {
				currentAmount = BigDecimal.ZERO;
			}
			else {
				// The summed stock is divided by the pair's amount to eight decimals. For example,
				// 24 summed with a pair amount of 6 gives 4.
				currentAmount = currentAmount.divide(inventoryProductTypeAndAmount.getSecond(), 8, RoundingMode.HALF_UP);
			}
		}

		if (currentAmount.add(amount).compareTo(BigDecimal.ZERO) != 0) {
			if (!unitValue.getCurrency().equals(netPricePerUnit.getCurrency())) {
				unitValue = CurrencyConverter.exchange(unitValue, netPricePerUnit.getCurrency(), getDispatchDate());
			}
			return unitValue.multiply(currentAmount).add(netPricePerUnit.multiply(amount)).divide(currentAmount.add(amount));
		}
		return netPricePerUnit;
	}

	/**
	 * Spreads each additional charge line over the goods lines it covers, in proportion to their
	 * net totals, then divides by this line's quantity. For example, this line has a net total of
	 * 100 and one other line of 300 shares a charge of 40. The ratio is 100 / 400 = 0.25, so this
	 * line takes 10, which over 5 units is 2 per unit. It returns null when the quantity is null
	 * or zero, or when no charge applies.
	 */
	private Money getAdditionalChargesPerUnit() {
		Money additionalCharges = null;
		if (amountOrderedField.getValue() != null && amountOrderedField.getValue().compareTo(BigDecimal.ZERO) != 0) {
			Collection additionalChargeLines = data == null ? new ArrayList() : data.getAdditionalChargeOrderLines();
			for (Object o : additionalChargeLines) {
				OrderLine chargeOrderLine = (OrderLine) o;
				// The running total starts from this line's own net total, so this line is always
				// part of the denominator.
				Money totalAmountOfGoodsLines = netTotalField.getMoney();
				for (OrderLine orderLine : chargeOrderLine.getChargeForOrderLines()) {
					if (purchaseOrderForm.getOrderLineCopy(orderLine) != null) {
						continue;
					}
					if (purchaseOrderForm.getOrderLineCopy(orderLine) == null) {
						totalAmountOfGoodsLines = totalAmountOfGoodsLines == null ? orderLine.getNetTotalWithOnlyOrderLineDiscount() :
								totalAmountOfGoodsLines.add(orderLine.getNetTotalWithOnlyOrderLineDiscount());
					} else {
						totalAmountOfGoodsLines = totalAmountOfGoodsLines == null ? purchaseOrderForm.getOrderLineCopy(orderLine).getNetTotalWithOnlyOrderLineDiscount() :
								totalAmountOfGoodsLines.add(purchaseOrderForm.getOrderLineCopy(orderLine).getNetTotalWithOnlyOrderLineDiscount());
					}
				}
				// Other lines on the order that carry the same charge are added. This line is
				// skipped because its total is already counted.
				for (OrderLine orderLine : purchaseOrderForm.getOrderLines()) {
					if (orderLine == data) {
						continue;
					}
					if (orderLine.getAdditionalChargeOrderLines().contains(chargeOrderLine)) {
						totalAmountOfGoodsLines = totalAmountOfGoodsLines == null ? orderLine.getNetTotalWithOnlyOrderLineDiscount() :
								totalAmountOfGoodsLines.add(orderLine.getNetTotalWithOnlyOrderLineDiscount());
					}
				}

				if (totalAmountOfGoodsLines != null && totalAmountOfGoodsLines.getAmount().compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal ratio = netTotalField.getMoney().divide(totalAmountOfGoodsLines.getAmount()).getAmount();
					additionalCharges = additionalCharges == null ? chargeOrderLine.getNetTotalWithOnlyOrderLineDiscount().multiply(ratio) :
							additionalCharges.add(chargeOrderLine.getNetTotalWithOnlyOrderLineDiscount().multiply(ratio));
				}
			}
			return additionalCharges == null ? null : additionalCharges.divide(amountOrderedField.getValue());
		} else {
			return null;
		}
	}

	private Money updateAdditionalChargesPerUnit() {
		Money additionalCharges = getAdditionalChargesPerUnit();
		// The field shows the rounded value, while callers get the unrounded one for their
		// calculations.
		additionalChargesField.setMoney(additionalCharges == null ? null : additionalCharges.roundToCalculation());
        return additionalCharges;
    }

	/**
	 * Builds the sales price panel only when the organization unit setting allows catalog price
	 * changes and a catalog is chosen. Otherwise the panel stays hidden and salesPriceFieldsMap
	 * keeps its previous value. The grid has a header row and one row per price list, each with
	 * five cells: name, gross, net, margin and a percent sign.
	 */
	private void createSalesPricesPanel() {
		salesPriceLabel.setVisible(false);
		salesPricesPanel.setVisible(false);

		if (!OrganizationUnitSettings.getInstance().isAllowChangingCatalogPricesInPurchaseOrderForm() ||
			catalogProductField.getCatalog() == null) return;

		salesPricesPanel.removeAll();

		salesPricesPanel.setLayout(new SpringLayout());
		salesPricesPanel.add(new MgLabel(""), "Before");
		salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.SalesPriceWithVAT", "With VAT")), "Before");
		salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.SalesPriceWithoutVAT", "Without VAT")), "Before");
		salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.ProfitMargin", "Profit margin")), "Before");
		salesPricesPanel.add(new MgLabel(""), "Before");

		salesPriceFieldsMap = new HashMap<PriceList,SalesPriceFields>();

		List<PriceList> priceLists = catalogProductField.getCatalog().getPriceLists();
		for (PriceList priceList : priceLists) {
			salesPricesPanel.add(new MgLabel(priceList.getName()), "Before");

			final JMoneyField grossPriceField = new JMoneyField();
			// Gross sales prices use two fraction digits, while net prices keep eight, so net
			// prices derived from gross lose little precision.
			grossPriceField.setMaxNumberOfFractionDigits(2);
			grossPriceField.setCurrencyChangeable(true);

			final JMoneyField netPriceField = new JMoneyField();
			netPriceField.setMaxNumberOfFractionDigits(8);
			netPriceField.setCurrencyChangeable(true);

			final MgDecimalField profitMarginField = new MgDecimalField(null, 6);

			final SalesPriceFields salesPriceFields = new SalesPriceFields(grossPriceField, netPriceField, profitMarginField, null);

			grossPriceField.addChangeListener(new JMoneyFieldChangeListener() {
				@Override public void changeOccured() {
					grossPriceChanged(salesPriceFields);
				}
			});

			// Converts the typed net price into gross with the row's tax type. Nothing happens
			// while the row has no tax type or the net field is empty. The gross change then
			// updates the margin through grossPriceChanged.
			netPriceField.addChangeListener(new JMoneyFieldChangeListener() {
				@Override public void changeOccured() {
					netSalesPriceIsChanging = true;
					try {
						if (!grossSalesPriceIsChanging) {
                            TaxType taxType = salesPriceFields.getSalesTax();
							if (taxType != null && netPriceField.getMoney() != null) {
								grossPriceField.setMoney(PriceUtils.convertToGross(netPriceField.getMoney(), taxType));
							}
						}
					} finally {
						netSalesPriceIsChanging = false;
					}
				}
			});

			// recalculate the net sales price from the entered profit margin
            profitMarginField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
				@Override public void documentChanged(DocumentEvent e) {
					profitMarginIsChanging = true;
					try {
						// A margin change caused by any other field's propagation is ignored. Only
						// a margin the user typed drives the net price.
						if (netSalesPriceIsChanging || grossSalesPriceIsChanging || netPricePerUnitIsChanging || purchaseDiscountIsChanging || amountOrderedIsChanging) {
							return;
						}
						BigDecimal profitMargin = salesPriceFields.getMarginField().getValue();
						Money netPurchasePrice = getNewNetPricePerUnit(salesPriceFields.getNetPriceField());
						if (profitMargin != null && profitMargin.compareTo(BigDecimal.ZERO) != 0 && netPurchasePrice != null) {
							Money netPrice = netPriceField.getMoney();
							if (netPrice != null && !netPurchasePrice.getCurrency().equals(netPrice.getCurrency())) {
								netPurchasePrice = CurrencyConverter.exchange(netPurchasePrice, netPrice.getCurrency());
							}
							// Turns the margin into a factor on cost. A margin of 25 gives 25 /
							// 100 = 0.2500, plus one, which is 1.2500, so a cost of 10 yields a
							// net price of 12.50. That net change then sets the gross price
							// without touching the margin.
							BigDecimal priceFactor = profitMargin.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP).add(BigDecimal.ONE);
							netPriceField.setMoney(netPurchasePrice.multiply(priceFactor));
						}
					} finally {
						profitMarginIsChanging = false;
					}
				}
			});

			salesPriceFieldsMap.put(priceList, salesPriceFields);

			salesPricesPanel.add(grossPriceField);
			salesPricesPanel.add(netPriceField);
			salesPricesPanel.add(profitMarginField);
			salesPricesPanel.add(new MgLabel("%"), "Before");
		}

		SpringUtils.makeCompactGrid(salesPricesPanel, priceLists.size() + 1, 5, 0, 0, 5, 0);

		// These listeners recompute every row's margin when the unit price, the purchase discount
		// or the quantity changes. Each one sets its own flag, so the margin listener does not
		// treat the recomputed value as user input.
		if (salesPriceFieldsMap != null) {
			netPricePerUnitField.addChangeListener(new JMoneyFieldChangeListener() {
				@Override public void changeOccured() {
					netPricePerUnitIsChanging = true;
					try {
                        recalculateProfitMargins();
					} finally {
						netPricePerUnitIsChanging = false;
					}
				}
			});
			discountField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
				@Override public void documentChanged(DocumentEvent e) {
					purchaseDiscountIsChanging = true;
					try {
						recalculateProfitMargins();
					} finally {
						purchaseDiscountIsChanging = false;
					}
				}
			});
			amountOrderedField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
				@Override public void documentChanged(DocumentEvent e) {
					amountOrderedIsChanging = true;
					try {
						recalculateProfitMargins();
					} finally {
						amountOrderedIsChanging = false;
					}
				}
			});
		}

		salesPriceLabel.setVisible(true);
		salesPricesPanel.setVisible(true);
	}

    /**
     * Assumes the sales price panel has been built. It recomputes each row's margin from its
     * current net sales price.
     */
    private void recalculateProfitMargins() {
        for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
            SalesPriceFields salesPriceFields = entry.getValue();
            updateProfitMargin(salesPriceFields.getNetPriceField(), salesPriceFields.getMarginField());
        }
    }

	/**
	 * No discount check on purchases.
	 * */
	protected void checkDiscount(Discount maxProductDiscount, Discount discount) {}

	/**
	 * Groups the three editable fields of one price list row with the tax type used to convert
	 * between net and gross. The tax type is null until updateSalesPricesPanel sets it from the
	 * catalog product.
	 */
	private static class SalesPriceFields {

		private JMoneyField grossPriceField,
							netPriceField;
		private MgDecimalField marginField;
        private TaxType salesTax;

		public SalesPriceFields(
				JMoneyField grossPriceField, JMoneyField netPriceField, MgDecimalField marginField, TaxType salesTax) {
			super();
			this.grossPriceField = grossPriceField;
			this.netPriceField = netPriceField;
			this.marginField = marginField;
            this.salesTax = salesTax;
		}

		public JMoneyField getGrossPriceField() {
			return grossPriceField;
		}

		public JMoneyField getNetPriceField() {
			return netPriceField;
		}

		public MgDecimalField getMarginField() {
			return marginField;
		}

        public TaxType getSalesTax() {
            return salesTax;
        }

        public void setSalesTax(TaxType salesTax) {
            this.salesTax = salesTax;
        }
    }

    /**
     * Cached purchase price and discount for one vendor and product pair. isSuitable compares both
     * with equals, so a change of either one causes a fresh lookup.
     */
    private class PurchasePriceSummary {

        private Party vendor;
        private ProductType productType;
        private Money purchasePrice;
        private Discount discount;

        private PurchasePriceSummary(Party vendor, ProductType productType) {
            this.vendor = vendor;
            this.productType = productType;
        }

        public Party getVendor() {
            return vendor;
        }

        public ProductType getProductType() {
            return productType;
        }

        public Money getPurchasePrice() {
            return purchasePrice;
        }

        public Discount getDiscount() {
            return discount;
        }

        public void setPurchasePrice(Money purchasePrice) {
            this.purchasePrice = purchasePrice;
        }

        public void setDiscount(Discount discount) {
            this.discount = discount;
        }

        public boolean isSuitable(Party vendor, ProductType productType) {
            return getVendor().equals(vendor) && getProductType().equals(productType);
        }
    }
}
