/*
 * Wraps one order line's set of charge links and keeps the opposite line's set in step with it.
 * isGoodsSide says which end of each link this set belongs to. Adding a link also adds it to the
 * other end's set. Removing or clearing also drops the link from the other end and nulls this
 * end's reference on the link.
 */
package si.quasara.blagajna.order.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdditionalOrderLineChargeSet extends AbstractSetWrapper<AdditionalOrderLineCharge> {
  /**
   * When true, this set belongs to the goods line, so the other end is the charge line's
   * getChargesFor() set. When false, the other end is the goods line's getAdditionalCharges() set.
   */
  private boolean isGoodsSide;
  
  public AdditionalOrderLineChargeSet(Set<AdditionalOrderLineCharge> srcSet, boolean isGoodsSide) {
    super(srcSet);
    this.isGoodsSide = isGoodsSide;
  }
  
  @Override
  public boolean remove(Object o) {
    if (o instanceof AdditionalOrderLineCharge) {
      AdditionalOrderLineCharge additionalOrderLineCharge = (AdditionalOrderLineCharge) o;
      // Cleanup runs only if the link was really in this set. This end is nulled, but the other
      // end's reference stays, so getSetOnOtherSide can still find the other set.
      if (super.remove(additionalOrderLineCharge)) {
        nullThisSideOrderLine(additionalOrderLineCharge);
        getSetOnOtherSide(additionalOrderLineCharge).remove(additionalOrderLineCharge);
        return true;
      }
    }
    return false;
  }
  
  @Override
  public boolean add(AdditionalOrderLineCharge o) {
    // The other end is updated only when this set actually changed. A duplicate add returns false
    // without touching it.
    if (super.add(o)) {
      getSetOnOtherSide(o).add(o);
      return true;
    }
    return false;
  }
  
  @Override
  public void clear() {
    // Removal goes through the iterator so the loop can drop each link as it goes. Each link gets
    // the same cleanup as remove.
    Iterator<AdditionalOrderLineCharge> iterator = iterator();
    while (iterator.hasNext()) {
      AdditionalOrderLineCharge additionalOrderLineCharge = iterator.next();
      nullThisSideOrderLine(additionalOrderLineCharge);
      getSetOnOtherSide(additionalOrderLineCharge).remove(additionalOrderLineCharge);
      iterator.remove();
    }
  }

  private void nullThisSideOrderLine(AdditionalOrderLineCharge additionalOrderLineCharge) {
    if (isGoodsSide)
      additionalOrderLineCharge.setGoodsOrderLine(null);
    else
      additionalOrderLineCharge.setChargeOrderLine(null);
  }

  /**
   * If the other end's line is null, a new empty HashSet comes back, so the caller's add or remove
   * changes nothing.
   */
  private Set<AdditionalOrderLineCharge> getSetOnOtherSide(AdditionalOrderLineCharge additionalOrderLineCharge) {
    if (isGoodsSide) {
      return additionalOrderLineCharge.getChargeOrderLine() != null ? 
          additionalOrderLineCharge.getChargeOrderLine().getChargesFor() : new HashSet<AdditionalOrderLineCharge>();
    }
    else {
      return additionalOrderLineCharge.getGoodsOrderLine() != null ? 
          additionalOrderLineCharge.getGoodsOrderLine().getAdditionalCharges() : new HashSet<AdditionalOrderLineCharge>();
    }
  }
}
