/*
 * Stage entity for sales opportunities: besides the shared stage data, each stage carries its own
 * win probability, names Opportunity as its target class and can load every stage sorted by name.
 */
package si.quasara.crm.data.sales;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseStage;

@Entity
public class OpportunityStage extends CaseStage {

    /**
     * One decimal place within 19 digits, the same as the field on Opportunity.
     */
    @Column(scale = 1, precision = 19)
    private BigDecimal winProbabilityPercentage;

    public BigDecimal getWinProbabilityPercentage() {
        return winProbabilityPercentage;
    }

    public void setWinProbabilityPercentage(BigDecimal winProbabilityPercentage) {
        this.winProbabilityPercentage = winProbabilityPercentage;
    }


    @Override
    public String getTargetClassName() {
        return I18n.i18n(Opportunity.class);
    }

    /**
     * Runs in its own session, closed in finally, so the stages it returns are detached and
     * ordered by name.
     */
    public static List<OpportunityStage> getAllOpportunityStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT os FROM OpportunityStage os ORDER BY os.name")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public Class getDataClass() {
        return OpportunityStage.class;
    }
}
