/*
 * A JPA entity for an item tied to one SupportCase through the support_case_id column, with a
 * status and a free-text location. It inherits code, name and description from CatalogEntity,
 * which the two argument-taking constructors fill. The no-argument constructor lets JPA build
 * instances.
 */
package si.quasara.crm.data.support;

import javax.persistence.Basic;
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
     * Stays null until the generator registered as "mggenerator" assigns it on persist.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * Many items may reference the same case, and this side holds the foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "support_case_id")
    private SupportCase supportCase;
    
    /**
     * Stored as the constant's name, so renaming a RepairItemStatus constant leaves existing rows
     * unreadable; every new instance starts at RECEIVED.
     */
    @Enumerated(EnumType.STRING)
    private RepairItemStatus status = RepairItemStatus.RECEIVED;
    
    @Basic
    private String location;
    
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

    public void setLocation(String value) {
        this.location = value;
    }
    
    public String getLocation() {
        return location;
    }
    

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    
}
