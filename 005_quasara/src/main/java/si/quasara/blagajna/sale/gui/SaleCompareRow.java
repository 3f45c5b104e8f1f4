/*
 * Holds one product's quantity and revenue for each of two periods and derives from them, on every
 * call, the period-2-minus-period-1 differences and the percentage change relative to period 1.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;

public class SaleCompareRow
{
  private String productTypeName;
  private Money period1Revenue;
  private Money period2Revenue;
  private Quantity period1Quantity;
  private Quantity period2Quantity;

  /**
   * Arguments come in revenue-then-quantity order for each period, which is not the field order;
   * swapping them compiles only if the types are also swapped.
   */
  public SaleCompareRow(String productTypeName, Money period1Revenue, Quantity period1Quantity,
                        Money period2Revenue, Quantity period2Quantity)
  {
    this.productTypeName = productTypeName;
    this.period1Revenue = period1Revenue;
    this.period2Revenue = period2Revenue;
    this.period1Quantity = period1Quantity;
    this.period2Quantity = period2Quantity;
  }

  public String getProductTypeName()
  {
    return productTypeName;
  }

  public Money getPeriod1Revenue()
  {
    return period1Revenue;
  }

  public Money getPeriod2Revenue()
  {
    return period2Revenue;
  }

  public Quantity getPeriod1Quantity()
  {
    return period1Quantity;
  }

  public Quantity getPeriod2Quantity()
  {
    return period2Quantity;
  }

  public Quantity getDeltaQuantity()
  {
    return period2Quantity.subtract(period1Quantity);
  }

  public Money getDeltaRevenue()
  {
    return period2Revenue.subtract(period1Revenue);
  }

  /**
   * Returns null when the period-1 quantity is zero. The ratio is rounded half-up to two decimals
   * before multiplying, so the results are whole percentages: 8 to 10 gives 2/8 = 0.25, which
   * becomes 25.00, and 3 to 4 gives 0.33, which becomes 33.00.
   */
  public BigDecimal getDeltaQuantityPercentage()
  {
    // Avoid division by zero.
    if (period1Quantity.getAmount().compareTo(new BigDecimal(0)) != 0)
      return getDeltaQuantity().getAmount().divide(period1Quantity.getAmount(), 2, BigDecimal.ROUND_HALF_UP).
              multiply(new BigDecimal(100));
    else
      return null;
  }

  /**
   * This is the same rule applied to revenue. For example, 100 to 90 gives -10/100 = -0.10, which
   * becomes -10.00. A zero revenue in period 1 yields null.
   */
  public BigDecimal getDeltaRevenuePercentage()
  {
    // Avoid division by zero.
    if (period1Revenue.getAmount().compareTo(new BigDecimal(0)) != 0)
      return getDeltaRevenue().getAmount().divide(period1Revenue.getAmount(), 2, BigDecimal.ROUND_HALF_UP).
              multiply(new BigDecimal(100));
    else
      return null;
  }
}
