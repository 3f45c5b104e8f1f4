/*
 * Persistent link between a goods order line and a charge order line, plus an optional weight.
 * getAdditionalCharges spreads the charge line's net total over the lines it is for. Each goods
 * line gets a share in proportion to its own net total with only order-line discounts. The static
 * helpers collect the charge-side or goods-side lines from a set of links.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.Sum;

/**
 * The unique constraint allows at most one link row for each pair of goods line and charge line.
 */
@Entity
@Table(
  uniqueConstraints = 
    @UniqueConstraint(columnNames = {"goods_order_line_id", "charge_order_line_id"})
)
public class AdditionalOrderLineCharge extends si.quasara.common.data.Entity {
   
  // The identifier comes from the generator named mggenerator.
  @Id
  @GeneratedValue(generator="mggenerator")
  private Long id;
  
  // This link is required and loaded lazily. Saving the link cascades persist and save-update to
  // the goods line.
  @ManyToOne(fetch=FetchType.LAZY, optional=false)
  @Cascade({ CascadeType.PERSIST, CascadeType.SAVE_UPDATE })
  private OrderLine goodsOrderLine;
  
  // This link is also required and loaded lazily, with the same cascades to the charge line.
  @ManyToOne(fetch=FetchType.LAZY, optional=false)
  @Cascade({ CascadeType.PERSIST, CascadeType.SAVE_UPDATE })
  private OrderLine chargeOrderLine;
  
  // The weight is stored with up to 8 decimal places. The constructors leave it null unless one is
  // given.
  @Column(precision=19, scale=8)
  private BigDecimal weight;
  
  /**
   * JPA requires this default constructor, sigh! 
   */
  protected AdditionalOrderLineCharge() {
  }
  
  public AdditionalOrderLineCharge(OrderLine goodsOrderLine, OrderLine chargeOrderLine) {
    this(goodsOrderLine, chargeOrderLine, null);
  }
  
  public AdditionalOrderLineCharge(OrderLine goodsOrderLine, OrderLine chargeOrderLine, BigDecimal weight) {
    super();
    setGoodsOrderLine(goodsOrderLine);
    setChargeOrderLine(chargeOrderLine);
    setWeight(weight);
  }
  
  public BigDecimal getWeight() {
    return weight;
  }
  
  public void setWeight(BigDecimal weight) {
    this.weight = weight;
  }
  
  public OrderLine getGoodsOrderLine() {
    return goodsOrderLine;
  }
  
  public void setGoodsOrderLine(OrderLine goodsOrderLine) {
    this.goodsOrderLine = goodsOrderLine;
  }
  
  public OrderLine getChargeOrderLine() {
    return chargeOrderLine;
  }
  
  public void setChargeOrderLine(OrderLine chargeOrderLine) {
    this.chargeOrderLine = chargeOrderLine;
  }
  
  // Lines that no longer belong to an order are left out of the sum.
  public Money getAdditionalCharges() {
    Sum<Money> totalAmount = new Sum<Money>();
    for (OrderLine orderLine : getChargeOrderLine().getChargeForOrderLines()) {
      if (orderLine.getOrder() != null)
        totalAmount.add(orderLine.getNetTotalWithOnlyOrderLineDiscount());
    }
    
    // Returns null when nothing was summed or the sum is zero, which avoids dividing by zero
    // below.
    if (totalAmount.getValue() == null || totalAmount.getValue().getAmount().compareTo(BigDecimal.ZERO) == 0)
      return null;
    
    // The goods line's unit price currency must match the summed currency, or the ratio would mix
    // currencies.
    if (!getGoodsOrderLine().getNetUnitPrice().getCurrency().equals(totalAmount.getValue().getCurrency()))
      throw new IllegalStateException("Can't calculate ratio with amounts in different currencies!"); 
    
    // The ratio is rounded half up to 8 decimals. Example: the lines sum to 100 and this goods
    // line totals 30, so the ratio is 0.30000000. A charge total of 10 then gives 3.
    BigDecimal ratio = getGoodsOrderLine().getNetTotalWithOnlyOrderLineDiscount().getAmount()
      .divide(totalAmount.getValue().getAmount(), 8, BigDecimal.ROUND_HALF_UP);
    return getChargeOrderLine().getNetTotalWithOnlyOrderLineDiscount().multiply(ratio);
  }

  // The HashSet merges links that share a charge line, so each line appears once.
  static Set<OrderLine> getChargeOrderLines(Set<AdditionalOrderLineCharge> additionalOrderLineCharges) {
    Set<OrderLine> orderLines = new HashSet<OrderLine>();
    for (AdditionalOrderLineCharge additionalCharge : additionalOrderLineCharges)
      orderLines.add(additionalCharge.getChargeOrderLine());
    return orderLines;
  }

  // The same as above, but for the goods side: duplicate goods lines collapse to one entry.
  static Set<OrderLine> getGoodsOrderLines(Set<AdditionalOrderLineCharge> additionalOrderLineCharges) {
    Set<OrderLine> orderLines = new HashSet<OrderLine>();
    for (AdditionalOrderLineCharge additionalCharge : additionalOrderLineCharges)
      orderLines.add(additionalCharge.getGoodsOrderLine());
    return orderLines;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
