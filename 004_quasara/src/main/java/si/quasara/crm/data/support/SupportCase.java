/*
 * Persists a support case as a Case subtype that holds a type, a stage and the repair items tied
 * to it, with static helpers that find the default stage and load every case. Search also matches
 * the initiator's name.
 */
package si.quasara.crm.data.support;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Formula;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.Case;

@Entity
public class SupportCase extends Case {

    @ManyToOne
    private SupportCaseType type;

    @ManyToOne
    private SupportCaseStage stage;

    /**
     * Read-only copy of the raw stage_id column, never written back.
     */
    @Formula("stage_id")
    private Long supportCaseStageId;

    /**
     * mappedBy makes RepairItem.supportCase the owning side, so adding an item to this set alone
     * stores no link; call setSupportCase on the item.
     */
    @OneToMany(mappedBy = "supportCase")
    private Set<RepairItem> repairItems = new HashSet<>();

    /**
     * Loads every stage sorted by name and returns the first whose name equals the literal
     * exactly, or null when none does. Each call opens a new session.
     */
    public static SupportCaseStage getDefaultCaseStage() {
        // the default stage is looked up by its name
        for (SupportCaseStage stage : SupportCaseStage.getAllSupportCaseStages()) {
            if ("Sprejeto".equals(stage.getName())) {
                return stage;
            }
        }
        return null;
    }

    @Override
    public SupportCaseType getType() {
        return type;
    }

    public void setType(SupportCaseType type) {
        this.type = type;
    }

    @Override
    public SupportCaseStage getStage() {
        return stage;
    }

    public void setStage(SupportCaseStage stage) {
        this.stage = stage;
    }

    /**
     * Returns detached cases, in the order the database gives them.
     */
    public static List<SupportCase> getAllSupportCases() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT sc FROM SupportCase sc")
                    .list();
        } finally {
            session.close();
        }
    }

    /**
     * Lowercases searchString, which must not be null, and also compares against the lowercased
     * initiator name.
     */
    @Override
    public boolean matches(String searchString) {
        searchString = searchString.toLowerCase();
        return super.matches(searchString) ||
                (getInitiator() != null && getInitiator().getName().toLowerCase().contains(searchString));
    }

    @Override
    public Class getDataClass() {
        return SupportCase.class;
    }

    public Set<RepairItem> getRepairItems() {
        return repairItems;
    }
}
