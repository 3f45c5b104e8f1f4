package si.quasara.mobile.orderman.sol.table;

import java.util.List;

import si.quasara.mobile.orderman.sol.preloader.RecordDataType;

/**
 * Extends RecordRenderer with types for each column in the list. See also
 * documentation in {@link RecordGenerator}.
 * 
 * @see {@link RecordRenderer}
 * 
 */
public interface RecordSetRenderer<E> extends RecordRenderer<E> {

	/**
	 * 
	 * @return Data types for each column in record set
	 */
	public List<RecordDataType> getRecordDataTypes();

}
