/*
 * Data access object for SpareChangeAcquisitionStatus entities bound to one Hibernate session; the
 * private constructor means getInstance is the only way in, creating a new instance per call.
 */
package si.quasara.blagajna.till.dao;

import org.hibernate.Session;

import si.quasara.blagajna.till.data.SpareChangeAcquisitionStatus;
import si.quasara.common.dao.GenericDAO;

public class SpareChangeAcquisitionStatusDAO extends GenericDAO<SpareChangeAcquisitionStatus, Long> {

    private SpareChangeAcquisitionStatusDAO(Session session) {
        super(SpareChangeAcquisitionStatus.class, session);
    }

    public static SpareChangeAcquisitionStatusDAO getInstance(Session session) {
        return new SpareChangeAcquisitionStatusDAO(session);
    }
}
