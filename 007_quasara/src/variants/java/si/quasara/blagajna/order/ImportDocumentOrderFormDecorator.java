/*
 * Fills a receipt-document order form from an imported supplier document. After the form updates,
 * it sets the supplier header and walks the document lines. Each line's product type comes from
 * the supplier's price-list codes, or from a manual dialog when no product matches. For a
 * confirmed product, the line's amount and price are converted by the ratio, an order line is
 * added, and the supplier code is recorded against the product in the supplier's price list.
 * Recording means either a new price-list line or a price update that warns when the price
 * changed. Lookups for the form use the form's session, while each price-list write opens its own
 * session and transaction.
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

import si.quasara.blagajna.common.data.Money;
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
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class ImportDocumentOrderFormDecorator extends ReceiptDocumentOrderFormDecorator {

    /**
     * Supplies the header and lines. The lines themselves are modified during import: amount, net
     * price and sales gross price.
     */
    private final AbstractImportDocument document;

    public ImportDocumentOrderFormDecorator(AbstractImportDocument document) {
        this.document = document;
    }

    @Override
    public void decorateAfterUpdateForm(final ReceiptDocumentOrderForm form) {
        super.decorateAfterUpdateForm(form);
        // Deferred with `invokeLater`, so lines are added after the current event, once the base
        // decoration has already run.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                addOrderLines(form);
            }
        });
    }

    private void addOrderLines(ReceiptDocumentOrderForm form) {
        form.setSupplier(getSupplierName(), document.getSupplierVatId(), getSupplierAddress());
        form.setDispatchDocumentNumber(document.getDocumentNumber());
        form.setDispatchDocumentDate(document.getDocumentDate());
        form.setReceivedDate(document.getServiceDate());

        // Lines are handled in document order. A cancel stops the loop and leaves the remaining
        // lines unprocessed.
        for (ReceiptDocumentImportLine line : document.getLines()) {
            OrderLine orderLine = null;
            SelectOrCreateProductDialog.Response response = getOrSelectProductType(form, line);
            if (response.isConfirmAction() && response.getProductType() != null) {
                // Amount is multiplied and net price divided by the ratio, so 2 boxes at 12.00
                // with ratio 6 become 12 units at 2.00. The division keeps the net price's scale
                // with HALF_UP rounding, so 10.00 / 3 gives 3.33. `BigDecimal.equals` also
                // compares scale, so a ratio of 1.00 still goes through this step.
                if (!BigDecimal.ONE.equals(response.getConversionRatio())) {
                    line.setAmount(line.getAmount().multiply(response.getConversionRatio()));
                    line.setNetPrice(line.getNetPrice().divide(response.getConversionRatio(), RoundingMode.HALF_UP));
                }
                orderLine = addOrderLine(form, line, form.getSession(), response.getProductType());
            } else if (response.isCancelAction()) {
                form.forceClose();
                return;
            } else if (response.isSkipAction()) {
                continue;
            } else if (response.isSkipAlwaysAction()) {
                createSupplierProductTypeAndAssignCode(line);
                continue;
            }

            // Stays null when a confirmed response has no product type, and then nothing is
            // paired.
            if (orderLine != null) {
                pairSupplierCodeAndProductType(form, orderLine, line, response.getConversionRatio());
            }
        }
    }

    /**
     * Prefers the name of the party stored under the document's VAT id, falling back to the name
     * printed on the document.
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
     * A known party supplies its main address. Otherwise a MAIN address is built from the
     * document's address, zip code and city.
     */
    private GeographicAddress getSupplierAddress() {
        Session session = HibernateUtils.createSession();
        try {
            Party party = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (party != null) {
                return party.getMainGeographicAddress();
            } else {
                return new GeographicAddress(GeographicAddressType.MAIN, document.getAddress(), document.getZipCode(),
                        document.getCity());
            }
        } finally {
            session.close();
        }
    }

    /**
     * Nothing is recorded when no party has the document's VAT id.
     */
    private void pairSupplierCodeAndProductType(JPanel form, OrderLine orderLine, ReceiptDocumentImportLine line,
            BigDecimal conversionRatio) {
        Session session = HibernateUtils.createSession();
        try {
            Party vendor = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (vendor != null) {
                assignEanCodeToProductIfNeeded(form, vendor, orderLine, line.getEanCode(), line.getNetPrice(), conversionRatio);
            }
        } finally {
            session.close();
        }
    }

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
     * Resolution order: a skip-always code wins, then a product matched by EAN for the supplier,
     * then the manual dialog. The "SKIP" and "OK" responses are built without showing any dialog.
     */
    private SelectOrCreateProductDialog.Response getOrSelectProductType(ReceiptDocumentOrderForm form,
            ReceiptDocumentImportLine line) {
        Session session = form.getSession();
        final SelectOrCreateProductDialog.Response response;

        if (isSkipAlways(document, line, session)) {
            response = new SelectOrCreateProductDialog.Response(null, null, "SKIP");
        } else {
            ProductType productType = findProductType(session, line.getEanCode(),
                    ImportDocumentAction.getSupplier(document, session));
            if (productType == null) {
                // The sales gross price is set to the net price before the manual dialog opens.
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
     * True as soon as any valid price list has a line for this EAN with no product type.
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
     * Returns the first non-null ratio across the valid price lists, defaulting to `ONE`, which
     * means no conversion.
     */
    private BigDecimal getConversionRatio(AbstractImportDocument document, Session session, ProductType productType,
            String eanCode) {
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
     * If the code already exists, only the stored price is updated; otherwise a new
     * code-to-product line is added.
     */
    private void assignEanCodeToProductIfNeeded(JPanel form, Party supplier, OrderLine orderLine, String eanCode,
            BigDecimal netPrice, BigDecimal conversionRatio) {
        if (isCodeAlreadyAssignedToProduct(supplier, eanCode)) {
            updateSupplierPrice(form, supplier, eanCode, netPrice);
        } else {
            assignCodeToProduct(supplier, orderLine.getProductType(), eanCode, netPrice, conversionRatio);
        }
    }

    /**
     * Searches the lines of every valid price list. The price update that follows a match,
     * however, reads only `getValidPriceList()`.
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
                if (line.getCode().equals(eanCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs in its own session and transaction, reloading the party into it first. Any runtime
     * exception rolls back and is rethrown. When no price list or no line for the code is found,
     * it commits with no change.
     */
    private void updateSupplierPrice(JPanel form, Party supplierParty, String eanCode, BigDecimal netPrice) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                supplierParty = (Party) HibernateUtils.loadInSession(session, supplierParty);
                Supplier supplier = getOrCreateSupplier(supplierParty, session);
                SupplierPriceList priceList = supplier.getValidPriceList();
                if (priceList != null) {
                    SupplierPriceListLine priceListLine = priceList.findPriceListLine(eanCode);
                    if (priceListLine != null) {
                        Money newPrice = new Money(netPrice);
                        Money oldPrice = priceListLine.getNetUnitPrice();
                        // Prices are compared after rounding, so differences smaller than the
                        // rounding step show no message. A missing old price also shows no
                        // message. The new price is stored in every case.
                        if (oldPrice != null && !oldPrice.round().equalTo(newPrice.round())) {
                            showPriceDifferenceMessage(form, priceListLine.getProductType(), oldPrice, newPrice);
                        }
                        priceListLine.setNetUnitPrice(newPrice);
                        priceList.save(session);
                    }
                }
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    /**
     * No message is shown for lines without a product type, such as skip-always lines.
     */
    private void showPriceDifferenceMessage(JPanel form, ProductType productType, Money oldPrice, Money newPrice) {
        if (productType != null) {
            MgOptionPane.showMessageDialog(form,
                    I18n.i18n("ReceiptDocumentOrderFormDecorator.SupplierPriceChanged.Message",
                            "Supplier has changed the price for product:\\n{0}\\nOld price: {1}\\nNew price: {2}",
                            new Object[] {
                                    productType.getName(),
                                    oldPrice.round(),
                                    newPrice.round() }),
                    I18n.i18n("ReceiptDocumentOrderFormDecorator.SupplierPriceChanged.Title",
                            "Supplier price change"));
        }
    }

    /**
     * `productType` and `conversionRatio` are null for skip-always lines, which produces a line
     * that only marks the code as skipped.
     */
    private void assignCodeToProduct(Party supplierParty, ProductType productType, String eanCode,
            BigDecimal netPrice, BigDecimal conversionRatio) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // Both entities are reloaded into the new session before they are modified,
                // because the objects passed in may belong to other sessions.
                productType = (ProductType) HibernateUtils.loadInSession(session, productType);
                supplierParty = (Party) HibernateUtils.loadInSession(session, supplierParty);

                Supplier supplier = getOrCreateSupplier(supplierParty, session);
                SupplierPriceList priceList = supplier.getValidPriceList();
                // A new price list is created for the supplier when none is currently valid.
                if (priceList == null) {
                    priceList = new SupplierPriceList();
                    priceList.setSupplier(supplier);
                }
                SupplierPriceListLine priceListLine = new SupplierPriceListLine(productType, eanCode);
                priceListLine.setNetUnitPrice(new Money(netPrice));
                priceListLine.setConversionRatio(conversionRatio);
                priceListLine.setName(getOriginalProductNameFromDocument(eanCode));
                priceList.getLines().add(priceListLine);
                priceList.save(session);
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }

    }

    /**
     * Returns the product name of the first document line with this EAN, or null when none
     * matches.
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
     * A new supplier role is saved in the caller's session, so it commits or rolls back together
     * with the caller's transaction.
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

    /**
     * Left empty, so no extra work happens when the receipt data is updated.
     */
    @Override
    public void performAfterUpdateData(ReceiptDocument receiptDocument, Session session) {
    }
}
