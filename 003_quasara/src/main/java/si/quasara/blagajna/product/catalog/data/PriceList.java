/*
 * Persists a price list inside a catalog, whose activity depends on its rules. isActive first
 * checks the enabled flag and then evaluates a RuleSet normalized from the rules. That RuleSet is
 * cached as a client property, so normalization runs once per instance. Priority and catalog are
 * read from columns this mapping never writes. Commit and delete hooks broadcast events carrying
 * the list's id.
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

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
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
     * The rules are fetched by join together with the list. They are saved with it, and a rule
     * removed from the set is deleted as an orphan.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "pricelist_id")
    @Fetch(FetchMode.JOIN)
    private Set<Rule> rules = new HashSet<>();

    /**
     * This entity never inserts or updates the priority, so a value set on it here would not be
     * saved; it comes from the database.
     */
    @Column(insertable = false, updatable = false, nullable = false)
    private Integer priority;

    /**
     * Read-only for the same reason: setCatalog changes only the in-memory reference, not the
     * stored catalog column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = false, updatable = false, nullable = false)
    private Catalog catalog;

    @Basic
    private boolean enabled;

    /**
     * Deleting the price list also removes the catalog product prices that point to it.
     */
    @OneToMany(mappedBy = "priceList", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<CatalogProductPrice> catalogProductPrices = new HashSet<>();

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

    /**
     * Because of the short circuit, a disabled list never builds or evaluates its rule set.
     */
    public boolean isActive(RuleContext ruleContext) {
        return isEnabled() && getRuleSet().evaluate(ruleContext);
    }

    /**
     * The first call normalizes the current rules and stores the result under the RuleSet class
     * key. Later calls return that stored object.
     */
    private RuleSet getRuleSet() {
        RuleSet ruleSet = (RuleSet)getClientProperty(RuleSet.class);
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

    /**
     * Price lists are gathered through every catalog from CatalogDAO rather than by a query on
     * PriceList, so the result follows catalog order and each catalog's collection is loaded in
     * turn.
     */
    public static List<PriceList> findAll(Session session) {
        List<Catalog> catalogsList = CatalogDAO.getInstance(session).findAll();
        List<PriceList> priceLists = new ArrayList<>();

        for (Catalog catalog : catalogsList) {
            priceLists.addAll(catalog.getPriceLists());
        }

        return priceLists;
    }

    /**
     * Builds a fresh RuleSet straight from the rules, without normalization and without using the
     * cached one.
     */
    public boolean isManuallyActivated() {
        return new RuleSet(getRules()).containsOnlyManualRule();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void onPostCommit() {
        super.onPostCommit();
        // The event is sent after the inherited hook, and receivers get only the id.
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.PRICE_LIST_UPDATED, getId());
    }

    @Override
    public void onPostDelete() {
        super.onPostDelete();
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.PRICE_LIST_DELETED, getId());
    }
}
