package si.quasara.crm.data.marketing;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseStage;

@Entity
public class CampaignStage extends CaseStage {

    /**
     * There is no ORDER BY, so the database decides the order. The session is closed before
     * returning, so the stages come back detached.
     */
    public static List<CampaignStage> getAllCampaignStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT cs FROM CampaignStage cs")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public String getTargetClassName() {
        return I18n.i18n(Campaign.class);
    }

    @Override
    public Class getDataClass() {
        return CampaignStage.class;
    }
}
