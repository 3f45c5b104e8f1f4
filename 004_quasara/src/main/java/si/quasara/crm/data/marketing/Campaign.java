/*
 * Persists a marketing campaign as a Case subtype that holds a type and a stage, a budget and an
 * expected revenue as two embedded Money values, a target count and the opportunities it owns.
 * Opportunities are linked through the campaign_id column and follow every persistence operation
 * applied to the campaign.
 */
package si.quasara.crm.data.marketing;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import si.quasara.blagajna.common.data.Money;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.sales.Opportunity;

@Entity
public class Campaign extends Case {

    @ManyToOne
    private CampaignType type;

    @ManyToOne
    private CampaignStage stage;

    @Embedded
    @AttributeOverrides({
            // Both Money fields embed the same amount and currency attributes, so each one gets
            // its own column names here; without the overrides the two embeddeds would map onto
            // the same columns. Amounts keep 19 digits, 8 of them after the point, and currency
            // codes are three characters long.
            @AttributeOverride(name = "amount", column = @Column(name = "budget_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "budget_currency_code", length = 3))
    })
    private Money budget;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "expected_revenue_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "expected_revenue_currency_code", length = 3))
    })
    private Money expectedRevenue;

    @Basic
    private Integer numberOfTargets;

    /**
     * CascadeType.ALL means that persisting, merging or removing the campaign does the same to
     * each opportunity in this set, so deleting a campaign also deletes its opportunities.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "campaign_id")
    private Set<Opportunity> opportunities = new HashSet<>();

    /**
     * Returns the live set, which starts empty, so callers change campaign membership by adding to
     * or removing from it; there is no setter.
     */
    public Set<Opportunity> getOpportunities() {
        return opportunities;
    }

    @Override
    public CampaignType getType() {
        return type;
    }

    public void setType(CampaignType type) {
        this.type = type;
    }

    @Override
    public CampaignStage getStage() {
        return stage;
    }

    public void setStage(CampaignStage stage) {
        this.stage = stage;
    }

    public Money getBudget() {
        return budget;
    }

    public void setBudget(Money budget) {
        this.budget = budget;
    }

    public Money getExpectedRevenue() {
        return expectedRevenue;
    }

    public void setExpectedRevenue(Money expectedRevenue) {
        this.expectedRevenue = expectedRevenue;
    }

    public Integer getNumberOfTargets() {
        return numberOfTargets;
    }

    public void setNumberOfTargets(Integer numberOfTargets) {
        this.numberOfTargets = numberOfTargets;
    }

    public Money getActualCost() {
        return null;
    }

    public Money getActualRevenue() {
        return null;
    }

    @Override
    public Class getDataClass() {
        return Campaign.class;
    }
}
