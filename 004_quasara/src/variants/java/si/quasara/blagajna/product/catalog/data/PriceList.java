/*
 * Stores a named price list in a catalog, with a priority, an enabled flag, a set of rules and the
 * catalog product prices that belong to it. A list is active for a rule context only when it is
 * enabled and its rule set evaluates true. That rule set is normalized from the rules and cached
 * on the instance. Deleting a list removes its rules and prices through cascades.
 */
package si.quasara.blagajna.product.catalog.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.RuleSet;
import si.quasara.blagajna.rule.data.RuleSetNormalizer;
import si.quasara.common.data.NamedAndDescribedEntity;

@Entity
public class PriceList extends NamedAndDescribedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Rules are loaded in the same select as the list, and rules removed from the set are deleted.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "pricelist_id")
    @Fetch(FetchMode.JOIN)
    private Set<Rule> rules = new HashSet<Rule>();

    /**
     * This entity never writes the column, since it is neither insertable nor updatable; the value
     * is only read from the database.
     */
    @Column(insertable = false, updatable = false, nullable = false)
    private Integer priority;

    /**
     * Also excluded from inserts and updates, so setCatalog changes only the in-memory reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = false, updatable = false, nullable = false)
    private Catalog catalog;

    @Basic
    private boolean enabled;

    @OneToMany(mappedBy = "priceList", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<CatalogProductPrice> catalogProductPrices = new HashSet<CatalogProductPrice>();

    protected PriceList() {
    }

    public PriceList(String name) {
        this(name, "");
    }

    public PriceList(String name, String description) {
        super(name, description);
    }

    public Integer getPriority() {
        return priority;
    }

    public Set<Rule> getRules() {
        return rules;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive(RuleContext ruleContext) {
        // isEnabled is checked first, so a disabled list never builds or evaluates its rule set.
        return isEnabled() && getRuleSet().evaluate(ruleContext);
    }

    private RuleSet getRuleSet() {
        // Built on first use and then reused, so the rules should be complete before the first
        // isActive call on this instance.
        RuleSet ruleSet = (RuleSet) getClientProperty(RuleSet.class);
        if (ruleSet == null) {
            ruleSet = RuleSetNormalizer.normalize(getRules());
            putClientProperty(RuleSet.class, ruleSet);
        }
        return ruleSet;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public static List<PriceList> findAll(Session session) {
        // Gathers lists catalog by catalog, in the order the DAO returns the catalogs.
        List<Catalog> catalogsList = CatalogDAO.getInstance(session).findAll();
        List<PriceList> priceLists = new ArrayList<PriceList>();
        for (Catalog catalog : catalogsList) {
            priceLists.addAll(catalog.getPriceLists());
        }
        return priceLists;
    }

    public boolean isManuallyActivated() {
        // Uses a fresh, unnormalized RuleSet rather than the cached one.
        return new RuleSet(getRules()).containsOnlyManualRule();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
