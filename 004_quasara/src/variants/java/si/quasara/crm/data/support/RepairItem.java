/*
 * Persists a repair item as a catalog entry, with a code, name and optional description, plus its
 * own generated id, the support case it belongs to and its repair status.
 */
package si.quasara.crm.data.support;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.common.data.CatalogEntity;

@Entity
public class RepairItem extends CatalogEntity {

    /**
     * Values come from the generator named "mggenerator", which the persistence setup has to
     * declare.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * The owning side of SupportCase.repairItems; setting it here writes the support_case_id
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "support_case_id")
    private SupportCase supportCase;

    /**
     * STRING stores the constant's name, so renaming a constant breaks existing rows while
     * reordering the constants does not. New items start as RECEIVED.
     */
    @Enumerated(EnumType.STRING)
    private RepairItemStatus status = RepairItemStatus.RECEIVED;

    public RepairItem() {
    }

    public RepairItem(String code, String name) {
        super(code, name);
    }

    public RepairItem(String code, String name, String description) {
        super(code, name, description);
    }

    public SupportCase getSupportCase() {
        return supportCase;
    }

    public void setSupportCase(SupportCase supportCase) {
        this.supportCase = supportCase;
    }

    public RepairItemStatus getStatus() {
        return status;
    }

    public void setStatus(RepairItemStatus status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
