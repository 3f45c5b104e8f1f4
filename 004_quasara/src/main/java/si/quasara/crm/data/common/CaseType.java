/*
 * Abstract base for case types, stored like CaseStage in a single table keyed by a discriminator,
 * with a finder that returns the types of every subclass.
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
@DiscriminatorColumn(name = "discriminator")
public abstract class CaseType extends NamedAndDescribedEntity implements DataClassProvider {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Localized name of the case class this type is meant for; PaymentClaimType, for example,
     * returns the PaymentClaimCase label.
     */
    public abstract String getTargetClassName();

    /**
     * Returns all types across subclasses in no set order and closes its session in finally.
     */
    public static List<CaseType> getAllCaseTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT ct FROM CaseType ct").list();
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
