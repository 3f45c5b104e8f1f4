package si.quasara.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.common.data.SoftDeletable;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.ReflectionUtils;

/**
 * Razne utilitete za delo s kolekcijami.
 */
public class CollectionUtils {
	/**
	 * Vrne nespremenljiv seznam brez izbrisanih elementov.
	 * 
	 * @param list
	 */
	public static <E extends SoftDeletable> List<E> removeDeleted(List<E> list) {
		// Builds a new list, so the input is never changed, and keeps the input order. A null
		// element throws on isDeleted().
		List<E> list2 = new ArrayList<E>();
		for (E softDeletable : list) {
			if (!softDeletable.isDeleted()) {
				list2.add(softDeletable);
			}
		}
		return Collections.unmodifiableList(list2);
	}

	/**
	 * Update collection. Adds new elements and removes deleted. Does not check equality of existing elements.
	 * 
	 * @param source
	 * @param target
	 */
	public static void updateCollection(Collection source, Collection target) {
		// When both are the same instance, there is nothing to merge.
		if (source == target) {
			return;
		}

		// delete
		target.retainAll(source);

		// add
		List newColCopy = new ArrayList(source);
		// Removing what target already holds means only missing elements are added. Duplicates are
		// kept: source [a,b,b] and target [a] give target [a,b,b].
		newColCopy.removeAll(target);
		target.addAll(newColCopy);
	}

	/**
	 * Update collection. Removes only elements that are among visible options and not in source, adds new elements.
	 * 
	 * @param source
	 * @param target
	 * @param visibleOptions
	 */
	public static void updateCollection(Collection source, Collection target, Collection visibleOptions) {
		// Removes through the iterator so target can change during the walk. Elements outside
		// visibleOptions are kept even when source lacks them.
		Iterator iterator = target.iterator();
		while (iterator.hasNext()) {
			final Object o = iterator.next();
			// if el. is in visible opt. &&
			if (visibleOptions.contains(o)) {
				// does not yet exist in new collection then remove
				if (!source.contains(o)) {
					iterator.remove();
				}
			}
		}
		// add new elements
		for (Object o : source) {
			// Each check sees earlier additions, so a value repeated in source is added only once.
			if (!target.contains(o)) {
				target.add(o);
			}
		}
	}

	/**
	 * Vrne izvorno kolekcijo, ki jo ovija CollectionWithListener.
	 * 
	 * @param collection
	 * @return
	 */
	public static <T> Collection<T> getSource(Collection<T> collection) {
		// Throws ClassCastException unless the argument is a CollectionWithListener.
		return ((CollectionWithListener<T>) collection).getSourceCollection();
	}

	/**
	 * Find element in collection.
	 * 
	 * @param collection
	 * @param elementClass
	 * @return first object of Class type
	 */
	public static <E> E findElement(Collection<? extends Object> collection, Class<E> elementClass) {

		if (elementClass == null) {
			throw new NullPointerException("elementClass should not be null!"); //$NON-NLS-1$
		}

		for (Object element : collection) {
			// Nulls are skipped. Subclasses and implementors match as well as the exact class.
			// Gives null when nothing matches.
			if (element != null && elementClass.isAssignableFrom(element.getClass())) {
				return (E) element;
			}
		}

		return null;
	}

	/**
	 * Find elements in collection.
	 * 
	 * @param collection
	 * @param elementClass
	 * @return all objects of Class type
	 */
	public static <E> Set<E> findAll(Set<? extends Object> collection, Class<E> elementClass) {

		// Nulls are skipped. The result is a HashSet, so its order is not defined.
		Set<E> set = new HashSet<E>();

		for (Object element : collection) {
			if (element != null && elementClass.isAssignableFrom(element.getClass())) {
				set.add((E) element);
			}
		}

		return set;
	}

	/**
	 * Find elements in collection.
	 * 
	 * @param collection
	 * @param elementClass
	 * @return all objects of Class type
	 */
	public static <E> List<? extends E> findAll(List<?> collection, Class<E> elementClass) {

		List<E> list = new ArrayList<E>();

		for (Object object : collection) {
			if (object != null && elementClass.isAssignableFrom(object.getClass())) {
				list.add((E) object);
			}
		}

		return list;
	}

	/**
	 * Remove all null elements from the list.
	 * 
	 * @param list
	 * @return new list
	 */
	public static <E> List<E> removeNullElements(List<E> list) {
		// A null list gives null, not an empty list. Any other input always gives a new list.
		if (list == null) {
			return null;
		}
		List<E> newList = new ArrayList<E>();
		for (E e : list) {
			if (e != null) {
				newList.add(e);
			}
		}
		return newList;
	}

	/**
	 * A new list without the null elements at the end; nulls between elements stay.
	 */
	public static <E> List<E> trimTrailingNulls(List<E> list) {
		int size = list.size();
		while (size > 0 && list.get(size - 1) == null) {
			size--;
		}
		return new ArrayList<E>(list.subList(0, size));
	}

	/**
	 * Checks if two collection are "equal". Checks entities only!
	 * 
	 * @param col1
	 * @param col2
	 * @return true if are different, otherwise false
	 */
	public static boolean isDifferent(Collection col1, Collection col2) {
		// Duplicate counts are not compared, so [a,a,b] and [a,b,b] count as not different.
		if (col1.size() != col2.size()) {
			return true;
		}

		for (Object entity : col1) {
			if (!col2.contains(entity)) {
				return true;
			}
		}

		for (Object entity : col2) {
			if (!col1.contains(entity)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if two maps are "equal". Compares keys and values.
	 * 
	 * @param map1
	 * @param map2
	 * @return true if are different, otherwise false
	 */
	public static boolean isDifferent(Map map1, Map map2) {
		// Values are compared only after the key sets match, so every key looked up exists in both
		// maps.
		if (isDifferent(map1.keySet(), map2.keySet())) {
			return true;
		}

		for (Object o : map1.keySet()) {
			if (ObjectUtils.isDifferent(map1.get(o), map2.get(o))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Vrne (nepredvidljivo) prvi element v množici. Izjeme ne meta, če je množica prazna. V tem primeru vrne null.
	 * 
	 * @param set
	 * @return prvi element množice
	 */
	public static <E> E getFirst(Set<E> set) {
		// Which element is first depends on the set's iteration order.
		return set.isEmpty() ? null : set.iterator().next();
	}

	/**
	 * Extracts values from beans.
	 * 
	 * @param propertyPath
	 *            property to extract
	 * @return list of extracted values
	 */
	public static List extract(Object[] array, String propertyPath) {

		List list = new ArrayList(array.length);

		for (Object o : array) {
			// Nulls and empty strings are skipped, so the result can be shorter than the input and
			// positions do not line up.
			if (o != null && !o.equals("")) {
				list.add(ReflectionUtils.getValueFromGetter(o, propertyPath, true));
			}
		}

		return list;
	}

	/**
	 * Extracts values from beans.
	 * 
	 * @param propertyPath
	 *            property to extract
	 * @return list of extracted values
	 */
	public static List extract(Collection collection, String propertyPath) {

		List list = new ArrayList(collection.size());

		for (Object o : collection) {
			if (o != null && !o.equals("")) {
				list.add(ReflectionUtils.getValueFromGetter(o, propertyPath, true));
			}
		}

		return list;
	}
}
