/*
 * Helps a form add imported receipt document lines as order lines: it turns each import line into
 * a tax type, discount and net price and resolves its product. The product is looked up in the
 * supplier's valid price lists first, then by barcode and code, and the user can pick or create a
 * product in a dialog. Subclasses supply performAfterUpdateData.
 */
package si.quasara.blagajna.order.receiptimport;

import java.math.BigDecimal;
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

public abstract class ReceiptDocumentOrderFormDecorator extends EditFormDecoratorAdapter<ReceiptDocumentOrderForm> {

	@Override
	public void decorateAfterUpdateForm(final ReceiptDocumentOrderForm form) {
		super.decorateBeforeUpdateForm(form);
		// Registers this decorator on the form after the update step.
		form.setFormDecorator(this);
	}

	public abstract void performAfterUpdateData(ReceiptDocument document, Session session);

	protected OrderLine addOrderLine(final ReceiptDocumentOrderForm form, final ReceiptDocumentImportLine line, final Session session, final ProductType productType) {
		// The import line's tax percentage is resolved to a TaxType through the DAO.
		final TaxType taxType = TaxTypeDAO.getInstance(session).findByPercentage(line.getTax());
		final Discount discount = getDiscount(line);
		// A missing net price becomes zero instead of failing, so the line is still added at price
		// 0.
		final Money netPrice = line.getNetPrice() == null ? Money.ZERO : new Money(line.getNetPrice());
		return form.addOrderLine(productType, line.getProductName(), line.getEanCode(), line.getAmount(), netPrice, taxType, discount);
	}

	@NotNull
	private Discount getDiscount(final ReceiptDocumentImportLine line) {
		// A missing discount becomes NO_DISCOUNT. Otherwise the value is rounded half-up to two
		// decimals, so 12.345 becomes 12.35.
		if (line.getDiscount() == null) return Discount.NO_DISCOUNT;
		final BigDecimal roundedDiscount = line.getDiscount().setScale(2, RoundingMode.HALF_UP);
		return new Discount(roundedDiscount);
	}

	protected ProductType findProductType(Session session, String eanCode, final Party supplierParty) {
		// Valid price lists are checked in list order and the first one that knows the EAN code
		// wins.
		if (supplierParty != null) {
			final Supplier supplier = supplierParty.getSupplier();
			if (supplier != null) {
				final List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
				for (final SupplierPriceList priceList : priceLists) {
					final ProductType productType = priceList.findProductType(eanCode);
					if (productType != null) {
						return productType;
					}
				}
			}
		}
		// With no supplier, no price lists or no match, the lookup falls back to the barcode
		// search with no product code.
		return findProductTypeByCodes(session, eanCode, null);
	}

	protected ProductType findProductTypeByCodes(final Session session, final String eanCode, final String code) {
		final ProductTypeDAO dao = ProductTypeDAO.getInstance(session);
		// A barcode match takes precedence and code is only consulted when the barcode finds
		// nothing.
		final ProductType productType = dao.findByBarcode(eanCode);
		if (productType != null) return productType;

		return dao.findByCode(code);
	}

	protected SelectOrCreateProductDialog.Response getProductUsingManualDialog(ReceiptDocumentOrderForm form, ReceiptDocumentImportLine line) {
		return SelectOrCreateProductDialog.show(form, form.getSession(), line);
	}

}
