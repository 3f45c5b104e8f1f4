/*
 * A JPA entity that extends Case with sales data: type, stage, expected revenue as embedded Money,
 * close date, win probability and the reason the opportunity was lost or won. The stage column is
 * mapped twice, once as the OpportunityStage association and once as a raw id. Text search reuses
 * Case matching and also looks in the lost-or-won reason.
 */
package si.quasara.crm.data.sales;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Formula;

import si.quasara.blagajna.common.data.Money;
import si.quasara.crm.data.common.Case;

@Entity
public class Opportunity extends Case {

    @ManyToOne
    private OpportunityType type;

    @Embedded
    private Money expectedRevenue;

    /**
     * Only the date part is persisted, so any time of day is lost on reload.
     */
    @Temporal(TemporalType.DATE)
    private Date expectedCloseDate;

    @ManyToOne
    private OpportunityStage stage;

    /**
     * This read-only formula over the same stage_id column gives the stage id without loading the
     * stage, but it is set at load time and does not follow setStage until reloaded.
     */
    @Formula("stage_id") private Long opportunityStageId;

    /**
     * The column keeps one decimal place, so a value such as 62.5 fits.
     */
    @Column(scale = 1, precision = 19)
    private BigDecimal winProbabilityPercentage;

    @Basic
    private String reasonLostOrWon;

    /**
     * Narrows the Case return type to OpportunityType.
     */
    @Override
    public OpportunityType getType() {
        return type;
    }

    public void setType(OpportunityType type) {
        this.type = type;
    }

    public Money getExpectedRevenue() {
        return expectedRevenue;
    }

    public void setExpectedRevenue(Money expectedRevenue) {
        this.expectedRevenue = expectedRevenue;
    }

    public Date getExpectedCloseDate() {
        return expectedCloseDate;
    }

    public void setExpectedCloseDate(Date expectedCloseDate) {
        this.expectedCloseDate = expectedCloseDate;
    }

    @Override
    public OpportunityStage getStage() {
        return stage;
    }

    public void setStage(OpportunityStage stage) {
        this.stage = stage;
    }

    public BigDecimal getWinProbabilityPercentage() {
        return winProbabilityPercentage;
    }

    public void setWinProbabilityPercentage(BigDecimal winProbabilityPercentage) {
        this.winProbabilityPercentage = winProbabilityPercentage;
    }

    public String getReasonLostOrWon() {
        return reasonLostOrWon;
    }

    public void setReasonLostOrWon(String reasonLostOrWon) {
        this.reasonLostOrWon = reasonLostOrWon;
    }

    /**
     * Lowercases once, so super.matches also receives the lowercased text; a null argument throws
     * NullPointerException. For example, "Budget" matches a reason of "Budget cut".
     */
    @Override
    public boolean matches(String searchString) {
        searchString = searchString.toLowerCase();

        return super.matches(searchString)
                || (reasonLostOrWon != null && reasonLostOrWon.toLowerCase().contains(searchString));
    }

    @Override
    public Class getDataClass() {
        return Opportunity.class;
    }
}
