/*
 * List model over a set passed in by the caller. It keeps an ArrayList snapshot in the set's
 * iteration order so rows can be reached by index. Removals and replacements update both the set
 * and the snapshot. Adding rebuilds the snapshot, so the new element lands wherever the set's
 * order puts it. An event fires after each change.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;

/**
 * List model based on a set.
 */
public class MutableListModelSetImpl<T> extends AbstractListModel<T> implements MutableListModel<T>
{
	private List<T> list;
	private Set<T> set;

	public MutableListModelSetImpl(Set<T> set) {
		this.set = set;
		rebuildList();
	}

	private void rebuildList() {
		// Row order is the set's iteration order at the moment the list is rebuilt.
		list = new ArrayList<T>(set);
	}

	public T removeElementAt(int index) {
		T deletedElement = list.remove(index);
		set.remove(deletedElement);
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
		for (Object element : elements) {
			removeElement(element);
		}
	}

	public int addElement(T element) {
		// A duplicate is refused: when set.add returns false, an IllegalArgumentException is
		// thrown. After the rebuild the element's index is looked up, because the set decides
		// where it goes.
		if (set.add(element)) {
			rebuildList();
			int index = list.indexOf(element);
			fireIntervalAdded(this, index, index);
			return index;
		} else {
			throw new IllegalArgumentException(
				"element " + element + " is already included in the underlying set!"
			);
		}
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
		return Collections.unmodifiableList(list);
	}

	public void removeAllElements() {
		int size = set.size();
		if (size > 0) {
			set.clear();
			list.clear();

			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public void replaceElement(Object element, T otherElement) {
		int index = list.indexOf(element);
		// The element must be present, because an index of -1 makes list.set throw.
		list.set(index, otherElement);
		set.remove(element);
		set.add(otherElement);

		fireContentsChanged(this, index, index);
	}

	public void replaceElementAt(int index, T newElement) {
		throw new UnsupportedOperationException("not implemented!");
	}

	public Set<T> getSet() {
		return Collections.unmodifiableSet(set);
	}
}
