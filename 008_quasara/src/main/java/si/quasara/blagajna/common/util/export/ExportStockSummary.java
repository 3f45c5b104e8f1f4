/*
 * Holds the stock figures for one product type at the start and end of an export interval.
 * ExportStockDataSource fills it through the six-argument constructor. The getters for initial and
 * final value then multiply quantity by unit value into Money, counting a missing figure as zero.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.ObjectUtils;

public class ExportStockSummary extends ExportSummary {

  private Long productId;
  private String productName;
  /**
   * These are the quantity and unit value at the start of the interval. Either one may be null
   * when the query returns no value.
   */
  private BigDecimal initialQuantity;
  private BigDecimal initialUnitValue;
  /**
   * These are the matching figures at the end of the interval.
   */
  private BigDecimal finalQuantity;
  private BigDecimal finalUnitValue;

  /**
   * The parameter order must match the column order in the SELECT clause of ExportStockDataSource,
   * because the query calls this constructor positionally.
   */
  public ExportStockSummary(Long productId, String productName, BigDecimal initialQuantity, BigDecimal initialUnitValue,
      BigDecimal finalQuantity, BigDecimal finalUnitValue) {
    this.productId = productId;
    this.productName = productName;
    this.initialQuantity = initialQuantity;
    this.initialUnitValue = initialUnitValue;
    this.finalQuantity = finalQuantity;
    this.finalUnitValue = finalUnitValue;
  }

  public Long getProductId() {
    return productId;
  }

  public void setProductId(Long productId) {
    this.productId = productId;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public BigDecimal getInitialQuantity() {
    return initialQuantity;
  }

  public void setInitialQuantity(BigDecimal initialQuantity) {
    this.initialQuantity = initialQuantity;
  }

  public BigDecimal getInitialUnitValue() {
    return initialUnitValue;
  }

  public void setInitialUnitValue(BigDecimal initialUnitValue) {
    this.initialUnitValue = initialUnitValue;
  }

  public BigDecimal getFinalQuantity() {
    return finalQuantity;
  }

  public void setFinalQuantity(BigDecimal finalQuantity) {
    this.finalQuantity = finalQuantity;
  }

  public BigDecimal getFinalUnitValue() {
    return finalUnitValue;
  }

  public void setFinalUnitValue(BigDecimal finalUnitValue) {
    this.finalUnitValue = finalUnitValue;
  }

  /**
   * Computed on every call from the current fields, so changes made through the setters show up in
   * the result.
   */
  public Money getInitialValue() {
    return calculateValue(initialQuantity, initialUnitValue);
  }

  public Money getFinalValue() {
    return calculateValue(finalQuantity, finalUnitValue);
  }

  /**
   * A null quantity or unit value becomes zero before the multiplication, so the result is never
   * null. For example, quantity 3 with unit value 2.50 gives Money of 7.50, while quantity 5 with
   * a null unit value gives 0.
   */
  @NotNull
  private Money calculateValue(BigDecimal quantity, BigDecimal unitValue) {
    return new Money(ObjectUtils.coalesce(quantity, BigDecimal.ZERO)
                         .multiply(ObjectUtils.coalesce(unitValue, BigDecimal.ZERO)));
  }

}
