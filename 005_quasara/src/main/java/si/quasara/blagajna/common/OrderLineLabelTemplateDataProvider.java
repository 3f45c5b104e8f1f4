/*
 * Fills the label template's value map from one order line so labels can be printed for it. With
 * no order line set, it fills bracketed placeholder names instead. Real values come from the
 * line's catalog product and product type, and the barcode is rendered as an image. Custom
 * properties of the product type are added last in both cases.
 */
package si.quasara.blagajna.common;

import java.awt.image.BufferedImage;

import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.linear.ean.EAN13Barcode;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;

public class OrderLineLabelTemplateDataProvider extends LabelTemplateDataProvider<OrderLine> {
	
	public OrderLineLabelTemplateDataProvider(Session session) {
		super(session);
		// Starts with no data, so the value map holds the placeholders until data is set.
		setData(null);
	}
	
	@Override
	protected void fillValueMap() {
		if (data == null) {
			valueMap.put("name", "(name)");
			valueMap.put("description", "(description)");
			valueMap.put("code", "(code)");
			valueMap.put("price", "(price)");
			valueMap.put("tax", "(tax)");
			valueMap.put("barcode", "(barcode)");
			valueMap.put("number", "(number)");
		} else {
			valueMap.put("name", data.getCatalogProduct().getName());
			valueMap.put("description", data.getCatalogProduct().getDescription());
			valueMap.put("code", data.getCatalogProduct().getCode());
			// The unit price is the line total after both discounts divided by the quantity, e.g.
			// a total of 12.00 for quantity 3 gives 4.00.
			Money grossPrice = data.getGrossTotalWithBothDiscounts().divide(data.getQuantity().getAmount());
			if (grossPrice != null) {
				valueMap.put("price", grossPrice.toLocalizedString());
			}
			TaxType taxType = data.getCatalogProduct().getTaxType();
			if (taxType != null) {
				valueMap.put("tax", taxType.getName());
			}
			String barcode = data.getProductType().getBarcode();
			if (barcode != null && barcode.length() > 0) {
				try {
					// Only the first 12 characters are passed, and the 13th, the EAN-13 check
					// digit, is left to the library. A barcode shorter than 12 characters is
					// reported as a BarcodeException.
					if (barcode.length() < 12) {
						throw new BarcodeException("Barcode too short: " + barcode);
					}
					EAN13Barcode component = new EAN13Barcode(barcode.substring(0, 12));
					// The image is sized to the barcode component, which then paints itself onto
					// it.
					BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
					component.paint(image.createGraphics());
					valueMap.put("barcode", image);
				} catch (BarcodeException e) {
					// Any barcode error reaches the user as a message naming the product rather
					// than as a library exception.
					throw new UserException(I18n.i18n("LabelTemplateDataProvider.IllegalBarcode", "Illegal barcode for product {0}", new Object[] {data.getCatalogProduct().getName()}));
				}
			} else {
				valueMap.put("barcode", "");
			}
			// The "number" key is filled only when the caller supplied a String as the custom
			// value.
			if (custom instanceof String) {
				valueMap.put("number", custom);
			}
		}
		fillCustomProperties(CustomPropertyTargetType.PRODUCT_TYPE, (data == null) ? null : data.getProductType().getCustomProperties());
	}
	
}
