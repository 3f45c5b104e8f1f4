/*
 * Renders any element as one raw-text column: a NamedEntity by its name, anything else by
 * String.valueOf.
 */
package si.quasara.mobile.orderman.sol.table;

import java.util.Arrays;
import java.util.List;

import si.quasara.common.data.NamedEntity;
import si.quasara.mobile.orderman.sol.preloader.RecordDataType;

/**
 * Default renderer when no special processing is required.
 *
 */
public class DefaultRenderer<E> implements RecordSetRenderer<E> {

	@Override
	public Object[] render(E element) {
		if (element instanceof NamedEntity) {
			NamedEntity entity = (NamedEntity) element;
			return new Object[] { entity.getName() };
		} else {
			// String.valueOf turns a null element into the text "null" rather than throwing.
			return new Object[] { String.valueOf(element) };
		}
	}

	@Override
	public List<RecordDataType> getRecordDataTypes() {
		return Arrays.asList(RecordDataType.RAW_TEXT);
	}

}
