/*
 * Abstract base of every persisted rule kind, all kept in one table. A discriminator column of up
 * to 20 characters tells which subclass a row is. Each subclass supplies evaluation against a
 * RuleContext, a localized description and a copy. The base holds the generated id and a lazy link
 * to a price list.
 */
package si.quasara.blagajna.rule.data;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.product.catalog.data.PriceList;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", length = 20)
public abstract class Rule extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private PriceList priceList;

    protected Rule() {
    }

    public abstract boolean evaluate(RuleContext context);

    public abstract String getHumanReadableActivityDescription();

    /**
     * Every implementation shown returns a new instance without this rule's id.
     */
    public abstract Rule createCopy();

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

}
