/*
 * Wraps Hibernate's plain SequenceGenerator with the same composition as CompositeHiLoIdGenerator:
 * the sequence value times 1000 plus HibernateUtils.getIdSuffix(), so value 5 with suffix 12
 * yields 5012.
 */
package si.quasara.common.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.SequenceGenerator;

/**
 * Sestavljen ID generator. 
 * ID stevilke v bazi so po strukturi definirane kot #*1000 + suffix.
 */
public class CompositeIdGenerator extends SequenceGenerator {

	@Override
    public Serializable generate(SessionImplementor session, Object obj) throws HibernateException {
        Serializable serializable = super.generate(session, obj);
        if (serializable instanceof Long) {
			Long id = (Long)serializable;
			// The Long is unboxed, so the multiplication and addition are done in long arithmetic.
			return id * 1000 + HibernateUtils.getIdSuffix();
		} else {
			throw new HibernateException("SequenceGenerator.generate returned " + serializable.getClass() + " instead of Long!");
		}
    }

}
