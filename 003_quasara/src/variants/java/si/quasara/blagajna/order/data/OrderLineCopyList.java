/*
 * Holds editable copies of an order's lines, each linked back to its original, and later writes
 * the edited state back into the original OrderLineList. Callers edit this list by adding,
 * removing, reordering or zeroing quantities, query isModified, then call
 * replaceOriginalsWithCopies exactly once. Depending on whether order history is recorded,
 * originals are either updated in place or replaced by the copy objects. In both cases
 * zero-quantity and removed lines are dropped, and the originals are reordered to match this list
 * and renumbered from 0.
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

public class OrderLineCopyList extends ArrayList<OrderLine> {

    /**
     * Maps each original line to the copy made for it; only the constructor fills it, so lines
     * added later have no entry.
     */
    private Map<OrderLine, OrderLine> origToCopyMap = new HashMap();
    private boolean replaceOriginalsWithCopiesAlreadyCalled;

    public OrderLineCopyList() {
        this(Collections.EMPTY_LIST);
    }

    public OrderLineCopyList(List<OrderLine> orderLines) {
        this(orderLines, false);
    }

    public OrderLineCopyList(List<OrderLine> orderLines, boolean readOnly) {
        for (OrderLine orderLine : orderLines) {
            OrderLine newOrderLine = OrderLine.createFrom(orderLine);
            newOrderLine.setOriginalOrderLine(orderLine);
            // A copy is read-only when the whole list is, or when its original is external.
            newOrderLine.setReadOnly(readOnly || orderLine.isExternal());
            origToCopyMap.put(orderLine, newOrderLine);
            add(newOrderLine);
        }
    }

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
     * Linear scan over the originals comparing ids; returns null when no original has that id.
     */
    public OrderLine getCopy(long orderLineId) {
        for (Map.Entry<OrderLine, OrderLine> entry : origToCopyMap.entrySet())
            if (entry.getKey().getId() == orderLineId)
                return entry.getValue();
        return null;
    }

    /**
     * True as soon as a line is new or differs in content, or when a line was removed from this
     * list.
     */
    public boolean isModified() {
        for (OrderLine orderLine : this) {
            OrderLine origOrderLine = orderLine.getOriginalOrderLine();
            if (origOrderLine == null)
                return true; // new order lines
            if (!origOrderLine.isContentSameAs(orderLine))
                return true; // modified order line
        }
        // Removing copies shrinks the list below the number of originals: three originals with one
        // removed gives 2 < 3.
        return size() < origToCopyMap.size(); // deleted order lines
    }

    public void replaceOriginalsWithCopies(OrderLineList originalOrderLineList) {
        if (replaceOriginalsWithCopiesAlreadyCalled)
            throw new IllegalStateException("replaceOriginalWithCopies was already called");
        // The flag is set before any work, so even a failed first call makes later calls throw.
        replaceOriginalsWithCopiesAlreadyCalled = true;
        if (OrderHistoryHelper.getInstance().shouldRecordHistory())
            replaceOriginalsWithCopiesInternal(originalOrderLineList);
        else
            updateOriginalsFromCopies(originalOrderLineList);
    }

    private void updateOriginalsFromCopies(OrderLineList originals) {
        Set<OrderLine> retain = new HashSet();
        for (OrderLine copy : this) {
            // A zero-quantity copy is never added to retain, so retainAll below drops its
            // original.
            if (copy.getQuantity().isZero())
                continue; // zero quantity means deleting order lines
            OrderLine original = copy.getOriginalOrderLine();
            if (original == null) {
                // we have new order Line
                originals.add(copy);
                retain.add(copy);
            } else if (originals.contains(original)) {
                // we have modified order line
                original = originals.get(originals.indexOf(original));
                originals.replaceOrderLineContents(original, copy);
                retain.add(original);
            } else {
                throw new InternalError("this should not happen!");
            }
        }
        // deleting original order lines
        originals.retainAll(retain);
        // bring order lines into correct order
        sortListLikeMe(originals);
        setLineNumbers(originals);
    }

    private void replaceOriginalsWithCopiesInternal(OrderLineList originals) {
        Set<OrderLine> retain = new HashSet();
        for (OrderLine copy : this) {
            if (copy.getQuantity().isZero())
                continue; // zero quantity means deleting order lines
            OrderLine original = copy.getOriginalOrderLine();
            OrderLine orderLineToRetain = copy;
            // A copy already present in the originals needs no change and is simply retained.
            if (!originals.contains(copy)) {
                if (original == null)
                    // we have new order Line
                    originals.add(copy);
                else if (originals.contains(original)) {
                    // we have modified order line
                    if (original.isContentSameAs(copy))
                        orderLineToRetain = original;
                    else
                        originals.replace(original, copy);
                } else {
                    throw new InternalError("this should not happen!");
                }
            }
            // Unchanged lines keep the original object; changed ones keep the copy, which replace
            // has put in the original's place.
            retain.add(orderLineToRetain);
        }
        // deleting original order lines
        originals.retainAll(retain);
        // bring order lines into correct order
        sortListLikeMe(originals);
        setLineNumbers(originals);
    }

    private void setLineNumbers(OrderLineList originalOrderLineList) {
        // Numbers follow the sorted source list, starting at 0.
        int lineNumber = 0;
        for (OrderLine orderLine : originalOrderLineList.getSrcList())
            orderLine.setLineNumber(lineNumber++);
    }

    private void sortListLikeMe(OrderLineList originalOrderLineList) {
        Collections.sort(originalOrderLineList.getSrcList(), new Comparator<OrderLine>() {

            @Override
            public int compare(OrderLine o1, OrderLine o2) {
                // Each original is ranked by its copy's position here; a line with no copy, such
                // as a new or replacing copy itself, gets indexOf(null), normally -1, and is then
                // ranked by its own position.
                Integer i1 = indexOf(getCopy(o1));
                if (i1 == -1)
                    i1 = indexOf(o1);
                Integer i2 = indexOf(getCopy(o2));
                if (i2 == -1)
                    i2 = indexOf(o2);
                return i1.compareTo(i2);
            }
        });
    }
}
