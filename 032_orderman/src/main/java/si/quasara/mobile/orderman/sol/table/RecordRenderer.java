package si.quasara.mobile.orderman.sol.table;

/**
 * Renders an object into a set of columns that can be later sent to a
 * frontend's list.
 * 
 * @see {@link RecordSetRenderer}
 * 
 */
public interface RecordRenderer<E> {

	/**
	 * Renders the element parameter into a string array to be used with
	 * {@link RecordGenerator}.
	 * 
	 * @param element
	 * @return the string list generated from element
	 */
	Object[] render(E element);

}
