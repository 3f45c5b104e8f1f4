/*
 * Fills the value map used by label templates for one catalog product: name, description, code,
 * gross price, tax name, barcode and the product type's custom properties. Without a product it
 * supplies bracketed placeholder text instead, and the constructors start it with no product.
 */
package si.quasara.blagajna.common;

import java.awt.image.BufferedImage;

import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.linear.ean.EAN13Barcode;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.device.barcode.BarcodeGenerator;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.UserException;

public class CatalogProductLabelTemplateDataProvider extends LabelTemplateDataProvider<CatalogProduct> {

  /**
   * When true the barcode is passed on as its plain string; otherwise only a valid EAN-13 code is
   * rendered, as an image.
   */
  private boolean provideOnlyText;

  public CatalogProductLabelTemplateDataProvider(Session session) {
    this(session, false);
  }

  public CatalogProductLabelTemplateDataProvider(Session session, boolean provideOnlyText) {
    super(session);
    this.provideOnlyText = provideOnlyText;
    setData(null);
  }

  protected void fillValueMap() {
    if (data == null) {
      valueMap.put("name", "(name)");
      valueMap.put("description", "(description)");
      valueMap.put("code", "(code)");
      valueMap.put("price", "(price)");
      valueMap.put("tax", "(tax)");
      valueMap.put("barcode", "(barcode)");
    } else {
      valueMap.put("name", data.getName());
      valueMap.put("description", data.getDescription());
      valueMap.put("code", data.getCode());

      // The active price is resolved with a new, empty RuleContext; "price" is put only when both
      // that price and its gross amount are non-null.
      final CatalogProductPrice activePrice = data.getActivePrice(new RuleContext());
      if (activePrice != null) {
        Money grossPrice = activePrice.getGrossPrice();
        if (grossPrice != null) {
          valueMap.put("price", grossPrice);
        }
      }
      // activePrice may still be null here and is passed on as is.
      TaxType taxType = CatalogProductPrice.getActualTaxType(data, activePrice);
      if (taxType != null) {
        valueMap.put("tax", taxType.getName());
      }

      String barcode = data.getProductType().getBarcode();

      // A null barcode yields an empty string, but when images are wanted a non-null code that
      // fails the EAN-13 test leaves "barcode" unset; a 12-character code, for example, fails the
      // length check.
      if (barcode != null) {
        if (provideOnlyText) {
          valueMap.put("barcode", barcode);
        } else if (barcode.length() == 13 && barcode.equals(BarcodeGenerator.generateEAN13Checksum(barcode.substring(0, 12)))) {
          // Only a valid EAN-13 code is rendered as an image
          try {
            // The library receives only the first 12 digits, and the image takes the component's
            // own width and height in 4-byte ABGR.
            EAN13Barcode component = new EAN13Barcode(barcode.substring(0, 12));
            BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            component.paint(image.createGraphics());
            valueMap.put("barcode", image);
          } catch (BarcodeException e) {
            // A rejection by the barcode library becomes a user-facing error naming the product.
            throw new UserException(I18n.i18n("LabelTemplateDataProvider.IllegalBarcode", "Illegal barcode for product {0}", new Object[]{data.getName()}));
          }
        }

      } else {
        valueMap.put("barcode", "");
      }
    }
    // Custom properties come from the product type; null is passed when there is no product.
    fillCustomProperties(CustomPropertyTargetType.PRODUCT_TYPE, data == null ? null : data.getProductType().getCustomProperties());
  }
}
