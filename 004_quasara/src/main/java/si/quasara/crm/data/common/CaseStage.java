/*
 * Abstract base for case stages. All subclasses share one table and are told apart by a
 * discriminator column, so the static finder returns stages of every subclass together.
 */
package si.quasara.crm.data.common;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.hibernate.HibernateUtils;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "varchar(50)")
public abstract class CaseStage extends NamedAndDescribedEntity implements DataClassProvider {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Returns the localized name of the case class this stage belongs to; PaymentClaimStage, for
     * example, returns the PaymentClaimCase label.
     */
    public abstract String getTargetClassName();

    /**
     * The single-table mapping lets one HQL query return every stage subclass; the session is
     * closed in finally even if the query fails.
     */
    public static List<CaseStage> getAllCaseStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT cs FROM CaseStage cs").list();
        } finally {
            session.close();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
