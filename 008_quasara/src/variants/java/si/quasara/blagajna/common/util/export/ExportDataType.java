/*
 * Lists the kinds of data that can be exported. Each label is looked up with the key
 * "ExportDataType." plus the constant name, such as "ExportDataType.INVOICES".
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ExportDataType implements Localized {

   INVOICES, RECEIPTS, ORGANIZATIONS, VATS, PRODUCT_STOCK_CARDS, ZREPORTS, DEBTS, RECEIVED_INVOICES, ZDAVP_2F, DISPATCH_DOCUMENTS;

   @Override
   public String toLocalizedString() {
      return I18n.i18n("ExportDataType." + name());
   }

}
