/*
 * A persisted, soft-deletable catalog record for one tax rate, with its percentage, its group and
 * flags for whether it applies to sales or purchases. Every percentage passed to the constructor
 * or to setPercentage must be non-null, have at most two decimal places and be no more than
 * 999.99. A tax type can also be composed of sub tax types. Each addSubTaxType call turns the
 * composition on and replaces the rate with the sum of the sub-rates. getSubTaxTypes returns the
 * sub tax types read-only and ordered by rate. isComposed and the split methods work from that
 * ordered view to divide one tax amount between two sub-rates.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.export.ExportSettingKey;
import si.quasara.common.BusinessException;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.i18n.Localized;

/**
 * Hibernate may load up to ten not-yet-initialised instances in one query, and the code column
 * gets a database index.
 */
@Entity
@BatchSize(size = 10)
@Table(appliesTo = "tax_types", indexes = {@Index(name = "tax_types_code_index", columnNames = "code")})
public class TaxType extends SoftDeletableCatalogEntity implements Localized, Comparable<TaxType>, ExportSettingKey {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;
    //Smpl: 8, 20
    @Column(scale = 2, precision = 5, nullable = false)
    private BigDecimal percentage;
    //na koga se nanaša ta davek (na prodajo blaga ali na nakup)
    @Basic
    private boolean sellingTax;
    @Basic
    private boolean purchasingTax;
    // Gate for getSubTaxTypes: while false, an empty set is returned whatever subTaxTypes holds.
    // addSubTaxType sets it and clearSubTaxTypes resets it.
    @Basic
    private boolean hasSubTaxTypes;
    // Self-referencing many-to-many link, held unordered here and sorted on each read through
    // getSubTaxTypes.
    @ManyToMany
    private Set<TaxType> subTaxTypes = new HashSet<>();
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @Column(name = "tax_type_group")
    private TaxTypeGroup group;

    public TaxType() {
    }

    // Group and percentage go through their setters so the null assertion and rate validation
    // apply, while the two flags are stored as given.
    public TaxType(TaxTypeGroup group, String code, String name, String description, BigDecimal percentage, boolean selling, boolean purchasing) {
        super(code, name, description);
        setGroup(group);
        setPercentage(percentage);
        this.sellingTax = selling;
        this.purchasingTax = purchasing;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        validatePercentage(percentage);
        this.percentage = percentage;
    }

    // Checks run in order: null, then scale, then the upper bound. For example 9.5 passes, 1000
    // fails the bound, and 22.000 fails the scale check even though its value has no third
    // decimal.
    protected void validatePercentage(BigDecimal percentage) {
        if (percentage == null) {
            throw new BusinessException(I18n.i18n("TaxType.NullPercentege", "Rate should not be null!"));
        }
        if (percentage.scale() > 2) {
            throw new BusinessException(I18n.i18n("TaxType.ScaleException", "Tax can only have 2 decimal places"));
        }
        BigDecimal TWO_NINE_NINE = new BigDecimal("999.99");
        if (percentage.compareTo(TWO_NINE_NINE) > 0) {
            throw new BusinessException(I18n.i18n("TaxType.SizeException", "Maximum tax is 999.99%"));
        }

    }

    // Converts a percent to a fraction: 22 becomes 0.22 and 9.5 becomes 0.095.
    public BigDecimal getMathValue() {
        return percentage.movePointLeft(2);
    }

    @Override
    public String toLocalizedString() {
        return I18n.i18n("TaxType.LocalizedString", "{0}", getName());
    }

    // Orders by numeric rate. BigDecimal.compareTo ignores scale, so 20 and 20.00 compare equal,
    // and two distinct types with the same rate also return 0.
    @Override
    public int compareTo(TaxType o) {
        return this.getMathValue().compareTo(o.getMathValue());
    }

    public boolean isSellingTax() {
        return sellingTax;
    }

    public void setSellingTax(boolean sellingTax) {
        this.sellingTax = sellingTax;
    }

    public boolean isPurchasingTax() {
        return purchasingTax;
    }

    public void setPurchasingTax(boolean purchasingTax) {
        this.purchasingTax = purchasingTax;
    }

    public SortedSet<TaxType> getSubTaxTypes() {
        if (hasSubTaxTypes) {
            return Collections.unmodifiableSortedSet(sortedSubTaxTypes());
        } else {
            return Collections.unmodifiableSortedSet(new TreeSet());
        }
    }

    private SortedSet<TaxType> sortedSubTaxTypes() {
        // The tie-breakers stop the TreeSet from dropping a distinct sub type whose rate equals
        // another's. Two 9.5% types with ids 3 and 7 sort 3 before 7, and types without ids fall
        // back to identity hash order.
        SortedSet<TaxType> sorted = new TreeSet<>(new Comparator<TaxType>() {
            @Override
            public int compare(TaxType a, TaxType b) {
                int result = a.compareTo(b);
                if (result != 0 || a == b) {
                    return result;
                }
                if (a.getId() != null && b.getId() != null && !a.getId().equals(b.getId())) {
                    return a.getId().compareTo(b.getId());
                }
                return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
            }
        });
        // Builds a fresh sorted copy on each call, so later changes to subTaxTypes show up on the
        // next read.
        sorted.addAll(subTaxTypes);
        return sorted;
    }

    public boolean isBasic() {
        return !isComposed();
    }

    public boolean isComposed() {
        return !getSubTaxTypes().isEmpty();
    }

    @Override
    public String getExportLabel() {
        return toLocalizedString();
    }

    @Override
    public String getKey() {
        return "TaxTypeID_" + getId();
    }

    @Override
    public Class getValueClazz() {
        return String.class;
    }

    // percentage keeps its current value here; only setPercentage or a later addSubTaxType changes
    // it.
    public void clearSubTaxTypes() {
        hasSubTaxTypes = false;
        subTaxTypes.clear();
    }

    // A duplicate (by equals) is not added again. Each call re-sums the rate, so adding 8 and then
    // 9.5 gives 8 and then 17.5.
    public void addSubTaxType(TaxType taxType) {
        hasSubTaxTypes = true;
        subTaxTypes.add(taxType);
        recalculateRateFromSubTaxTypes();
    }

    // Sums the raw set regardless of hasSubTaxTypes and assigns the result straight to the field.
    private void recalculateRateFromSubTaxTypes() {
        BigDecimal percentage = BigDecimal.ZERO;
        for (TaxType subTaxType : subTaxTypes) {
            percentage = percentage.add(subTaxType.getPercentage());
        }
        this.percentage = percentage;
    }

    /**
     *
     * @param tax celokupni davek (na primer 19% na 1USD)
     * @return znesek davka za vsako od obeh podvrst davka
     */
    public Map<TaxType, Money> splitIntoSubTaxes(Money tax) {
        assert isComposed();
        assert getSubTaxTypes().size() == 2 : "this method is only implemented for two subTaxTypes";
        Iterator<TaxType> iterator = getSubTaxTypes().iterator();
        TaxType subTaxType1 = iterator.next();
        TaxType subTaxType2 = iterator.next();
        // BigDecimal.equals is scale-sensitive, so 8 + 9.5 = 17.5 matches a rate of 17.5 but not
        // 17.50. A rate produced by addSubTaxType always matches, since it is computed the same
        // way.
        assert subTaxType1.getPercentage().add(subTaxType2.getPercentage()).equals(getPercentage());
        // The first, lower-rate sub type gets its proportional share, rounded by Money.round. The
        // second gets the remainder, so the two always add up to tax. Example: tax 1.75 at 8% and
        // 9.5% (total 17.5) gives 1.75 × 8 / 17.5 = 0.80 and 1.75 − 0.80 = 0.95.
        Money subTax1 = tax.multiply(subTaxType1.getPercentage()).divide(getPercentage()).round();
        Money subTax2 = tax.subtract(subTax1);
        Map<TaxType, Money> map = new HashMap<TaxType, Money>();
        map.put(subTaxType1, subTax1);
        map.put(subTaxType2, subTax2);
        return map;
    }

    /**
     * Dobimo znesek subtaxa
     *
     * @param subTaxType vrsta davka za katerega nas zanima
     * @param tax davčni znesek, ki ga želimo razdeliti
     * @return Znesek pripadajoče vrste davka
     */
    public Money getSubTax(TaxType subTaxType, Money tax) {
        // Asking for the type itself returns the whole amount without splitting. Any other
        // argument needs a composed type with two sub types, and with assertions disabled an
        // argument that is not one of them yields null.
        if (subTaxType != null && subTaxType.equals(this)) {
            return tax;
        } else {
            Map<TaxType, Money> map = splitIntoSubTaxes(tax);
            Money subTax = map.get(subTaxType);
            assert subTax != null;
            return subTax;
        }
    }

    /**
     * Vrne znesek DDV iz sestavljenega davka ali null, če DDV ni med podvrstami.
     */
    public Money getVatSubTax(Money tax) {
        assert getSubTaxTypes().size() == 2 : "this method only supports two subtaxes for now";
        Map<TaxType, Money> map = splitIntoSubTaxes(tax);
        // Returns the first VAT entry met in HashMap iteration order, or null when neither sub
        // type is in the VAT group.
        for (Map.Entry<TaxType, Money> entry : map.entrySet()) {
            if (entry.getKey().isVat()) {
                return entry.getValue();
            }
        }
        return null;
    }

    public TaxType getVatSubTaxType() {
        return getSubTaxType(TaxTypeGroup.VAT);
    }

    public TaxType getSubTaxType(TaxTypeGroup taxTypeGroup) {
        // Walks the rate-sorted view, so the lowest-rate match wins. The result is null for a
        // non-composed type or when no sub type has that group.
        for (TaxType subTaxType : getSubTaxTypes()) {
            if (subTaxType.getGroup() == taxTypeGroup) {
                return subTaxType;
            }
        }
        return null;
    }

    public TaxTypeGroup getGroup() {
        return group;
    }

    public void setGroup(TaxTypeGroup group) {
        // The assertion only runs with assertions enabled; the column is mapped as non-optional.
        assert group != null : "group should not be null";
        this.group = group;
    }

    public boolean isVat() {
        return this.getGroup() == TaxTypeGroup.VAT;
    }

    public boolean isConsumption() {
        return this.getGroup() == TaxTypeGroup.CONSUMPTION;
    }

    public boolean isSloFlatRateCompensation() {
        // compareTo ignores scale, so a stored 8.00 also matches.
        return percentage.compareTo(new BigDecimal(8)) == 0;
    }

    public boolean isSloLowVat() {
        // Matches a rate of 8.5 or 9.5. Both values are exact in binary, so building them from
        // doubles gives exactly those decimals.
        return percentage.compareTo(new BigDecimal(8.5)) == 0 || percentage.compareTo(new BigDecimal(9.5)) == 0;
    }

    public boolean isSloHiVat() {
        // Matches a rate of 20 or 22 at any scale.
        return percentage.compareTo(new BigDecimal(20)) == 0 || percentage.compareTo(new BigDecimal(22)) == 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isZeroVat() {
        // Looks only at the rate being zero; the group is not checked.
        return this.percentage.compareTo(new BigDecimal(0)) == 0;
    }

    @Override
    public String toString() {
        // Formats the rate through I18n and appends a percent sign.
        return I18n.i18n(percentage) + "%";
    }

}
