/*
 * Fills the receipt-document order form from an imported document and later records the imported
 * EAN codes in the supplier's price list. After the form update, decorateAfterUpdateForm walks the
 * document lines. It finds each line's product type by EAN code and asks the user to confirm it.
 * When no order line results, it asks whether to abort, skip, skip always or retry. It then sets
 * the supplier and the dispatch number and date from the document. Each line added to the form is
 * stored with its EAN code in list. performAfterUpdateData later reads list, so it depends on the
 * form pass having run first. Price-list writes use their own Hibernate session and transaction,
 * not the form's session.
 */
package si.quasara.blagajna.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentOrderForm;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentOrderFormDecorator;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class ImportDocumentOrderFormDecorator extends ReceiptDocumentOrderFormDecorator {
    private final AbstractImportDocument document;
    /**
     * Holds EAN code and order line pairs. Only decorateAfterUpdateForm appends to it and only
     * performAfterUpdateData reads it. Nothing in this class removes entries, so repeated form
     * updates keep adding pairs.
     */
    private List<Pair<String, OrderLine>> list = new ArrayList<Pair<String, OrderLine>>();

    public ImportDocumentOrderFormDecorator(AbstractImportDocument document) {
        this.document = document;
    }

    @Override
    public void decorateAfterUpdateForm(ReceiptDocumentOrderForm form) {
        // The base decoration runs first, so this pass works on a form the superclass has already
        // updated.
        super.decorateAfterUpdateForm(form);
        // Set only when the user answers YES. The remaining document lines are then left out, but
        // the supplier and dispatch fields below are still set.
        boolean abortAddingOrderLines = false;
        for (ReceiptDocumentImportLine line : document.getLines()) {
            if (abortAddingOrderLines) {
                break;
            }
            MgOptionPaneAnswer skipAnswer = null;
            OrderLine orderLine = addOrderLine(form, document, line);
            // Trace of the loop. If the EAN code is already in a valid price list, no dialog is
            // shown, skipAnswer stays null and the loop exits. YES aborts the import. SKIP exits
            // with nothing added. SKIP_ALWAYS stores the code and exits. Any other answer,
            // normally NO, retries addOrderLine and loops again while the result is still null.
            while (orderLine==null) {
                if (!isSkipAlways(document, line, form.getSession())) {
                    skipAnswer = showSkipAddingOrderLinesConfirmationDialog(form);
                    if (skipAnswer==MgOptionPaneAnswer.YES) {
                        abortAddingOrderLines = true;
                        break;
                    } else if (skipAnswer==MgOptionPaneAnswer.SKIP) {
                    } else if (skipAnswer==MgOptionPaneAnswer.SKIP_ALWAYS) {
                        // Stores the code in a price-list line that has no product type.
                        // isSkipAlways then matches this code through doesPriceExist, so it is
                        // passed over without a dialog from then on.
                        createSupplierProductTypeAndAssignCode(line);
                    } else {
                        orderLine = addOrderLine(form, document, line);
                    }
                }
                if (skipAnswer!=MgOptionPaneAnswer.NO) {
                    break;
                }
            }
            if (orderLine != null) {
                // Only lines that produced an order line are remembered for the EAN assignment
                // after saving.
                list.add(new Pair(line.getEanCode(), orderLine));
            }
        }
        // The supplier's MAIN geographic address is built from the document's address, zip code
        // and city.
        form.setSupplier(document.getSupplierName(), document.getSupplierVatId(),
                new GeographicAddress(GeographicAddressType.MAIN, document.getAddress(), document.getZipCode(),
                                document.getCity()));
        form.setDispatchDocumentNumber(document.getDocumentNumber());
        form.setDispatchDocumentDate(document.getDocumentDate());
    }

    /**
     * Uses a new session only to find the vendor by the document's VAT id. If no party has that
     * VAT id, nothing is stored. The write itself happens in a separate session inside
     * assignCodeToProduct.
     */
    private void createSupplierProductTypeAndAssignCode(ReceiptDocumentImportLine line) {
        Session session = HibernateUtils.createSession();
        try {
            Party vendor = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
            if (vendor != null) {
                assignCodeToProduct(vendor, null, line.getEanCode());
            }
        } finally {
            session.close();
        }
    }

    /**
     * Returns the button the user pressed from the four offered: YES aborts, SKIP and SKIP_ALWAYS
     * pass over the current item, and NO leads the caller to retry.
     */
    private MgOptionPaneAnswer showSkipAddingOrderLinesConfirmationDialog(ReceiptDocumentOrderForm form) {
        MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(form,
                I18n.i18n(
                        "ReceiptDocumentOrderFormDecorator.OrderLineAbortActionException",
                        "Do you want to abort adding the orderlines. If you click ok you will need to fill the receipt document manualy or \n you will need to delete and rescan the receipt document.\nYou can click Skip/Skip always for skiping current item."),
                I18n.i18n(
                        "ReceiptDocumentOrderFormDecorator.OrderLineAbortionConfirmTitle",
                        "Confirm abort"), MgOptionPane.OptionType.YES_NO_SKIP_SKIP_ALWAYS_OPTION);
        return optionPaneAnswer;
    }

    private OrderLine addOrderLine(
            ReceiptDocumentOrderForm form, AbstractImportDocument document, ReceiptDocumentImportLine line) {
        Session session = form.getSession();
        // Checked before the product lookup, so a code already in a valid price list never brings
        // up the confirmation dialog and yields null at once.
        if (isSkipAlways(document, line, session)) {
            return null;
        }
        ProductType productType = findProductType(
                form,
                line.getEanCode(),
                line.getProductName(),
                ImportDocumentAction.getSupplier(document, session));
        // The product type may be null here, when the user declined it or none was found; the
        // superclass overload decides what that gives.
        return addOrderLine(form, line, session, productType);
    }

    /**
     * Returns true as soon as any valid price list of the document's supplier reports a price for
     * the EAN code. It returns false when there is no supplier party, the party has no supplier
     * role, or no list matches.
     */
    private boolean isSkipAlways(AbstractImportDocument document, ReceiptDocumentImportLine line, Session session) {
        Party supplierParty = ImportDocumentAction.getSupplier(document, session);
        if (supplierParty != null) {
            Supplier supplier = supplierParty.getSupplier();
            if  (supplier != null) {
                List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
                for (SupplierPriceList priceList : priceLists) {
                    boolean isInPriceList = priceList.doesPriceExist(line.getEanCode());
                    if (isInPriceList) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A product type found by EAN code is used only if the user confirms it with YES. Any other
     * answer, or no match, returns null, and the caller's retry loop then takes over.
     */
    private ProductType findProductType(ReceiptDocumentOrderForm form, String eanCode, String productName, Party supplierParty) {
        ProductType productType = findProductType(form.getSession(), eanCode, supplierParty);
        if (productType != null) {
            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(form,
                    I18n.i18n(
                            "ReceiptDocumentOrderFormDecorator.AcceptProductTypeFoundByEanCode",
                            "Do you want to accept the product type {0} found by ean code for the product type {1} in receipt document?",
                            new Object[]{productType.getName(), productName}),
                    I18n.i18n("ReceiptDocumentOrderFormDecorator.AcceptProductTypeFoundByEanCodeTitle", "Confirm accept"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (optionPaneAnswer == MgOptionPaneAnswer.YES) {
                return productType;
            }
        }
        return null;
    }

    private void assignEanCodeToProductIfNeeded(
            Party supplier, OrderLine orderLine, String eanCode) {
        // Skips the write when the code is already on a price-list line that has a product type,
        // so saving twice does not add a duplicate line for the same product.
        if (isCodeAlreadyAssignedToProduct(supplier, eanCode)) {
            return;
        }
        assignCodeToProduct(supplier, orderLine.getProductType(), eanCode);
    }

    /**
     * Scans the valid price lists in order and passes over any line with no product type without
     * comparing that line's code.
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
                // Lines without a product type, such as those written by skip-always, are ignored.
                // A code stored by skip-always therefore counts as unassigned, and a later
                // confirmed line adds a second line for it with its product type.
                if (line.getProductType() == null) {
                    continue;
                }
                // getCode() must be non-null on every line that has a product type.
                if (line.getCode().equals(eanCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void assignCodeToProduct(Party supplierParty, ProductType productType, String eanCode) {
        Session session = HibernateUtils.createSession();
        try {
            // Everything below runs in one transaction. Any RuntimeException rolls it back and is
            // rethrown, and the finally block closes the session on both paths.
            Transaction tx = session.beginTransaction();
            try {
                // Re-attaches the caller's objects to this new session, so the price-list save and
                // the supplier role creation happen in one unit of work.
                productType = (ProductType) HibernateUtils.loadInSession(session, productType);
                supplierParty = (Party) HibernateUtils.loadInSession(session, supplierParty);
                Supplier supplier = getOrCreateSupplier(supplierParty, session);
                // Adds to the supplier's current valid price list. If there is none, it creates
                // one linked to the supplier, and that new list is saved by priceList.save below.
                SupplierPriceList priceList = supplier.getValidPriceList();
                if (priceList == null) {
                    priceList = new SupplierPriceList();
                    priceList.setSupplier(supplier);
                }
                SupplierPriceListLine priceListLine = new SupplierPriceListLine(productType, eanCode);
                // The line name is the product name of the first document line with the same EAN
                // code, or null if no document line matches.
                priceListLine.setName(getOriginalProductNameFromDocument(eanCode));
                priceList.getLines().add(priceListLine);
                priceList.save(session);
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw(e);
            }
        } finally {
            session.close();
        }
    }

    private String getOriginalProductNameFromDocument(String eanCode) {
        List<ReceiptDocumentImportLine> lines = document.getLines();
        for (ReceiptDocumentImportLine line : lines) {
            // Every document line must have a non-null EAN code, or this comparison throws.
            if (line.getEanCode().equals(eanCode)) {
                return line.getProductName();
            }
        }
        return null;
    }

    /**
     * Gives the party a Supplier role and saves it in the caller's session when it has none, so
     * the new price list can refer to it within the same transaction.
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
        // Uses the vendor of the saved order, not the document's VAT id. With no vendor, no codes
        // are recorded.
        PartySummary vendor = receiptDocument.getOrder().getVendor();
        if (vendor == null) {
            return;
        }
        for (Pair<String, OrderLine> pair : list) {
            // Each remembered pair is handled on its own, and each write opens its own session and
            // transaction.
            assignEanCodeToProductIfNeeded(vendor.getParty(), pair.getSecond(), pair.getFirst());
        }
    }
}
