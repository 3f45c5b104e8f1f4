/*
 * Editable working copy of an order's lines that is later written back to the original list. The
 * constructor copies each line and remembers its original. It then repoints charge links between
 * copies to the other copies. isModified compares the copies with their originals.
 * replaceOriginalsWithCopies, which may be called only once, writes the result back in one of two
 * ways chosen by global settings. It then reorders and renumbers the originals to match this list.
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

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.hibernate.HibernateUtils;

public class OrderLineCopyList extends ArrayList<OrderLine>
{
	/**
	 * Maps each original line to its copy; entries stay even when a copy is later removed from
	 * this list, which is what lets isModified detect deletions.
	 */
	private Map<OrderLine, OrderLine> origToCopyMap = new HashMap<OrderLine, OrderLine>();
	private boolean replaceOriginalsWithCopiesAlreadyCalled;
	
	public OrderLineCopyList()
	{
		this(Collections.EMPTY_LIST);
	}
	
	public OrderLineCopyList(List<OrderLine> orderLines)
	{
		this(orderLines, false);
	}

	public OrderLineCopyList(List<OrderLine> orderLines, boolean readOnly)
	{
		for (OrderLine orderLine : orderLines) {
			OrderLine newOrderLine = OrderLine.createFrom(orderLine);
			newOrderLine.setOriginalOrderLine(orderLine);
			newOrderLine.setReadOnly(readOnly);
			origToCopyMap.put(orderLine, newOrderLine);
			add(newOrderLine);
		}
		// Runs after all copies exist, so charge links between lines of the same list can be
		// resolved to copies; linked lines with no copy stay as they are.
		for (OrderLine newOrderLine : this) {
			replaceWithCopies(newOrderLine.getAdditionalChargeOrderLines());
			replaceWithCopies(newOrderLine.getChargeForOrderLines());
		}
	}
	
	private void replaceWithCopies(Set<OrderLine> set)
	{
		Set<OrderLine> newChargeLines = new HashSet<OrderLine>();
		for (Iterator<OrderLine> iterator = set.iterator(); iterator.hasNext();) {
			OrderLine line = iterator.next();
			if (getCopy(line) != null) {
				iterator.remove();
				newChargeLines.add(getCopy(line));
			}
		}
		set.addAll(newChargeLines);
	}
	
	public OrderLine getCopy(OrderLine origOrderLine)
	{
		return origToCopyMap.get(origOrderLine);
	}
	
	/**
	 * Linear scan over the originals by id, returning null when no original has that id.
	 */
	public OrderLine getCopy(long orderLineId)
	{
		for (Map.Entry<OrderLine, OrderLine> entry : origToCopyMap.entrySet()) {
			if (entry.getKey().getId().longValue() == orderLineId) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	public boolean isModified()
	{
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
	
	public void replaceOriginalsWithCopies(OrderLineList originalOrderLineList)
	{
		if (replaceOriginalsWithCopiesAlreadyCalled) {
			throw new IllegalStateException("replaceOriginalWithCopies was already called");
		}
		replaceOriginalsWithCopiesAlreadyCalled = true;
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		// With history recording off and the points module disabled, the original objects are kept
		// and their contents overwritten; otherwise changed lines are replaced by the copy objects
		// themselves.
		if (!globalSettings.isRecordOrderHistory() && !globalSettings.isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
			updateOriginalsFromCopies(originalOrderLineList);
		} else {
			replaceOriginalsWithCopiesInternal(originalOrderLineList);
		}
	}
	
	private void updateOriginalsFromCopies(OrderLineList originals)
	{
		Set<OrderLine> retain = new HashSet<OrderLine>();
		for (OrderLine copy : this) {
			// Zero-quantity copies are skipped, so their originals are absent from retain and get
			// removed by retainAll; for example, copies A', B' with quantity 0, and C' leave
			// originals A and C.
			if (copy.getQuantity().isZero()) {
				continue;
			}
			
			OrderLine original = copy.getOriginalOrderLine();
			if (original == null) {
				originals.add(copy);
				retain.add(copy);
			} else {
				if (originals.contains(original)) {
					original = originals.get(originals.indexOf(original));
					originals.replaceOrderLineContents(original, copy);
					retain.add(original);
				} else {
					throw new InternalError("this should not happen!");
				}
			}
		}
		originals.retainAll(retain);

		sortListLikeMe(originals);
		setLineNumbers(originals);
	}
	
	private void replaceOriginalsWithCopiesInternal(OrderLineList originals)
	{
		Set<OrderLine> retain = new HashSet<OrderLine>();
		for (OrderLine copy : this) {
			if (copy.getQuantity().isZero()) {
				continue;
			}

			OrderLine original = copy.getOriginalOrderLine();
			OrderLine orderLineToRetain = copy;
			// A copy already in the originals list, such as one added in an earlier pass, is
			// simply retained.
			if (!originals.contains(copy)) {
				if (original == null) {
					originals.add(copy);
				} else {
					if (originals.contains(original)) {
						// An unchanged line is still replaced when it has charge links within the
						// same order, so that those links keep pointing at copies.
						if (!original.isContentSameAs(copy) ||
								hasAdditionalChargesInSameOrder(copy)) {
							removeDeletedCharges(copy);
							originals.replace(original, copy);
						} else {
							// Content is identical, so the original object stays in place and the
							// copy is discarded.
							orderLineToRetain = original;
						}
					} else {
						throw new InternalError("this should not happen!");
					}
				}
			}
			retain.add(orderLineToRetain);
		}
		originals.retainAll(retain);
		
		sortListLikeMe(originals);
		setLineNumbers(originals);
	}
	
	private void removeDeletedCharges(OrderLine orderLineCopy)
	{
		removeDeletedCharges(orderLineCopy.getAdditionalChargeOrderLines());
		removeDeletedCharges(orderLineCopy.getChargeForOrderLines());
	}
	
	private void setLineNumbers(OrderLineList originalOrderLineList)
	{
		int lineNumber = 0;
		for (OrderLine orderLine : originalOrderLineList.getSrcList()) {
			orderLine.setLineNumber(lineNumber++);
		}
	}
	
	/**
	 * Orders originals by the position of their copy in this list; lines that are themselves
	 * copies have no map entry and use their own position. For example, originals A and C with
	 * copies at indexes 0 and 2 sort as A, C.
	 */
	private void sortListLikeMe(OrderLineList originalOrderLineList)
	{
		Collections.sort(originalOrderLineList.getSrcList(), new Comparator<OrderLine>() {
			@Override
			public int compare(OrderLine o1, OrderLine o2)
			{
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
	
	private boolean hasAdditionalChargesInSameOrder(OrderLine orderLine)
	{
		for (OrderLine chargeForLine : orderLine.getChargeForOrderLines()) {
			// Identity comparison of the owning orders.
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
	
	private void removeDeletedCharges(Set<OrderLine> chargeLines)
	{
		for (Iterator<OrderLine> iterator = chargeLines.iterator(); iterator.hasNext();) {
			OrderLine chargeLine = iterator.next();
			// Only unsaved charge lines missing from this copy list are dropped; persistent ones
			// are kept.
			if (!HibernateUtils.isPersistent(chargeLine)) {
				if (!this.contains(chargeLine)) {
					iterator.remove();
				}
			}
		}
	}
}
