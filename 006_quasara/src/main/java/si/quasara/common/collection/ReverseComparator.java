package si.quasara.common.collection;

import java.util.Comparator;

/**
 * Comparator, ki obrne smer sortiranja originalnega komparatorja.
 * 
 * Če original ni podan, se elementi primerjajo v obratnem naravnem vrstnem redu (Comparable).
 */
public class ReverseComparator<T> implements Comparator<T> {
	/**
	 * Original comparator
	 */
	private Comparator<T> original;

	public ReverseComparator() {}

	/**
	 * Constructor which uses original comparator.
	 * 
	 * @param original
	 */
	public ReverseComparator(Comparator<T> original) {
		this.original = original;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(T o1, T o2) {
		if (original == null) {
			// Without an original comparator, both arguments must be Comparable. Swapping them
			// reverses the order, so compare(1, 2) is positive.
			return ((Comparable) o2).compareTo(o1);
		}
		// Swapping the arguments rather than negating the result avoids overflow when compare
		// returns Integer.MIN_VALUE.
		return original.compare(o2, o1);
	}
}
