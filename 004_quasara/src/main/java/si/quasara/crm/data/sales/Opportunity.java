/*
 * Persists a sales opportunity as a Case subtype that holds an optional source campaign, a type
 * and stage, an expected revenue and close date, a win probability and a free-text reason it was
 * lost or won. Text search extends the Case match with that reason.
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
import si.quasara.crm.data.marketing.Campaign;

@Entity
public class Opportunity extends Case {

    /**
     * With optional = true an opportunity can exist without a campaign, and getCampaign then
     * returns null.
     */
    @ManyToOne(optional = true)
    private Campaign campaign;

    @ManyToOne
    private OpportunityType type;

    /**
     * Without column overrides, amount and currency use Money's own column names.
     */
    @Embedded
    private Money expectedRevenue;

    /**
     * TemporalType.DATE keeps only the calendar date, so any time of day set on the Date is
     * dropped.
     */
    @Temporal(TemporalType.DATE)
    private Date expectedCloseDate;

    @ManyToOne
    private OpportunityStage stage;

    /**
     * The formula reads the raw stage_id column into this read-only Long; it is never written
     * back.
     */
    @Formula("stage_id")
    private Long opportunityStageId;

    /**
     * Allows one decimal place, for example 62.5 percent.
     */
    @Column(scale = 1, precision = 19)
    private BigDecimal winProbabilityPercentage;

    @Basic
    private String reasonLostOrWon;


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

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    /**
     * Lowercases searchString first, so it must not be null, and passes the lowercased form to
     * Case.matches. The reason is lowercased too, so "Price" finds "too high price".
     */
    @Override
    public boolean matches(String searchString) {
        searchString = searchString.toLowerCase();
        return super.matches(searchString) ||
                (reasonLostOrWon != null && reasonLostOrWon.toLowerCase().contains(searchString));
    }

    @Override
    public Class getDataClass() {
        return Opportunity.class;
    }
}
