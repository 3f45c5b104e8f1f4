/*
 * Shared base for decorators that pre-fill a receipt document order form from imported lines.
 * Subclasses decide which lines to add and call addOrderLine, which resolves the tax type by
 * percentage and the discount before handing the line to the form; the lookup helpers find a
 * product through supplier price lists, barcode or code, or fall back to a manual dialog.
 */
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

public abstract class ReceiptDocumentOrderFormDecorator extends EditFormDecoratorAdapter<ReceiptDocumentOrderForm> {

	@Override
	public void decorateAfterUpdateForm(ReceiptDocumentOrderForm form) {
		super.decorateBeforeUpdateForm(form);
		form.setFormDecorator(this);
	}

	public abstract void performAfterUpdateData(ReceiptDocument receiptDocument, Session session);

	protected OrderLine addOrderLine(ReceiptDocumentOrderForm form, ReceiptDocumentImportLine line, Session session, ProductType productType) {
		// The tax type is looked up by the line's tax percentage, which for CSV lines is the
		// purchase VAT column.
		TaxType taxType = TaxTypeDAO.getInstance(session).findByPercentage(line.getTax());
		Discount discount = getDiscount(line);
		return form.addOrderLine(productType, line.getProductName(), line.getEanCode(),
				line.getAmount(), new Money(line.getNetPrice()), taxType, discount);
	}

	@NotNull
	private Discount getDiscount(ReceiptDocumentImportLine line) {
		// A missing discount means no discount; otherwise the value is rounded to three
		// significant digits, half up, e.g. 12.345 becomes 12.3 and 7.125 becomes 7.13.
		if (line.getDiscount() == null) {
			return Discount.NO_DISCOUNT;
		}
		BigDecimal roundedDiscount = line.getDiscount().round(new MathContext(
				3, RoundingMode.HALF_UP));
		return new Discount(roundedDiscount);
	}

	protected ProductType findProductType(Session session, String eanCode, Party supplierParty) {
		// Supplier price lists are searched first, in the order getValidPriceLists returns them,
		// and the first list that knows the barcode wins; without a supplier or a match the plain
		// barcode lookup is used with no code.
		if (supplierParty != null) {
			Supplier supplier = supplierParty.getSupplier();
			if (supplier != null) {
				List<SupplierPriceList> priceLists = supplier.getValidPriceLists();
				for (SupplierPriceList priceList : priceLists) {
					ProductType productType = priceList.findProductType(eanCode);
					if (productType != null) {
						return productType;
					}
				}
			}
		}
		return findProductTypeByCodes(session, eanCode, null);
	}

	protected ProductType findProductTypeByCodes(Session session, String eanCode, String code) {
		ProductTypeDAO dao = ProductTypeDAO.getInstance(session);
		// Barcode takes precedence: the code is only consulted when no product has this barcode,
		// so a line whose barcode and code point to different products gets the barcode's product.
		ProductType productType = dao.findByBarcode(eanCode);
		if (productType != null) {
			return productType;
		}
		return dao.findByCode(code);
	}

	protected ProductType getProductUsingManualDialog(ReceiptDocumentOrderForm form, ReceiptDocumentImportLine line) {
		return SelectOrCreateProductDialog.show(form, form.getSession(), line);
	}

}
