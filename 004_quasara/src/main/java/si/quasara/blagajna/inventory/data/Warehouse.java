/*
 * Persistent warehouse catalog entry mapped to the warehouse table, with an index on code; deletes
 * run a stored database function call in place of a plain SQL DELETE.
 */
package si.quasara.blagajna.inventory.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.SQLDelete;

import si.quasara.common.data.SoftDeletableCatalogEntity;

@Entity
@Table(name = "warehouse")
@org.hibernate.annotations.Table(appliesTo = "warehouse",
        indexes = @Index(name = "warehouse_code_index", columnNames = "code"))
@SQLDelete(callable = true, sql = "{call delete_func_class(?, ?, 'warehouse')}")
public class Warehouse extends SoftDeletableCatalogEntity {
    /**
     * Produced by the mggenerator generator and stored as int4 even though the field is a Long.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    public Warehouse() {
    }

    public Warehouse(String code, String name, String description) {
        super(code, name, description);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
