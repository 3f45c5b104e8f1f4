package si.quasara.blagajna.order.receiptimport;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.SelectOrCreateProductDialog;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.TaxType;

/**
 * Decorates the {@link ReceiptDocumentOrderForm}.
 */
abstract public class ReceiptDocumentOrderFormDecorator
        extends EditFormDecoratorAdapter<ReceiptDocumentOrderForm> {

    @Override
    public void decorateAfterUpdateForm(ReceiptDocumentOrderForm form) {
        // The base after-update hook registers this decorator with the form.
        super.decorateBeforeUpdateForm(form);
        form.setFormDecorator(this);
    }

    /**
     * Decorator adapters need a hook to act on the receiptDocument data at the response action.
     */
    abstract public void performAfterUpdateData(ReceiptDocument receiptDocument, Session session);


    /**
     * Will add an order line item according to the import line and product given.
     *
     * @param form In case a gui dialog needs a parent.
     */
    protected OrderLine addOrderLine(final ReceiptDocumentOrderForm form, final ReceiptDocumentImportLine line,
            final Session session, final ProductType productType) {
        // The tax type is looked up by the line's percentage and passed on as found.
        final TaxType taxType = TaxTypeDAO.getInstance(session).findByPercentage(line.getTax());
        final Discount discount = getDiscount(line);
        return form.addOrderLine(productType,
                line.getProductName(),
                line.getEanCode(),
                line.getAmount(),
                new Money(line.getNetPrice()),
                taxType,
                discount);
    }

    @NotNull
    private Discount getDiscount(final ReceiptDocumentImportLine line) {
        // A missing discount becomes NO_DISCOUNT, so the result is never null.
        if (line.getDiscount() == null) {
            return Discount.NO_DISCOUNT;
        }
        // Rounds to three significant digits, not decimal places. 12.345 becomes 12.3, 12.35
        // becomes 12.4, and 0.12345 becomes 0.123.
        BigDecimal roundedDiscount = line.getDiscount().round(new MathContext(3, RoundingMode.HALF_UP));
        return new Discount(roundedDiscount);
    }

    /**
     * The ean code will be searched for in the supplier's price lists. If not found there, the product is searched
     * for by ean code.
     */
    protected ProductType findProductType(final Session session, final String eanCode, final Party supplierParty) {
        if (supplierParty != null) {
            final Supplier supplier = supplierParty.getSupplier();
            if (supplier != null) {
                final List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
                // The first valid price list that knows the EAN wins, so the order of
                // getValidPriceLists decides between lists.
                for (final SupplierPriceList priceList : priceLists) {
                    final ProductType productType = priceList.findProductType(eanCode);
                    if (productType != null) {
                        return productType;
                    }
                }
            }
        }
        // The fallback searches by barcode only, because the code is passed as null.
        return findProductTypeByCodes(session, eanCode, null);
    }

    /**
     * First it will look for ProductType by ean, then by code.
     */
    protected ProductType findProductTypeByCodes(final Session session, final String eanCode, final String code) {
        final ProductTypeDAO dao = ProductTypeDAO.getInstance(session);
        // first it will look for product by ean code
        final ProductType productType = dao.findByBarcode(eanCode);
        // A barcode match takes priority over a code match.
        if (productType != null) {
            return productType;
        }
        // second we try by code
        return dao.findByCode(code);
    }

    /**
     * Shows a dialog for selecting or creating the product manually.
     */
    protected SelectOrCreateProductDialog.Response getProductUsingManualDialog(final ReceiptDocumentOrderForm form,
            final ReceiptDocumentImportLine line) {
        // The form serves as the dialog's parent and supplies the session.
        return SelectOrCreateProductDialog.show(form, form.getSession(), line);
    }

}
