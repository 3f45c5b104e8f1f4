package si.quasara.crm.data.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedAndDescribedEntity;

/**
 * A kind of task, chosen from a list that the user keeps.
 */
@Entity
public class TaskType extends NamedAndDescribedEntity {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
