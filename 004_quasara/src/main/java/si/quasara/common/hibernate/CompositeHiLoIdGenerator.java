/*
 * Wraps the hi/lo sequence generator from HiLoIdGenerator so every id becomes the generated value
 * times 1000 plus HibernateUtils.getIdSuffix(); for example, value 42 with suffix 7 gives 42007.
 */
package si.quasara.common.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;

/**
 * Sestavljen ID generator. 
 * ID stevilke v bazi so po strukturi definirane kot #*1000 + suffix.
 */
public class CompositeHiLoIdGenerator extends HiLoIdGenerator {

	@Override
	public Serializable generate(SessionImplementor session, Object obj) throws HibernateException {
		Serializable serializable = super.generate(session, obj);
		if (serializable instanceof Long) {
			Long id = (Long)serializable;
			return id * 1000 + HibernateUtils.getIdSuffix();
		} else {
			// Only a Long result is combined with the suffix; any other type aborts id generation.
			throw new HibernateException("SequenceHiLoGenerator.generate returned " + serializable.getClass() + " instead of Long!");
		}
	}
}
