/*
 * Keeps an editable set of order lines made as copies of the original lines, and later writes the
 * edits back into the original OrderLineList. The constructor copies each line, records the
 * original-to-copy link in origToCopyMap and points the copies' charge links at the other copies.
 * isModified compares the copies with their originals. replaceOriginalsWithCopies may run only
 * once per list: it skips zero-quantity copies, drops originals that are not kept, reorders the
 * originals to match this list and renumbers them.
 */
package si.quasara.blagajna.order.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.common.hibernate.HibernateUtils;

public class OrderLineCopyList extends ArrayList<OrderLine> {

    /**
     * Keyed by the original line and filled only by the constructor. Later removals from this list
     * leave it unchanged, so its size stays the count of originals.
     */
    private Map<OrderLine, OrderLine> origToCopyMap = new HashMap<OrderLine, OrderLine>();

    /**
     * Set before any write-back work starts, so a second call fails even if the first one threw.
     */
    private boolean replaceOriginalsWithCopiesAlreadyCalled;

    public OrderLineCopyList() {
        this(Collections.EMPTY_LIST);
    }

    public OrderLineCopyList(List<OrderLine> orderLines) {
        this(orderLines, false);
    }

    /**
     * A second pass over the copies is needed because a charge link can point to a line that comes
     * later in the input. Only once every copy is in the map can each link be resolved.
     */
    public OrderLineCopyList(List<OrderLine> orderLines, boolean readOnly) {
        for (OrderLine orderLine : orderLines) {
            OrderLine newOrderLine = OrderLine.createFrom(orderLine);
            newOrderLine.setOriginalOrderLine(orderLine);
            newOrderLine.setReadOnly(readOnly);
            origToCopyMap.put(orderLine, newOrderLine);
            add(newOrderLine);
        }
        for (OrderLine newOrderLine : this) {
            replaceWithCopies(newOrderLine.getAdditionalChargeOrderLines());
            replaceWithCopies(newOrderLine.getChargeForOrderLines());
        }
    }

    /**
     * Links to lines with no copy here are left pointing at lines outside this list. The
     * replacements are gathered in a separate set and added after the loop, because adding them
     * while the iterator is open would break it.
     */
    private void replaceWithCopies(Set<OrderLine> set) {
        Set<OrderLine> newChargeLines = new HashSet<>();
        Iterator<OrderLine> iterator = set.iterator();
        while (iterator.hasNext()) {
            OrderLine line = iterator.next();
            if (getCopy(line) != null) {
                iterator.remove();
                newChargeLines.add(getCopy(line));
            }
        }
        set.addAll(newChargeLines);
    }

    public OrderLine getCopy(OrderLine origOrderLine) {
        return origToCopyMap.get(origOrderLine);
    }

    /**
     * Does a linear scan over the originals' ids and returns null when no original has that id.
     */
    public OrderLine getCopy(long orderLineId) {
        for (Map.Entry<OrderLine, OrderLine> entry : origToCopyMap.entrySet()) {
            if (entry.getKey().getId() == orderLineId) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A copy with no original is a line added in this list, so it counts as a change.
     */
    public boolean isModified() {
        for (OrderLine orderLine : this) {
            OrderLine origOrderLine = orderLine.getOriginalOrderLine();
            if (origOrderLine == null) {
                return true;
            }
            if (!origOrderLine.isContentSameAs(orderLine)) {
                return true;
            }
        }
        // Fewer copies than originals means a line was deleted from this copy.
        return size() < origToCopyMap.size();
    }

    public void replaceOriginalsWithCopies(OrderLineList originalOrderLineList) {
        if (replaceOriginalsWithCopiesAlreadyCalled) {
            throw new IllegalStateException("replaceOriginalWithCopies was already called");
        }

        // With history recording on, changed originals are swapped for the copy objects. With it
        // off, the copies' contents are written into the existing originals.
        replaceOriginalsWithCopiesAlreadyCalled = true;
        if (OrderHistoryHelper.getInstance().shouldRecordHistory()) {
            replaceOriginalsWithCopiesInternal(originalOrderLineList);
        } else {
            updateOriginalsFromCopies(originalOrderLineList);
        }
    }

    private void updateOriginalsFromCopies(OrderLineList originals) {
        Set<OrderLine> retain = new HashSet<>();
        for (OrderLine copy : this) {
            // A zero-quantity copy is never put in retain, so retainAll below removes its
            // original. Setting quantity to zero therefore deletes the line.
            if (copy.getQuantity().isZero()) {
                continue;
            }
            OrderLine original = copy.getOriginalOrderLine();
            if (original == null) { /* new orderLine */
                originals.add(copy);
                retain.add(copy);
                continue;
            }

            // Uses the instance held in originals, found by indexOf, which may be a different
            // object that compares equal to the copy's original.
            if (originals.contains(original)) {
                original = originals.get(originals.indexOf(original));
                originals.replaceOrderLineContents(original, copy);
                retain.add(original);
                continue;
            }
            throw new InternalError("this should not happen!");
        }
        originals.retainAll(retain);
        sortListLikeMe(originals);
        setLineNumbers(originals);
    }

    private void replaceOriginalsWithCopiesInternal(OrderLineList originals) {
        Set<OrderLine> retain = new HashSet<>();
        for (OrderLine copy : this) {
            if (copy.getQuantity().isZero()) {
                continue;
            }
            OrderLine original = copy.getOriginalOrderLine();
            OrderLine orderLineToRetain = copy;

            // A copy already in originals was added there by earlier code and is kept unchanged.
            if (!originals.contains(copy)) {
                if (original == null) { /* new orderLine */
                    originals.add(copy);
                } else {
                    if (!originals.contains(original)) {
                        throw new InternalError("this should not happen!");
                    }
                    // An unchanged line keeps its original object. Lines with charge links into
                    // the same order are always replaced, so that those links end up on the
                    // copies.
                    if (original.isContentSameAs(copy) && !hasAdditionalChargesInSameOrder(copy)) {
                        orderLineToRetain = original;  /* same as original -> nothing changed. */
                    } else {
                        removeDeletedCharges(copy);
                        originals.replace(original, copy);
                    }
                }
            }
            retain.add(orderLineToRetain);
        }
        originals.retainAll(retain);
        sortListLikeMe(originals);
        setLineNumbers(originals);
    }

    /**
     * Runs before the copy takes the original's place, so the stored line keeps no link to a
     * charge that was dropped from this list before it was saved.
     */
    private void removeDeletedCharges(OrderLine orderLineCopy) {
        removeDeletedCharges(orderLineCopy.getAdditionalChargeOrderLines());
        removeDeletedCharges(orderLineCopy.getChargeForOrderLines());
    }

    /**
     * Numbers start at 0 and follow the order just set by sortListLikeMe.
     */
    private void setLineNumbers(OrderLineList originalOrderLineList) {
        int lineNumber = 0;
        for (OrderLine orderLine : originalOrderLineList.getSrcList()) {
            orderLine.setLineNumber(lineNumber++);
        }
    }

    /**
     * Each line is placed at the position of its copy in this list. A line with no copy, such as a
     * new copy added directly, uses its own position here. Example: if this list is [c2, c1], the
     * originals o1 and o2 map to positions 1 and 0, so o2 sorts first.
     */
    private void sortListLikeMe(OrderLineList originalOrderLineList) {
        Collections.sort(originalOrderLineList.getSrcList(), new Comparator<OrderLine>() {

            @Override
            public int compare(OrderLine o1, OrderLine o2) {
                Integer i1 = indexOf(getCopy(o1));
                if (i1 == -1) {
                    i1 = indexOf(o1);
                }
                Integer i2 = indexOf(getCopy(o2));
                if (i2 == -1) {
                    i2 = indexOf(o2);
                }
                return i1.compareTo(i2);
            }
        });
    }

    /**
     * Orders are compared with ==, so a charge line counts only if it holds the same Order
     * instance.
     */
    private boolean hasAdditionalChargesInSameOrder(OrderLine orderLine) {
        for (OrderLine chargeForLine : orderLine.getChargeForOrderLines()) {
            if (chargeForLine.getOrder() == orderLine.getOrder()) {
                return true;
            }
        }
        for (OrderLine additionalChargeLine : orderLine.getAdditionalChargeOrderLines()) {
            if (additionalChargeLine.getOrder() == orderLine.getOrder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a linked charge line only when it has never been persisted and has also been removed
     * from this list.
     */
    private void removeDeletedCharges(Set<OrderLine> chargeLines) {
        Iterator<OrderLine> iterator = chargeLines.iterator();
        while (iterator.hasNext()) {
            OrderLine chargeLine = iterator.next();
            if (!HibernateUtils.isPersistent(chargeLine) && !contains(chargeLine)) {
                iterator.remove();
            }
        }
    }
}
