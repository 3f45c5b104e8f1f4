/*
 * Builds an editable list of copies of order lines and writes the edited copies back into an
 * OrderLineList. Each copy is linked to its original twice: through origToCopyMap and through the
 * copy's originalOrderLine. The constructor copies every line, then repoints charge relations
 * among the copies so they refer to other copies. After editing, isModified compares the copies
 * with their originals. replaceOriginalsWithCopies may be called once: with history on it swaps
 * copies into the list, otherwise it copies their contents into the originals. Both paths drop
 * zero-quantity lines, sort the list into this list's order and renumber it.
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

/**
 * maintains copies of original OrderLines and original-copy relations
 */
public class OrderLineCopyList extends ArrayList<OrderLine> {

	/**
	 * Keys are originals and values are their copies. The map is filled only in the constructor,
	 * so its size stays the original line count even after copies are removed from this list.
	 */
	private Map<OrderLine, OrderLine> origToCopyMap = new HashMap<OrderLine, OrderLine>();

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
			// A copy is read-only when the whole list is read-only or when its original line is
			// external.
			newOrderLine.setReadOnly(readOnly || orderLine.isExternal());
			origToCopyMap.put(orderLine, newOrderLine);
			add(newOrderLine);
		}
		// This runs as a second pass because a charge can point to a line copied later in the
		// first loop. Related lines that were not passed in have no copy and keep their
		// references.
		for (OrderLine newOrderLine : this) {
			replaceWithCopies(newOrderLine.getAdditionalChargeOrderLines());
			replaceWithCopies(newOrderLine.getChargeForOrderLines());
		}
	}

	private void replaceWithCopies(Set<OrderLine> set) {
		// Replacements are collected and added after the loop, because adding to the set while
		// iterating it would break the iterator.
		Set<OrderLine> newChargeLines = new HashSet<>();
		for (Iterator<OrderLine> iterator = set.iterator(); iterator.hasNext();) {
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
	 * Linear scan over the originals by id; returns null when no original has that id.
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
	 * True when a copy has no original (a new line), when any copy's content differs from its
	 * original, or when copies were removed.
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

	private boolean replaceOriginalsWithCopiesAlreadyCalled;

	public void replaceOriginalsWithCopies(
			OrderLineList originalOrderLineList) {
		// A second call throws, because the originals list has already been rewritten by the
		// first.
		if (replaceOriginalsWithCopiesAlreadyCalled) {
			throw new IllegalStateException("replaceOriginalWithCopies was already called");
		}
		replaceOriginalsWithCopiesAlreadyCalled = true;
		if (OrderHistoryHelper.getInstance().shouldRecordHistory()) {
			replaceOriginalsWithCopiesInternal(originalOrderLineList);
		} else {
			updateOriginalsFromCopies(originalOrderLineList);
		}
	}

	/**
	 * if history is not recorded, we don't need distinction between original and copy
	 * - update original with copy values
	 */
	private void updateOriginalsFromCopies(OrderLineList originals) {
		Set<OrderLine> retain = new HashSet<>();
		for (OrderLine copy : this) {
			// A zero-quantity copy never enters retain, so retainAll also removes its original
			// from the list, which deletes the line.
			if (copy.getQuantity().isZero()) {
				continue;
			}
			OrderLine original = copy.getOriginalOrderLine();
			if (original == null) {
				originals.add(copy);
				retain.add(copy);
				continue;
			}
			if (originals.contains(original)) {
				// Uses the element the list actually holds that equals the original, and fills it
				// with the copy's contents.
				original = originals.get(originals.indexOf(original));
				originals.replaceOrderLineContents(original, copy);
				retain.add(original);
				continue;
			}
			throw new InternalError("this should not happen!");
		}
		// Drops every original with no retained copy, that is, deleted or zero-quantity lines.
		originals.retainAll(retain);
		sortListLikeMe(originals);
		setLineNumbers(originals);
	}

	/**
	 * record history of modifications
	 */
	private void replaceOriginalsWithCopiesInternal(OrderLineList originals) {
		Set<OrderLine> retain = new HashSet<>();
		for (OrderLine copy : this) {
			if (copy.getQuantity().isZero()) {
				continue;
			}
			OrderLine original = copy.getOriginalOrderLine();
			OrderLine orderLineToRetain = copy;
			// A copy that is already in the list is simply retained.
			if (!originals.contains(copy)) {
				if (original == null) {
					originals.add(copy);
				} else {
					if (!originals.contains(original)) {
						throw new InternalError("this should not happen!");
					}
					// An unchanged line with no charge links inside the same order keeps its
					// original. Otherwise the copy replaces the original, after unsaved charge
					// links to lines deleted here are dropped.
					if (original.isContentSameAs(copy) && !hasAdditionalChargesInSameOrder(copy)) {
						orderLineToRetain = original;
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

	private void removeDeletedCharges(OrderLine orderLineCopy) {
		removeDeletedCharges(orderLineCopy.getAdditionalChargeOrderLines());
		removeDeletedCharges(orderLineCopy.getChargeForOrderLines());
	}

	/**
	 * Numbers start at 0 and follow the order the sort left.
	 */
	private void setLineNumbers(OrderLineList originalOrderLineList) {
		int lineNumber = 0;
		for (OrderLine orderLine : originalOrderLineList.getSrcList()) {
			orderLine.setLineNumber(lineNumber++);
		}
	}

	/**
	 * Each line sorts by its copy's index in this list, or by its own index when it is a copy or a
	 * new line. Example: with this list holding [copyB, copyA], originals [A, B] become [B, A].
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

	private boolean hasAdditionalChargesInSameOrder(OrderLine orderLine) {
		for (OrderLine chargeForLine : orderLine.getChargeForOrderLines()) {
			// Orders are compared by reference, not with equals.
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

	private void removeDeletedCharges(Set<OrderLine> chargeLines) {
		for (Iterator<OrderLine> iterator = chargeLines.iterator(); iterator.hasNext();) {
			OrderLine chargeLine = iterator.next();
			// Only charge lines that are not yet persistent and are absent from this list are
			// unlinked; persistent links stay.
			if (!HibernateUtils.isPersistent(chargeLine)) {
				if (!(contains(chargeLine))) {
					iterator.remove();
				}
			}
		}
	}

}
