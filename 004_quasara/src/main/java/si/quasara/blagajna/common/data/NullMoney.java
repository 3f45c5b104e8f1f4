/*
 * Zero-valued Money in the default currency that carries display text, which toString returns.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;

public class NullMoney
        extends Money
{
  private transient String text;

  public NullMoney(String text, String description) {
    super(new Money(BigDecimal.ZERO), description);
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Keeps arithmetic built on newAmount, such as add or multiply, returning this same object.
   */
  public Money newAmount(BigDecimal amount) {
    return this;
  }

  public String toString() {
    return text;
  }
}
