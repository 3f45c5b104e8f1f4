/*
 * Answers each report field by treating the field's name as a property path and resolving it on
 * the current element through ReflectionUtils. Report field names must therefore match property
 * paths of the elements being iterated.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.common.util.ReflectionUtils;

public class PropertyPathIteratorDataSource<E> extends IteratorDataSource<E> {

	public PropertyPathIteratorDataSource(Collection<E> elements) {
		super(elements);
	}

	public PropertyPathIteratorDataSource(Iterator<E> iterator) {
		super(iterator);
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		return ReflectionUtils.getValueFromPropertyPath(jrField.getName(), getCurrentElement());
	}
}
