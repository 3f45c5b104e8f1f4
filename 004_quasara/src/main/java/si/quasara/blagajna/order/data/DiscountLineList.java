/*
 * Wraps an order's discount-line list so that each mutation first asks the order to confirm it is
 * editable, then reports the change through amendDiscountLine(old, new), with null for the side
 * that does not exist. Adding reports (null, new), replacing reports (old, new), and removing
 * reports (old, null), whether the removal goes through the list or through its iterator. Because
 * the check runs before the list is touched, an order that refuses editing leaves the list
 * unchanged.
 */
package si.quasara.blagajna.order.data;

import java.util.Iterator;
import java.util.List;

import si.quasara.common.collection.IteratorWrapper;

public class DiscountLineList extends AbstractListWrapper<DiscountLine> {

  private Order order;

  public DiscountLineList(Order order, List<DiscountLine> srcList) {
    super(srcList);
    this.order = order;
  }

  @Override
  public boolean add(DiscountLine discountLine) {
    order.checkIfEditable();

    getSrcList().add(discountLine);
    order.amendDiscountLine(null, discountLine);
    return true;
  }

  @Override
  public boolean remove(Object o) {
    order.checkIfEditable();

    if (o instanceof DiscountLine) {
      DiscountLine discountLine = (DiscountLine) o;
      boolean wasContained = getSrcList().remove(discountLine);
      // Only a line that was actually in the list is reported, so removing an absent or
      // duplicate-free missing line never triggers a recalculation.
      if (wasContained) {
        order.amendDiscountLine(discountLine, null);
      }
      return wasContained;
    } else {
      return false;
    }
  }

  @Override
  public DiscountLine set(int i, DiscountLine discountLine) {
    order.checkIfEditable();

    DiscountLine oldDiscountLine = getSrcList().get(i);
    getSrcList().set(i, discountLine);
    order.amendDiscountLine(oldDiscountLine, discountLine);
    return oldDiscountLine;
  }

  @Override
  public Iterator<DiscountLine> iterator() {
    return new MyIterator(this.getSrcList().iterator());

  }

  private class MyIterator extends IteratorWrapper<DiscountLine> {

    public MyIterator(Iterator<DiscountLine> iterator) {
      super(iterator);
    }

    @Override
    public void remove() {
      order.checkIfEditable();

      // The element is captured before the wrapped removal so that the removed line can still be
      // passed to the order afterwards.
      DiscountLine discountLine = getCurrentElement();
      super.remove();
      order.amendDiscountLine(discountLine, null);
    }

  }
}
