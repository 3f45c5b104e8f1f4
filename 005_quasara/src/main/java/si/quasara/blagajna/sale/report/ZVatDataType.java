/*
 * Three VAT mixes, each localized through the key "ZVatDataType." plus its name, for example
 * ZVatDataType.BOTH.
 */
package si.quasara.blagajna.sale.report;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ZVatDataType implements Localized {
  LIABLE, NOT_LIABLE, BOTH;

  @Override
  public String toLocalizedString() {
    return I18n.i18n("ZVatDataType." + name());
  }
}
