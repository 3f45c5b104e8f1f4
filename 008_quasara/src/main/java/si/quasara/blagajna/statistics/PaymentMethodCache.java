/*
 * Specialises EntityCache for PaymentMethod entities, passing the given Hibernate session straight
 * to the superclass constructor.
 */
package si.quasara.blagajna.statistics;

import org.hibernate.Session;

import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.EntityCache;

public class PaymentMethodCache extends EntityCache<PaymentMethod> {

    public PaymentMethodCache(Session session) {

        super(session);
    }
}
