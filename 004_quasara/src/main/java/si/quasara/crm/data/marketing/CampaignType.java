package si.quasara.crm.data.marketing;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseType;

@Entity
public class CampaignType extends CaseType {

    @Override
    public String getTargetClassName() {
        return I18n.i18n(Campaign.class);
    }

    /**
     * There is no ORDER BY, so the database decides the order. The session is closed before
     * returning, so the types come back detached.
     */
    public static List<CampaignType> getAllCampaignTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT ct FROM CampaignType ct")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public Class getDataClass() {
        return CampaignType.class;
    }
}
