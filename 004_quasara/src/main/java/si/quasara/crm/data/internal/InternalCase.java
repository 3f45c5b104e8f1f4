/*
 * Persists an internal case as a Case subtype whose type and stage are separate internal entities,
 * exposed through the Case-level getters while the setters accept only the internal subtypes.
 */
package si.quasara.crm.data.internal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Formula;

import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.common.CaseType;

@Entity
public class InternalCase extends Case {

    @ManyToOne
    private InternalCaseType type;

    @ManyToOne
    private InternalCaseStage stage;

    /**
     * Hibernate's formula copies the raw stage_id column into this read-only field, so the stage
     * key is available as a plain Long beside the stage association and is never written back.
     */
    @Formula("stage_id")
    private Long internalCaseStageId;

    @Override
    public CaseType getType() {
        return type;
    }

    @Override
    public CaseStage getStage() {
        return stage;
    }

    public void setType(InternalCaseType type) {
        this.type = type;
    }

    public void setStage(InternalCaseStage stage) {
        this.stage = stage;
    }

    @Override
    public Class getDataClass() {
        return InternalCase.class;
    }

}
