package si.quasara.common.util;

/**
 * This interface shall be implemented by any classes that group 
 * data as it is added.
 * 
 */
public interface GroupedData<T> {

	/**
	 * Adds new data to the grouped data
	 * @param dto new data to be added
	 */
	public void add(T dto);
}
