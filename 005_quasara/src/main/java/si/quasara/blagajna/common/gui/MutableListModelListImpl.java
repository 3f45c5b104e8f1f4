/*
 * Swing list model that wraps a list passed in by the caller, without copying it. It fires the
 * matching interval added, removed or changed event after each change it makes. Elements are found
 * with the list's indexOf, so they are matched by equals. Removing several elements and moving
 * rows are worked out by position, so listeners get contiguous ranges. Changes made to the wrapped
 * list directly fire no events.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Implementation of a list model backed by an arbitrary list.
 */
public class MutableListModelListImpl<T> extends AbstractListModel<T> implements MutableListModel<T>
{
	private List<T> list;

	public MutableListModelListImpl(List<T> list) {
		this.list = list;
	}

	public T removeElementAt(int index) {
		T deletedElement = list.remove(index);
		fireIntervalRemoved(this, index, index);
		return deletedElement;
	}

	public boolean removeElement(Object element) {
		int index = list.indexOf(element);
		if (index == -1) {
			return false;
		}
		removeElementAt(index);
		return true;
	}

	public void removeElements(List elements) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (Object element : elements) {
			int index = list.indexOf(element);
			if (index != -1) {
				indexes.add(index);
			}
		}
		// Indexes are removed from highest to lowest, so removing one element never shifts the
		// indexes still waiting to be removed.
		Collections.sort(indexes, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o2.compareTo(o1);
			}
		});
		// Runs of consecutive indexes are merged into one event. Example: indexes 7, 6, 5, 2 fire
		// a removal of 5..7 and then one of 2..2.
		int intervalStart = -1, intervalEnd = -1;
		for (int index : indexes) {
			if (intervalStart == -1) {
				intervalStart = intervalEnd = index;
			} else if (index == intervalStart - 1) {
				intervalStart = index;
			} else {
				fireIntervalRemoved(this, intervalStart, intervalEnd);
				intervalStart = intervalEnd = index;
			}
			list.remove(index);
		}
		if (intervalStart != -1) {
			fireIntervalRemoved(this, intervalStart, intervalEnd);
		}
	}

	public void removeAllElements() {
		int size = list.size();
		if (size > 0) {
			list.clear();
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public void replaceElement(Object element, T otherElement) {
		int index = list.indexOf(element);
		// The element must be present, because an index of -1 makes list.set throw
		// IndexOutOfBoundsException.
		replaceElementAt(index, otherElement);
	}

	/**
	 * Inserts element into an arbitrary position.
	 */
	public void insertElement(T element, int index) {
		list.add(index, element);
		fireIntervalAdded(this, index, index);
	}

	public int addElement(T element) {
		// The size before the add is the new element's index.
		int index = list.size();
		//fire the event only after the element has been added
		list.add(element);
		fireIntervalAdded(this, index, index);
		return index;
	}

	public void replaceElementAt(int index, T element) {
		list.set(index, element);
		fireContentsChanged(this, index, index);
	}

	public void elementUpdated(Object element) {
		int index = list.indexOf(element);
		if (index == -1) {
			throw new IllegalArgumentException(
				"this list model does not contain element " + element + ", so it cannot update it"
			);
		}
		fireContentsChanged(this, index, index);
	}

	public void elementsUpdated() {
		if (getSize() > 0) {
			fireContentsChanged(this, 0, getSize() - 1);
		}
	}

	public int indexOf(Object element) {
		return list.indexOf(element);
	}

	public int getSize() {
		return list.size();
	}

	public T getElementAt(int index) {
		return list.get(index);
	}

	public List<T> getList() {
		// Read-only view that shows later changes to the model.
		return Collections.unmodifiableList(list);
	}

	/**
	 * Moves multiple rows, where <code>toRow</code> is the first row after those moved
	 * (counted before the move).
	 */
	protected void moveRows(List<T> elements, int toRow) {
		//find all rows
		int minFromRow = Integer.MAX_VALUE;
		int maxFromRow = -1;
		int numberOfRowsDeletedAboveToRow = 0;
		// Example: for A B C D E, moving [B, D] to toRow 4 counts 2 rows above 4. The list becomes
		// A C E, then B D go in at 4-2=2, giving A C B D E. Rows 1..3 are reported as changed.
		for (Object element : elements) {
			int row = list.indexOf(element);
			minFromRow = Math.min(minFromRow, row);
			maxFromRow = Math.max(maxFromRow, row);
			if (row < toRow) {
				numberOfRowsDeletedAboveToRow++;
			}
		}
		//move rows
		list.removeAll(elements);
		// The elements go back in the order of the given list, not in their old row order.
		list.addAll(toRow - numberOfRowsDeletedAboveToRow, elements);

		//fire events for the whole range affected by the move
		fireContentsChanged(this,
			Math.min(minFromRow, toRow),
			Math.max(maxFromRow, toRow - numberOfRowsDeletedAboveToRow + elements.size() - 1)
		);
	}

	protected void moveRow(int fromRow, int toRow) {
		// toRow is an index in the list after the removal. Example: moving row 3 to row 1 changes
		// rows 1..3.
		T element = list.remove(fromRow);
		list.add(toRow, element);

		fireContentsChanged(this, Math.min(fromRow, toRow), Math.max(fromRow, toRow));
	}

	/**
	 * Returns the smallest index of the given elements in the list.
	 */
	public int minIndexOf(List elements) {
		//find all rows
		int minFromRow = Integer.MAX_VALUE;
		for (Object element : elements) {
			int row = list.indexOf(element);
			minFromRow = Math.min(minFromRow, row);
		}
		// Gives Integer.MAX_VALUE for an empty list and -1 if any element is missing.
		return minFromRow;
	}
}
