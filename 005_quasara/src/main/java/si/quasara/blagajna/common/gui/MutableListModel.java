package si.quasara.blagajna.common.gui;

import java.util.List;

import javax.swing.ListModel;

/**
 * A ListModel that can change; each change fires the matching list data event.
 */
public interface MutableListModel<E> extends ListModel<E>
{
	/**
	 * Removes object at the specified index.
	 */
	E removeElementAt(int index);

	/**
	 * Removes the specified object
	 * @return true if successfully removed
	 */
	boolean removeElement(Object object);

	/**
	 * Removes specified objects
	 */
	void removeElements(List objects);

	/**
	 * Adds element to the list.
	 * @return the index of the added element.
	 */
	int addElement(E newObject);

	/**
	 * If some internal property of the element has been updated (other than index of course),
	 * this method will update the row represented by the element.
	 */
	void elementUpdated(Object updatedElement);

	/**
	 * If some internal properties of some elements have been changed,
	 * this method will update all the elements
	 */
	void elementsUpdated();

	/**
	 * Both implementations return -1 when the element is absent.
	 */
	int indexOf(Object element);

	/**
	 * @return unmodifiable list used as the base for this list model.
	 */
	List<E> getList();

	/**
	 * Does nothing, and fires no event, when the model is already empty.
	 */
	void removeAllElements();

	/**
	 * Replaces an element with another one.
	 */
	void replaceElement(Object element, E replacingElement);

	/**
	 * MutableListModelSetImpl throws UnsupportedOperationException here.
	 */
	void replaceElementAt(int index, E element);
}
