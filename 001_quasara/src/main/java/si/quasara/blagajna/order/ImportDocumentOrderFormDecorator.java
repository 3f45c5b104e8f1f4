/*
 * Fills a receipt-document order form from an imported supplier document and records supplier code
 * to product pairings in the supplier's price list. After the base decorator updates the form,
 * addOrderLines is queued on the Swing event thread. It sets the supplier header fields, then
 * matches each import line to a product, either through supplier price-list codes or through a
 * manual dialog. Each matched line is scaled by a conversion ratio and added to the form.
 * Price-list changes are written in their own short-lived Hibernate sessions and transactions,
 * apart from the form's session. performAfterUpdateData reports the document to the TalvaVio cloud
 * service when that service is in use.
 */
package si.quasara.blagajna.order;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.SelectOrCreateProductDialog;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentOrderFormDecorator;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ImportDocumentOrderFormDecorator extends ReceiptDocumentOrderFormDecorator {

    /**
     * Supplies the header fields and import lines; those lines are changed in place while
     * importing (amount, net price and sales gross price).
     */
    private final AbstractImportDocument document;

    public ImportDocumentOrderFormDecorator(AbstractImportDocument document) {
        this.document = document;
    }

    @Override
    public void decorateAfterUpdateForm(final ReceiptDocumentOrderForm form) {
        super.decorateAfterUpdateForm(form);
        // Deferred with invokeLater so that the line import, which can open modal dialogs, runs on
        // the event thread after the current form update has finished.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                addOrderLines(form);
            }
        });
    }

    private void addOrderLines(ReceiptDocumentOrderForm form) {
        // The name and address come from the stored party when one matches the VAT id exactly, and
        // otherwise from the document's own fields.
        form.setSupplier(getSupplierName(), document.getSupplierVatId(), getSupplierAddress());
        form.setDispatchDocumentNumber(document.getDocumentNumber());
        form.setDispatchDocumentDate(document.getDocumentDate());
        form.setReceivedDate(document.getServiceDate());

        // Unlike the name and address lookups, this one also tries the VAT id with an "SI" prefix,
        // so a supplier can be matched here even when the header fields fell back to document
        // values.
        Party supplier = ImportDocumentAction.getSupplier(document, form.getSession());

        for (ReceiptDocumentImportLine line : document.getLines()) {
            OrderLine orderLine = null;
            SelectOrCreateProductDialog.Response response = getOrSelectProductType(form, line, supplier);
            if (response.isConfirmAction() && response.getProductType() != null) {
                BigDecimal conversionRatio = response.getConversionRatio();
                // A null ratio leaves the line unchanged, zero is rejected because the price is
                // divided by it, and a ratio of one is skipped as a no-op. For example, amount 2
                // and net price 6.00 with ratio 12 become amount 24 and price 0.50, keeping the
                // price's scale and rounding half up.
                if (conversionRatio != null) {
                    if (conversionRatio.compareTo(BigDecimal.ZERO) == 0) {
                        // The exception leaves the loop, so lines already added stay on the form
                        // and the remaining lines are not processed.
                        throw new BusinessException(I18n.i18n("SelectOrCreateProductDialog.InvalidConversionRatio", "Invalid conversion ratio!"));
                    } else if (conversionRatio.compareTo(BigDecimal.ONE) != 0) {
                        line.setAmount(line.getAmount().multiply(conversionRatio));
                        line.setNetPrice(getNotNullPrice(line.getNetPrice()).getAmount().divide(conversionRatio, RoundingMode.HALF_UP));
                    }
                }
                // The line is added through the form's own session, not one of the short-lived
                // sessions used for price-list updates.
                orderLine = addOrderLine(form, line, form.getSession(), response.getProductType());
            } else if (response.isCancelAction()) {
                // Cancel closes the form and stops processing the remaining lines.
                form.forceClose();
                return;
            } else if (response.isSkipAction()) {
                // Skip adds no order line and makes no price-list change.
                continue;
            } else if (response.isSkipAlwaysAction()) {
                // Records this code in the supplier price list with no product, so isSkipAlways
                // finds it on later imports and skips it without showing a dialog.
                createSupplierProductTypeAndAssignCode(line);
            }
            // Only lines that produced an order line are paired; the ratio from the response is
            // passed on so that a new price-list line can store it.
            if (orderLine != null) {
                pairSupplierCodeAndProductType(form, orderLine, line, response.getConversionRatio());
            }
        }
    }

    /**
     * Uses a separate session that is closed before returning, and looks up only the raw VAT id,
     * without the "SI" fallback.
     */
    private String getSupplierName() {
        Session session = HibernateUtils.createSession();
        try {
            Party party = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            return party != null ? party.getName() : document.getSupplierName();
        } finally {
            session.close();
        }
    }

    /**
     * When no party matches, a main-type address is built from the document's address, zip code
     * and city.
     */
    private GeographicAddress getSupplierAddress() {
        Session session = HibernateUtils.createSession();
        try {
            Party party = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (party != null) {
                return party.getMainGeographicAddress();
            } else {
                return new GeographicAddress(GeographicAddressType.MAIN, document.getAddress(), document.getZipCode(), document.getCity());
            }
        } finally {
            session.close();
        }
    }

    /**
     * Does nothing when no party matches the exact VAT id; the form is used only as the parent of
     * a possible price-change dialog.
     */
    private void pairSupplierCodeAndProductType(JPanel form, OrderLine orderLine, ReceiptDocumentImportLine line, BigDecimal conversionRatio) {
        Session session = HibernateUtils.createSession();
        try {
            Party vendor = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (vendor != null) {
                assignEanCodeToProductIfNeeded(form, vendor, orderLine, line.getEanCode(), (line.getNetPrice()), conversionRatio);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Passes no product type and no ratio, which marks the code as skipped for this supplier; the
     * stored price is the line's unscaled net price.
     */
    private void createSupplierProductTypeAndAssignCode(ReceiptDocumentImportLine line) {
        Session session = HibernateUtils.createSession();
        try {
            Party vendor = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (vendor != null) {
                assignCodeToProduct(vendor, null, line.getEanCode(), line.getNetPrice(), null);
            }
        } finally {
            session.close();
        }
    }

    /**
     * The decision order is: a code stored without a product gives SKIP; a code linked to a known
     * product gives OK with the price-list ratio; otherwise the manual dialog decides.
     */
    private SelectOrCreateProductDialog.Response getOrSelectProductType(ReceiptDocumentOrderForm form, ReceiptDocumentImportLine line, Party supplierParty) {
        SelectOrCreateProductDialog.Response response;
        Session session = form.getSession();
        if (isSkipAlways(document, line, session)) {
            response = new SelectOrCreateProductDialog.Response(null, null, "SKIP");
        } else {
            ProductType productType = findProductType(session, line.getEanCode(), supplierParty);
            if (productType == null) {
                // The sales gross price is seeded from the net price before the dialog is shown,
                // and this is done only for lines with no known product.
                line.setSalesGrossPrice(line.getNetPrice());
                response = getProductUsingManualDialog(form, line);
            } else {
                BigDecimal conversionRatio = getConversionRatio(document, session, productType, line.getEanCode());
                response = new SelectOrCreateProductDialog.Response(productType, conversionRatio, "OK");
            }
        }
        return response;
    }

    /**
     * True when any valid price list of the supplier has a line for this code with no product
     * type; the supplier is looked up again for every import line.
     */
    private boolean isSkipAlways(AbstractImportDocument document, ReceiptDocumentImportLine line, Session session) {
        Party supplierParty = ImportDocumentAction.getSupplier(document, session);
        if (supplierParty != null) {
            Supplier supplier = supplierParty.getSupplier();
            if (supplier != null) {
                List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
                for (SupplierPriceList priceList : priceLists) {
                    SupplierPriceListLine priceListLine = priceList.findPriceListLine(line.getEanCode());
                    if (priceListLine != null && priceListLine.getProductType() == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first non-null ratio found in the order of the valid price lists, and defaults
     * to one, so codes with no stored ratio leave amounts and prices unscaled.
     */
    private BigDecimal getConversionRatio(AbstractImportDocument document, Session session, ProductType productType, String eanCode) {
        Party supplierParty = ImportDocumentAction.getSupplier(document, session);
        if (supplierParty != null) {
            Supplier supplier = supplierParty.getSupplier();
            if (supplier != null) {
                List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
                for (SupplierPriceList priceList : priceLists) {
                    BigDecimal conversionRatio = priceList.getConversionRatio(productType, eanCode);
                    if (conversionRatio != null) {
                        return conversionRatio;
                    }
                }
            }
        }
        return BigDecimal.ONE;
    }

    /**
     * A code already known to any valid price list only has its price updated; otherwise a new
     * price-list line pairs the code with the order line's product.
     */
    private void assignEanCodeToProductIfNeeded(JPanel form, Party supplier, OrderLine orderLine, String eanCode, BigDecimal netPrice, BigDecimal conversionRatio) {
        if (isCodeAlreadyAssignedToProduct(supplier, eanCode)) {
            updateSupplierPrice(form, supplier, eanCode, netPrice);
        } else {
            assignCodeToProduct(supplier, orderLine.getProductType(), eanCode, netPrice, conversionRatio);
        }
    }

    /**
     * Compares codes exactly against every line of every valid price list; a party without a
     * supplier role gives false, so assignCodeToProduct will create that role.
     */
    private boolean isCodeAlreadyAssignedToProduct(Party supplierParty, String eanCode) {
        Supplier supplier = supplierParty.getSupplier();
        if (supplier == null) {
            return false;
        }
        List<SupplierPriceList> validPriceLists = supplier.getValidPriceLists();
        for (SupplierPriceList validPriceList : validPriceLists) {
            Set<SupplierPriceListLine> lines = validPriceList.getLines();
            for (SupplierPriceListLine line : lines) {
                if (!StringUtils.isEmptyOrNull(line.getCode()) && line.getCode().equals(eanCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works in its own session and transaction, and reloads the party into that session so the
     * price change is tracked and committed there.
     */
    private void updateSupplierPrice(JPanel form, Party supplierParty, String eanCode, BigDecimal netPrice) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                supplierParty = HibernateUtils.loadInSession(session, supplierParty);
                Supplier supplier = getOrCreateSupplier(supplierParty, session);
                // Only the price list returned by getValidPriceList() is updated, and nothing is
                // written when it has no line for the code.
                SupplierPriceList priceList = supplier.getValidPriceList();
                if (priceList != null) {
                    SupplierPriceListLine priceListLine = priceList.findPriceListLine(eanCode);
                    if (priceListLine != null) {
                        Money newPrice = getNotNullPrice(netPrice);
                        Money oldPrice = priceListLine.getNetUnitPrice();
                        // The message appears only when an old price exists and the rounded prices
                        // differ; the new price is written in every case where the line was found.
                        if (oldPrice != null && !oldPrice.round().equalTo(newPrice.round())) {
                            showPriceDifferenceMessage(form, priceListLine.getProductType(), oldPrice, newPrice);
                        }
                        priceListLine.setNetUnitPrice(newPrice);
                        priceListLine.save(session);
                        priceList.save(session);
                    }
                }
                tx.commit();
            } catch (RuntimeException e) {
                // Rolls back and rethrows, so a failed update leaves the price list unchanged; the
                // finally block still closes the session.
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    private Money getNotNullPrice(BigDecimal price) {
        // A null price is treated as zero, both when scaling by the conversion ratio and when
        // storing supplier prices.
        return price == null ? Money.ZERO : new Money(price);
    }

    private void showPriceDifferenceMessage(JPanel form, ProductType productType, Money oldPrice, Money newPrice) {
        // Lines stored without a product (skipped codes) produce no message.
        if (productType != null) {
            MgOptionPane.showMessageDialog(form,
                    si.quasara.common.i18n.I18n.i18n("ReceiptDocumentOrderFormDecorator.SupplierPriceChanged.Message",
                            "Supplier has changed the price for product:\\n{0}\\nOld price: {1}\\nNew price: {2}",
                            new Object[] {productType.getName(), oldPrice.round(), newPrice.round()}),
                    si.quasara.common.i18n.I18n.i18n("ReceiptDocumentOrderFormDecorator.SupplierPriceChanged.Title", "Supplier price change"));
        }
    }

    /**
     * Also used for skipped codes with a null product type; it always adds a new line and never
     * replaces an existing one for the same code.
     */
    private void assignCodeToProduct(Party supplierParty, ProductType productType, String eanCode, BigDecimal netPrice, BigDecimal conversionRatio) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                productType = HibernateUtils.loadInSession(session, productType);
                supplierParty = HibernateUtils.loadInSession(session, supplierParty);
                Supplier supplier = getOrCreateSupplier(supplierParty, session);
                SupplierPriceList priceList = supplier.getValidPriceList();
                // When the supplier has no valid price list, a new one is created for this
                // supplier and saved below.
                if (priceList == null) {
                    priceList = new SupplierPriceList();
                    priceList.setSupplier(supplier);
                }
                SupplierPriceListLine priceListLine = new SupplierPriceListLine(productType, eanCode);
                priceListLine.setNetUnitPrice(getNotNullPrice(netPrice));
                priceListLine.setConversionRatio(conversionRatio);
                // The name comes from the first document line with the same code and falls back to
                // the code itself when that name is empty or missing.
                String name = getOriginalProductNameFromDocument(eanCode);
                if (StringUtils.isEmptyOrNull(name)) {
                    name = eanCode;
                }
                priceListLine.setName(name);
                priceList.getLines().add(priceListLine);
                priceList.save(session);
                priceListLine.save(session);
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                // On any runtime failure the transaction is rolled back, so neither the price list
                // nor its new line is saved.
                throw e;
            }
        } finally {
            session.close();
        }
    }

    /**
     * Returns the product name of the first document line whose code equals the given one, or null
     * when no line matches.
     */
    private String getOriginalProductNameFromDocument(String eanCode) {
        List<ReceiptDocumentImportLine> lines = document.getLines();
        for (ReceiptDocumentImportLine line : lines) {
            if (line.getEanCode().equals(eanCode)) {
                return line.getProductName();
            }
        }
        return null;
    }

    /**
     * Adds and saves a supplier role in the caller's session when the party has none; the caller's
     * transaction commits it.
     */
    private Supplier getOrCreateSupplier(Party party, Session session) {
        Supplier supplier = party.getSupplier();
        if (supplier == null) {
            supplier = new Supplier(party);
            party.addRole(supplier);
            supplier.save(session);
        }
        return supplier;
    }

    @Override
    public void performAfterUpdateData(ReceiptDocument receiptDocument, Session session) {
        // The document id must be numeric, because Long.parseLong throws on any other text; the
        // count reported is the receipt's order lines, which can be fewer than the imported lines
        // when some were skipped.
        if (OrganizationUnitSettings.getInstance().isTalvaVioServiceInUse() && document.getDocumentId() != null) {
            TalvaVioCloudService.getInstance().setDocumentRead(Long.parseLong(document.getDocumentId()));
            TalvaVioCloudService.getInstance().setDocumentItemsCount(Long.parseLong(document.getDocumentId()), receiptDocument.getOrderLines().size());
        }
    }
}
