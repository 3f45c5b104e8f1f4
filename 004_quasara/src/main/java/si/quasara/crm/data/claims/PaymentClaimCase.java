/*
 * Maps a payment-claim case onto Case, tying it to payment-claim types and stages so that the
 * inherited getType and getStage resolve to them; the setters accept only those subtypes.
 */
package si.quasara.crm.data.claims;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Formula;

import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.common.CaseType;

@Entity
public class PaymentClaimCase extends Case {

    @ManyToOne
    private PaymentClaimType type;
    @ManyToOne
    private PaymentClaimStage stage;

    /**
     * Read-only value of the stage_id column, filled when the row loads, so the stage id is known
     * without fetching the stage.
     */
    @Formula("stage_id")
    private Long paymentClaimStageId;

    @Override
    public CaseType getType() {
        return type;
    }

    @Override
    public CaseStage getStage() {
        return stage;
    }

    public void setType(PaymentClaimType type) {
        this.type = type;
    }

    public void setStage(PaymentClaimStage stage) {
        this.stage = stage;
    }

    @Override
    public Class getDataClass() {
        return PaymentClaimCase.class;
    }
}
