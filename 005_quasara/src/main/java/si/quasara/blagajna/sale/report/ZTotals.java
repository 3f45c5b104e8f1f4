/*
 * Adds up Money amounts into a VAT-liable sum and a non-liable sum, both starting at zero; each
 * add replaces the field with the result of Money.add.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;

public class ZTotals {

  private Money vatLiableTotal = new Money(BigDecimal.ZERO);
  private Money nonVatLiableTotal = new Money(BigDecimal.ZERO);

  void addVatLiable(Money total) {
    vatLiableTotal = vatLiableTotal.add(total);
  }

  void addNonVatLiable(Money total) {
    nonVatLiableTotal = nonVatLiableTotal.add(total);
  }

  public Money getVatLiableTotal() {
    return vatLiableTotal;
  }

  public Money getNonVatLiableTotal() {
    return nonVatLiableTotal;
  }

  public Money getTotal() {
    return nonVatLiableTotal.add(vatLiableTotal);
  }

  /**
   * A zero liable total wins first: totals of 0 and 0 give NOT_LIABLE, 10 and 0 give LIABLE, and
   * 10 and 5 give BOTH.
   */
  public ZVatDataType getVatDataType() {
    if (vatLiableTotal.isZero()) {
      return ZVatDataType.NOT_LIABLE;
    }
    if (nonVatLiableTotal.isZero()) {
      return ZVatDataType.LIABLE;
    }
    return ZVatDataType.BOTH;
  }
}
