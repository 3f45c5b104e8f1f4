/*
 * Backs the Swing form for one purchase order line, on top of the shared order-line form. When a
 * product is picked, it fills the unit price from the order's supplier price list, or else from
 * the vendor's supplier price or the newest earlier purchase line. It can also show a grid with
 * one row per price list of gross sales price, net sales price and profit margin. The margin is
 * measured against a weighted average of current stock value and the new purchase cost. A shared
 * set of "is changing" flags stops the grid and purchase-field listeners from recomputing each
 * other in loops. Voucher products collect codes from a plugin before save, and each code becomes
 * its own line.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import si.quasara.blagajna.user.data.User;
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
     * One row of sales price fields per price list of the current catalog; stays null until
     * createSalesPricesPanel builds the grid, and updateSalesPrices and updateSalesPricesPanel do
     * nothing while it is null.
     */
    private Map<PriceList,SalesPriceFields> salesPriceFieldsMap;
    private PurchaseOrderForm purchaseOrderForm;
    /**
     * Re-entrancy flags shared by the listeners below: each listener sets its own flag in a try
     * and clears it in finally. Writes it makes into other fields then fire their listeners, which
     * see the flag and skip the recomputation that would write back.
     */
    private boolean profitMarginIsChanging;
    private boolean netSalesPriceIsChanging;
    private boolean grossSalesPriceIsChanging;
    private boolean netPricePerUnitIsChanging;
    private boolean purchaseDiscountIsChanging;
    private boolean amountOrderedIsChanging;
    /**
     * Stock on hand across all inventories, in the selected product's units; null means not yet
     * computed, and handleProductSelected resets it so each product is counted once.
     */
    private BigDecimal currentAmount;
    /**
     * Voucher codes handed over by the plugin callback; cleared at the start of every
     * performBeforeSave so codes from an earlier attempt are never reused.
     */
    private String[] multipleCodes;
    /**
     * Cached purchase price and discount for one vendor and product pair, so repeated product
     * selections avoid the database; updateData overwrites it with the values the user finally
     * entered.
     */
    private PurchasePriceSummary lastPurchasePriceSummary;

    public PurchaseOrderLineForm(PurchaseOrderForm purchaseOrderForm, OrderLineInventorySelectionProvider inventorySelectionProvider, OrderInfoProvider orderInfoProvider) {
        super(I18n.i18n("PurchaseOrderLineForm.Title", "Purchase order line"), false, inventorySelectionProvider, orderInfoProvider);
        productTypeField.setProductRole(ProductRole.PURCHASED);
        // Only deletions react: removing text from the product field resets the unit price fields
        // with no metric, while inserts are left to product selection.
        productTypeField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {}

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateUnitPriceFields(null);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
        this.purchaseOrderForm = purchaseOrderForm;
        vatDeductibleCheckBox.setVisible(GlobalSettings.getInstance().isShowVatDeductible());
        // The totals are editable here; the listeners added in
        // configurePriceFieldCalculationListeners react to user edits of them.
        grossTotalField.setEnabled(true);
        netTotalField.setEnabled(true);
        totalLabel.setLabelFor(grossTotalField);
        additionalChargesField.setVisible(false);
        additionalChargesButton.setVisible(false);
        if (isDeliveryReceiverVisible()) {
            deliveryReceiverField.setVisible(false);
            orgUnitComboBox.setVisible(true);
            deliveryReceiverLabel.setLabelFor(orgUnitComboBox);
            orgUnitComboBox.setNullElementEnabled(true);
            orgUnitComboBox.setNullMeansAll(false);
        }
    }

    @Override
    protected void configurePriceFieldCalculationListeners() {
        super.configurePriceFieldCalculationListeners();
        // Added after the base listeners so typed net or gross totals are handled in addition to
        // the inherited price calculations.
        netTotalField.addChangeListener(new NetTotalChangeListener());
        grossTotalField.addChangeListener(new GrossTotalChangeListener());
    }

    @Override
    protected void updateForm(boolean isClone) {
        super.updateForm(isClone);
        // The grid is rebuilt before sales prices are filled, so salesPriceFieldsMap always
        // matches the catalog that is current at this update.
        createSalesPricesPanel();
        // A new line gets the default inventory and is VAT deductible by default; an existing line
        // keeps its stored flag.
        if (data == null) {
            inventoryComboBox.setSelectedItem(getDefaultInventory());
            vatDeductibleCheckBox.setSelected(true);
            if (orgUnitComboBox.isVisible())
                orgUnitComboBox.setSelectedItem(purchaseOrderForm.getDeliveryReceiver() == null ? Party.currentOrganizationUnit() : purchaseOrderForm.getDeliveryReceiver().getParty());
        } else
            vatDeductibleCheckBox.setSelected(data.isVatDeductible());
        updateSalesPrices();
    }

    /**
     * For a new line every sales row is emptied; for an existing line the gross prices stored in
     * the "GrossSalesPriceMap" client property are loaded, and updateSalesPricesPanel then sets
     * each row's sales tax. Only after that does the final loop call grossPriceChanged on each
     * row, so the net price and margin are derived with the tax already set.
     */
    private void updateSalesPrices() {
        if (salesPriceFieldsMap != null) {
            if (data == null) {
                for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                    SalesPriceFields salesFields = entry.getValue();
                    salesFields.getGrossPriceField().setMoney(null);
                    salesFields.getNetPriceField().setMoney(null);
                    salesFields.getMarginField().setValue(null);
                }
            } else {
                Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>)data.getClientProperty("GrossSalesPriceMap");
                if (grossSalesPriceMap == null)
                    grossSalesPriceMap = new HashMap<>();
                for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                    PriceList priceList = entry.getKey();
                    SalesPriceFields salesPriceFields = entry.getValue();
                    salesPriceFields.getGrossPriceField().setMoney(grossSalesPriceMap.get(priceList));
                }
                updateSalesPricesPanel(data.getProductType(), true);
            }
            for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                grossPriceChanged(entry.getValue());
            }
        }
    }

    @Override
    protected List<TaxType> getTaxTypeOptions() {
        // Only purchasing tax types valid at taxTypeExpiryDate are offered.
        return TaxTypeDAO.getInstance(session).findPurchasing(taxTypeExpiryDate);
    }

    @Override
    protected void configureProductTypeField() {
        super.configureProductTypeField();
        // The create option is hidden only when both settings are on; if either is off, users may
        // create products from the field.
        boolean hideCreateOption = GlobalSettings.getInstance().isProductTypesVisible() && GlobalSettings.getInstance().isPackageTypeOptionVisible();
        productTypeField.setShowCreateOption(!hideCreateOption);
    }

    /**
     * Runs only extra checks for voucher products. A new voucher line needs an amount above zero
     * and a net unit price, and the plugin must accept it; its callback leaves the codes in
     * multipleCodes. An existing voucher line must have a quantity of exactly one.
     */
    @Override
    public void performBeforeSave() {
        super.performBeforeSave();
        multipleCodes = null;
        if (VoucherPluginFactory.getPlugin().isVoucher(productType)) {
            BigDecimal amount = amountOrderedField.getValue();
            if (data == null) {
                if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0 || amount.signum() == -1)
                    throw new FieldValidationException(I18n.i18n("OrderLineForm.AmountOrderedNotEntered", "Please enter the amount ordered!"), amountOrderedField);
                if (netPricePerUnitField.getMoney() == null)
                    throw new FieldValidationException(I18n.i18n("OrderLineForm.NetPriceNotEnteredException", "Please enter price"), netPricePerUnitField);
                // The amount is passed with intValue, so a fraction is dropped, e.g. 2.5 becomes
                // 2; the flag passed tells the plugin whether the order has no lines yet.
                if (!VoucherPluginFactory.getPlugin().onProductReturn(this, productType, amount.intValue(), purchaseOrderForm.getOrderLines().isEmpty(), new OnCodeEnteredCallback() {
                    @Override
                    public void onEntered(String[] codes) {
                        multipleCodes = codes;
                    }
                }))
                    throw new ValidationException(I18n.i18n("PurchaseOrderLineForm.VoucherNumberRequired", "Voucher number is required."));
            } else if (amount.compareTo(BigDecimal.ONE) != 0)
                throw new ValidationException(I18n.i18n("KomunikaVoucherPlugin.QuantityNotOne", "Voucher order line quantity must be one."));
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

    @Override
    protected void handleProductSelected() {
        currentAmount = null;
        updateInventoryPrice();
        if (productType != null) {
            outputTaxRateComboBox.setData(productType.getInputTaxType());
            updateMetricLabel();
            updateUnitPriceFields(amountOrderedField.getMetric());
            updateNetUnitPriceField();
            updateSalesPricesPanel(productType, false);
            if (bookKeepingAccountField.isVisible())
                updateBookKeepingAccountFields();
        }
        // Discount entry stays open for a hardcoded user, with no product, or for a product whose
        // metric is not EUR; EUR-metric products are otherwise priced without discount.
        boolean discountEnabled = User.currentUser().isHardcoded() || productType == null || productType != null && !productType.getMetric().isEUR();
        discountField.setEnabled(discountEnabled);
        discountedNetUnitPriceField.setEnabled(discountEnabled);
        discountedGrossUnitPriceField.setEnabled(discountEnabled);
    }

    /**
     * For an EUR metric the net unit price is fixed at 1 and both unit price fields are locked;
     * for any other metric the net field is reset and both stay editable.
     */
    private void updateUnitPriceFields(Metric metric) {
        boolean isMetricEur = isMetricEur(metric);
        if (isMetricEur)
            netPricePerUnitField.setMoney(new Money(new BigDecimal(1)));
        else
            netPricePerUnitField.reset();
        netPricePerUnitField.setEnabled(!isMetricEur);
        grossPricePerUnitField.setEnabled(!isMetricEur);
    }

    /**
     * A line on the order's selected supplier price list wins: its gross unit price is converted
     * to net with the product's input tax, and the method returns. Only when there is no such
     * line, and the metric is not EUR, does it fall back to vendor history.
     */
    private void updateNetUnitPriceField() {
        SupplierPriceList supplierPriceList = (SupplierPriceList)HibernateUtils.loadInSession(session, purchaseOrderForm.getSelectedSupplierPriceList());
        if (supplierPriceList != null) {
            Set<SupplierPriceListLine> lines = supplierPriceList.getLines(productType);
            if (!lines.isEmpty()) {
                // When the price list holds several lines for the product, the one used is
                // whichever the set's iterator yields first.
                SupplierPriceListLine supplierPriceListLine = lines.iterator().next();
                netPricePerUnitField.setMoney(PriceUtils.convertToNet(supplierPriceListLine.getGrossUnitPrice(), productType.getInputTaxType()));
                return;
            }
        }
        if (!isMetricEur(amountOrderedField.getMetric())) {
            updateNetUnitPriceFieldAndDiscountFromPreviousOrder();
        }
    }


    /**
     * Fills the gross unit price and the discount, not the net price, from the cache or a fresh
     * lookup keyed by vendor and product. The product's supplier net price at the received date
     * (or now if none) is tried first and turned into gross when an input tax exists. Only without
     * it is the newest earlier purchase line queried, which also supplies the discount. When the
     * price comes from the supplier price, the discount stays null and the discount field is left
     * as it is.
     */
    private void updateNetUnitPriceFieldAndDiscountFromPreviousOrder() {
        PartySummary vendorPartySummary = purchaseOrderForm.getVendor();
        if (vendorPartySummary != null && vendorPartySummary.getParty() != null) {
            if (lastPurchasePriceSummary == null || !lastPurchasePriceSummary.isSuitable(vendorPartySummary.getParty(), productType)) {
                lastPurchasePriceSummary = new PurchasePriceSummary(vendorPartySummary.getParty(), productType);
                Money purchaseNetPrice = productType.getSupplierNetPrice(vendorPartySummary.getParty(), getDispatchDate() == null ? new Date() : getDispatchDate());
                Money purchasePrice = purchaseNetPrice;
                if (purchaseNetPrice != null && productType.getInputTaxType() != null) {
                    purchasePrice = PriceUtils.convertToGross(purchaseNetPrice, productType.getInputTaxType());
                }
                Discount orderLineDiscount = null;
                if (purchasePrice == null) {
                    // A separate session, closed in finally, is used for the query; this local
                    // shadows the form's own session field.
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
                        // With at most one row, uniqueResult gives the newest match or null when
                        // the vendor never ordered this product.
                        query.setMaxResults(1);
                        Object[] row = (Object[])query.uniqueResult();
                        if (row != null) {
                            purchasePrice = (Money)row[0];
                            orderLineDiscount = (Discount)row[1];
                        }
                    } finally {
                        session.close();
                    }
                }
                // If discount entry is disabled for this product, the cache stores no discount, so
                // an old line's discount is never copied in.
                lastPurchasePriceSummary.setDiscount(discountField.isEnabled() ? orderLineDiscount : Discount.NO_DISCOUNT);
                lastPurchasePriceSummary.setPurchasePrice(purchasePrice);
            }
            updateGrossUnitPriceFieldAndDiscountField(lastPurchasePriceSummary);
        }
    }

    /**
     * The cached price is exchanged into the form's currency, or into the organization unit's
     * currency when the form has none; a null price or discount leaves that field untouched.
     */
    private void updateGrossUnitPriceFieldAndDiscountField(PurchasePriceSummary summary) {
        if (summary.getPurchasePrice() != null) {
            grossPricePerUnitField.setMoney(CurrencyConverter.exchange(
                summary.getPurchasePrice(),
                currency == null ? OrganizationUnitSettings.getInstance().getCurrency() : currency
            ));
        }
        if (summary.getDiscount() != null) {
            discountField.setDiscount(summary.getDiscount());
        }
    }

    @Override
    protected boolean isDeliveryReceiverVisible() {
        return false;
    }

    @Override
    protected boolean shouldValidateQuantity() {
        // Tells the base form to skip its quantity validation for purchase lines.
        return false;
    }

    @Override
    protected boolean isCatalogProductFieldVisible() {
        // Exactly one of the two product fields is shown, chosen by the same setting as in
        // setCatalog.
        return !GlobalSettings.getInstance().isProductTypesVisible();
    }

    @Override
    public void setCatalog(Catalog catalog) {
        super.setCatalog(catalog);
        boolean isProductTypesVisible = GlobalSettings.getInstance().isProductTypesVisible();
        productTypeField.setVisible(isProductTypesVisible);
        catalogProductField.setVisible(!isProductTypesVisible);
    }

    @Override
    protected Date getDispatchDate() {
        // The order's received date serves as the dispatch date for supplier prices, catalog
        // prices, stock amounts and currency exchange; it can be null, which
        // updateNetUnitPriceFieldAndDiscountFromPreviousOrder replaces with the current date.
        return purchaseOrderForm.getDateReceived();
    }

    /**
     * After the inherited totals, the discounted unit prices are derived from the net and gross
     * unit prices with the current discount; both are cleared when there is no net unit price.
     */
    @Override
    protected void updateTotalPrices() {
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
    protected void checkDiscount(Discount maxProductDiscount, Discount discount) {
        // No check is needed for purchasing
    }

    @Override
    protected DocumentType getBookKeepingDocumentType() {
        // Purchase lines are booked as receipt documents.
        return DocumentType.RECEIPT_DOCUMENT;
    }

    @Override
    protected void updateData() {
        super.updateData();
        ProductType productType = data.getProductType();
        if (productType.isPackageOfMultipleProducts())
            throw new FieldValidationException(I18n.i18n("PurchaseOrderLineForm.InvalidProductSelected", "Product '{0}' is not allowed in purchase orders as it keeps inventory by several components!", productType.getName()), productTypeField);

        data.setVatDeductible(vatDeductibleCheckBox.isSelected());
        if (salesPricesPanel.isVisible()) {
            for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                Money grossSalesPrice = entry.getValue().getGrossPriceField().getMoney();
                // The map is created and attached to the line only the first time it is needed;
                // later rows reuse it.
                Map<PriceList, Money> grossSalesPriceMap = (Map<PriceList, Money>)data.getClientProperty("GrossSalesPriceMap");
                if (grossSalesPriceMap == null) {
                    grossSalesPriceMap = new HashMap<>();
                    data.putClientProperty("GrossSalesPriceMap", grossSalesPriceMap);
                }
                Money oldGrossPriceOnPriceList = grossSalesPriceMap.get(entry.getKey());
                if (grossSalesPrice != null && grossSalesPrice.getAmount() != null && !grossSalesPrice.isZero() && (oldGrossPriceOnPriceList == null || !oldGrossPriceOnPriceList.equals(grossSalesPrice)))
                    grossSalesPriceMap.put(entry.getKey(), grossSalesPrice);
            }
        }
        PartySummary vendorPartySummary = purchaseOrderForm.getVendor();
        if (
            vendorPartySummary != null &&
            lastPurchasePriceSummary != null &&
            lastPurchasePriceSummary.isSuitable(vendorPartySummary.getParty(), this.productType)
        ) {
            lastPurchasePriceSummary.setDiscount(discountField.getDiscount());
            lastPurchasePriceSummary.setPurchasePrice(grossPricePerUnitField.getMoney());
        }
    }

    /**
     * Derives the net sales price from the gross price and the row's sales tax, unless the net
     * listener started the change, then refreshes the margin unless the margin listener started
     * it. Its own flag tells the other listeners that gross is the origin.
     */
    private void grossPriceChanged(SalesPriceFields salesPriceFields) {
        grossSalesPriceIsChanging = true;
        try {
            if (!netSalesPriceIsChanging)
                salesPriceFields.getNetPriceField().setMoney(PriceUtils.convertToNet(salesPriceFields.getGrossPriceField().getMoney(), salesPriceFields.getSalesTax()));
            if (!profitMarginIsChanging)
                updateProfitMargin(salesPriceFields.getNetPriceField(), salesPriceFields.getMarginField());
        } finally {
            grossSalesPriceIsChanging = false;
        }
    }

    /**
     * Gives the purchase cost to compare sales prices with: null when the net unit price is
     * missing or zero, or the net sales price is empty. Otherwise the net unit price after the
     * purchase discount, blended with current stock by getNewInventoryUnitValue.
     */
    private Money getNewNetPricePerUnit(JMoneyField netSalesPriceField) {
        Money netPricePerUnit = netPricePerUnitField.getMoney();
        if (
            netPricePerUnit != null && !netPricePerUnit.isZero() &&
                netSalesPriceField.getMoney() != null
            ) {
            if (discountField.getDiscount() != null)
                netPricePerUnit = discountField.getDiscount().applyTo(netPricePerUnit);
            return getNewInventoryUnitValue(netPricePerUnit);
        } else
            return null;
    }

    /**
     * The margin is cleared first, so it stays empty when there is no cost to compare with; a
     * non-null cost also means the net sales price is present. Margin is (net sales − cost) / cost
     * × 100, with the quotient rounded half-up to 4 places and the result to 1. Example: sales
     * 12.50, cost 10.00 gives 2.50 / 10.00 = 0.2500, then 25.0.
     */
    private void updateProfitMargin(JMoneyField netSalesPriceField, MgDecimalField profitMarginField) {
        profitMarginField.setValue(null);
        Money newNetPricePerUnit = getNewNetPricePerUnit(netSalesPriceField);
        if (newNetPricePerUnit != null && newNetPricePerUnit.getAmount().compareTo(BigDecimal.ZERO) != 0) {
            Money netSalesPrice = netSalesPriceField.getMoney();
            // The cost is exchanged into the sales price's currency, because the sales fields
            // allow a different currency.
            if (!netSalesPrice.getCurrency().equals(newNetPricePerUnit.getCurrency()))
                newNetPricePerUnit = CurrencyConverter.exchange(newNetPricePerUnit, netSalesPrice.getCurrency());
            BigDecimal absoluteProfit = netSalesPrice.getAmount().subtract(newNetPricePerUnit.getAmount());
            BigDecimal profitMargin = null;
            if (newNetPricePerUnit.getAmount().compareTo(BigDecimal.ZERO) != 0)
                profitMargin = absoluteProfit.divide(newNetPricePerUnit.getAmount(), 4, 4).multiply(new BigDecimal(100)).setScale(1, 4);
            profitMarginField.setValue(profitMargin);
        }
    }

    /**
     * The grid is shown only when the product has exactly one non-deleted catalog product, whose
     * tax becomes every row's sales tax. When the flag is set, each gross field re-assigns its own
     * current value, loaded earlier from the stored map, instead of taking the catalog price.
     */
    private void updateSalesPricesPanel(ProductType productType, boolean getGrossPriceFromSalesPricesMap) {
        if (salesPriceFieldsMap == null)
            return;
        List<CatalogProduct> catalogProducts = productType.getNotDeletedCatalogProducts();
        if (catalogProducts.size() == 1) {
            CatalogProduct catalogProduct = catalogProducts.get(0);
            for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
                SalesPriceFields salesFields = entry.getValue();
                salesFields.setSalesTax(catalogProduct.getTaxType());
                JMoneyField grossSalesPriceField = salesFields.getGrossPriceField();
                if (getGrossPriceFromSalesPricesMap)
                    grossSalesPriceField.setMoney(grossSalesPriceField.getMoney());
                else {
                    // The catalog price valid at the received date is preferred; without one, the
                    // loop leaves the last entry of the price history set.
                    CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(entry.getKey(), getDispatchDate());
                    if (catalogProductPrice == null) {
                        // the last entry of the price history is used
                        for (CatalogProductPrice productPrice : (Set<CatalogProductPrice>)(Set)catalogProduct.getPriceHistory(entry.getKey()))
                            catalogProductPrice = productPrice;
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
     * Weighted average of stock value and new purchase: (inventory price × stock + net price ×
     * ordered) / (stock + ordered). Example: inventory price 8.00 with 30 in stock and 10 ordered
     * at 10.00 gives (240 + 100) / 40 = 8.50. It returns null without an ordered amount, and the
     * plain net price when there is no inventory price or the quantities sum to zero.
     */
    private Money getNewInventoryUnitValue(Money netPricePerUnit) {
        BigDecimal amount = amountOrderedField.getValue();
        if (amount == null)
            return null;
        Money unitValue = inventoryPrice;
        if (unitValue == null)
            return netPricePerUnit;
        else {
            if (currentAmount == null) {
                // Stock is summed once per product over every inventory at the received date;
                // inventories with negative availability are skipped. The sum is divided by the
                // pair's amount to 8 decimals, e.g. 36 with an amount of 12 gives 3.
                Pair<ProductType, BigDecimal> inventoryProductTypeAndAmount = productType.getInventoryProductTypeAndAmount(new Date());
                if (inventoryProductTypeAndAmount.getFirst() != null) {
                    for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
                        BigDecimal inventoryAmount = inventory.getAmountAvailable(inventoryProductTypeAndAmount.getFirst(), getDispatchDate());
                        if (inventoryAmount.compareTo(BigDecimal.ZERO) >= 0)
                            currentAmount = currentAmount == null ? inventoryAmount : currentAmount.add(inventoryAmount);
                    }
                }
                if (currentAmount == null)
                    currentAmount = BigDecimal.ZERO;
                else
                    currentAmount = currentAmount.divide(inventoryProductTypeAndAmount.getSecond(), 8, RoundingMode.HALF_UP);
            }
            if (currentAmount.add(amount).compareTo(BigDecimal.ZERO) != 0) {
                // The inventory price is exchanged into the purchase price's currency at the
                // received date before the two are combined.
                if (!unitValue.getCurrency().equals(netPricePerUnit.getCurrency()))
                    unitValue = CurrencyConverter.exchange(unitValue, netPricePerUnit.getCurrency(), getDispatchDate());
                return unitValue.multiply(currentAmount).add(netPricePerUnit.multiply(amount)).divide(currentAmount.add(amount));
            } else
                return netPricePerUnit;
        }
    }

    /**
     * Builds the grid only when settings allow changing catalog prices here and a catalog is set;
     * otherwise it stays hidden. It has a five-cell header row, then one row per price list: name,
     * gross (2 decimals), net (8 decimals), margin and a "%" label. Each row's sales tax starts
     * null until updateSalesPricesPanel sets it.
     */
    private void createSalesPricesPanel() {
        salesPriceLabel.setVisible(false);
        salesPricesPanel.setVisible(false);
        if (OrganizationUnitSettings.getInstance().isAllowChangingCatalogPricesInPurchaseOrderForm() && catalogProductField.getCatalog() != null) {
            salesPricesPanel.removeAll();
            salesPricesPanel.setLayout(new SpringLayout());
            salesPricesPanel.add(new MgLabel(""), "Before");
            salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.SalesPriceWithVAT", "With VAT")), "Before");
            salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.SalesPriceWithoutVAT", "Without VAT")), "Before");
            salesPricesPanel.add(new MgLabel(I18n.i18n("PurchaseOrderLineForm.ProfitMargin", "Profit margin")), "Before");
            salesPricesPanel.add(new MgLabel(""), "Before");
            salesPriceFieldsMap = new HashMap<>();
            List<PriceList> priceLists = catalogProductField.getCatalog().getPriceLists();
            for (final PriceList priceList : priceLists) {
                salesPricesPanel.add(new MgLabel(priceList.getName()), "Before");
                final JMoneyField grossPriceField = new JMoneyField();
                grossPriceField.setMaxNumberOfFractionDigits(2);
                grossPriceField.setCurrencyChangeable(true);
                final JMoneyField netPriceField = new JMoneyField();
                netPriceField.setMaxNumberOfFractionDigits(8);
                netPriceField.setCurrencyChangeable(true);
                MgDecimalField profitMarginField = new MgDecimalField(null, 6);
                final SalesPriceFields salesPriceFields = new SalesPriceFields(grossPriceField, netPriceField, profitMarginField, null);
                grossPriceField.addChangeListener(new JMoneyFieldChangeListener() {
                    @Override
                    public void changeOccured() {
                        grossPriceChanged(salesPriceFields);
                    }
                });
                // Typing a net sales price pushes a gross price, unless gross started the change
                // or no tax is set yet; that gross write then refreshes the margin through
                // grossPriceChanged.
                netPriceField.addChangeListener(new JMoneyFieldChangeListener() {
                    @Override
                    public void changeOccured() {
                        netSalesPriceIsChanging = true;
                        try {
                            if (!grossSalesPriceIsChanging) {
                                TaxType taxType = salesPriceFields.getSalesTax();
                                if (taxType != null && netPriceField.getMoney() != null)
                                    grossPriceField.setMoney(PriceUtils.convertToGross(netPriceField.getMoney(), taxType));
                            }
                        } finally {
                            netSalesPriceIsChanging = false;
                        }
                    }
                });
                // Typing a margin sets the net sales price to cost × (1 + margin / 100), with the
                // factor rounded half-up to 4 places. Example: cost 10.00 and margin 25 give
                // 1.2500 and 12.50. It acts only when no other listener started the change, so
                // margins written by recalculation never move sales prices; a zero or empty margin
                // changes nothing.
                profitMarginField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
                    @Override
                    public void documentChanged(DocumentEvent e) {
                        profitMarginIsChanging = true;
                        try {
                            if (
                                !netSalesPriceIsChanging &&
                                !grossSalesPriceIsChanging &&
                                !netPricePerUnitIsChanging &&
                                !purchaseDiscountIsChanging &&
                                !amountOrderedIsChanging
                                ) {
                                BigDecimal profitMargin = salesPriceFields.getMarginField().getValue();
                                Money netPurchasePrice = getNewNetPricePerUnit(salesPriceFields.getNetPriceField());
                                if (profitMargin != null && profitMargin.compareTo(BigDecimal.ZERO) != 0 && netPurchasePrice != null) {
                                    Money netPrice = netPriceField.getMoney();
                                    if (netPrice != null && !netPurchasePrice.getCurrency().equals(netPrice.getCurrency()))
                                        netPurchasePrice = CurrencyConverter.exchange(netPurchasePrice, netPrice.getCurrency());
                                    BigDecimal priceFactor = profitMargin.divide(new BigDecimal(100), 4, 4).add(BigDecimal.ONE);
                                    netPriceField.setMoney(netPurchasePrice.multiply(priceFactor));
                                }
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
            // Rows are one per price list plus the header, in five columns, with a horizontal gap
            // of 5 between cells.
            SpringUtils.makeCompactGrid(salesPricesPanel, priceLists.size() + 1, 5, 0, 0, 5, 0);
            if (salesPriceFieldsMap != null) {
                // Changes on the purchase side (unit price, discount, ordered amount) only
                // recompute margins; each sets its flag so the margin writes do not alter sales
                // prices.
                netPricePerUnitField.addChangeListener(new JMoneyFieldChangeListener() {
                    @Override
                    public void changeOccured() {
                        netPricePerUnitIsChanging = true;
                        try {
                            recalculateProfitMargins();
                        } finally {
                            netPricePerUnitIsChanging = false;
                        }
                    }
                });
                discountField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
                    @Override
                    public void documentChanged(DocumentEvent e) {
                        purchaseDiscountIsChanging = true;
                        try {
                            recalculateProfitMargins();
                        } finally {
                            purchaseDiscountIsChanging = false;
                        }
                    }
                });
                amountOrderedField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
                    @Override
                    public void documentChanged(DocumentEvent e) {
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
    }

    /**
     * Recomputes the margin of every row from its current net sales price; expects the grid to
     * exist, as its only callers are listeners added after building it.
     */
    private void recalculateProfitMargins() {
        for (Map.Entry<PriceList, SalesPriceFields> entry : salesPriceFieldsMap.entrySet()) {
            SalesPriceFields salesPriceFields = entry.getValue();
            updateProfitMargin(salesPriceFields.getNetPriceField(), salesPriceFields.getMarginField());
        }
    }

    /**
     * Holds the widgets of one grid row together with the sales tax used to convert between its
     * gross and net prices.
     */
    private static class SalesPriceFields {

        private JMoneyField grossPriceField;
        private JMoneyField netPriceField;
        private MgDecimalField marginField;
        private TaxType salesTax;

        public SalesPriceFields(JMoneyField grossPriceField, JMoneyField netPriceField, MgDecimalField marginField, TaxType salesTax) {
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
     * Cache entry for one vendor and product; isSuitable compares both with equals, so a vendor or
     * product change forces a new lookup.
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
