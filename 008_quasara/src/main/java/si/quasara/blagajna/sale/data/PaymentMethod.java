/*
 * Persistent catalog entry that describes one way a receipt can be paid: its validity period,
 * whether returns and POS use are allowed, a fixed value, a discount, names per language and a
 * PaymentMethodType. setNames keeps the per-language map and the single inherited name in step,
 * and getName(Language) falls back to that inherited name. Deletion is refused while the entry
 * equals the default payment method held by Mediator. Several flags are kept in the inherited
 * generic fields zzBool1, zzBool2 and zzLong1, and an unset value reads as false or null. Sorting
 * uses the id first and then a locale collation of the name, and the export key is built from the
 * id.
 */
package si.quasara.blagajna.sale.data;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Table;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.LanguageUserType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.export.ExportSettingKey;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Language;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.util.ObjectUtils;

/**
 * Different methods of payments.
 */
@Entity
@Table(appliesTo = "payment_methods", indexes = @Index(name = "payment_methods_code_index", columnNames = "code") )
public class PaymentMethod extends SoftDeletableCatalogEntity implements Comparable<PaymentMethod>, ExportSettingKey {

    /**
     * Generated by the "mggenerator" generator and stored in an int4 column, although the field is
     * a Long.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Payment method cannot be used for customer bound receipts, without accompanying party.
     */
    @Basic
    private boolean partyRecorded;

    @Embedded
    private DateTimeInterval validityInterval;

    @Basic
    private boolean returnAllowed;

    /**
     * The embedded Money columns are renamed to value_amount (precision 19, scale 8) and
     * value_currency_code (3 characters), so they cannot clash with other embedded columns.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "amount", column = @Column(name = "value_amount", scale = 8, precision = 19)),
        @AttributeOverride(name = "currency", column = @Column(name = "value_currency_code", length = 3)) })
    protected Money value;

    @Basic
    private boolean availableInPOS;

    /**
     * Stored as one row per language in payment_method_names, keyed by payment_method_id, with the
     * Language key mapped through LanguageUserType into a column of at most 5 characters.
     */
    @CollectionOfElements
    @MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
    @JoinTable(name = "payment_method_names", joinColumns = @JoinColumn(name = "payment_method_id"))
    @Column(name = "name")
    private Map<Language, String> names = new HashMap<Language, String>();

    /**
     * Starts at a zero percentage so a new entry has a non-null discount, stored in
     * discount_percentage.
     */
    @Embedded
    @AttributeOverrides( { @AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage")) } )
    private Discount discount = new Discount(BigDecimal.ZERO);

    @Basic
    private boolean closesOrder;

    @Enumerated(EnumType.STRING)
    private PaymentMethodType type;

    public PaymentMethod() {
    }

    /**
     * Leaves value, names, closesOrder and type at their defaults, so they must be set through
     * their setters afterwards.
     */
    public PaymentMethod(String code, String name, String description, boolean partyRecorded,
        DateTimeInterval validityInterval, boolean availableInPOS, boolean returnAllowed) {

        super(code, name, description);

        setPartyRecorded(partyRecorded);
        setValidityInterval(validityInterval);
        setAvailableInPOS(availableInPOS);
        setReturnAllowed(returnAllowed);

    }

    public boolean isPartyRecorded() {
        return partyRecorded;
    }

    public void setPartyRecorded(boolean partyRecorded) {
        this.partyRecorded = partyRecorded;
    }

    public DateTimeInterval getValidityInterval() {
        return validityInterval;
    }

    public void setValidityInterval(DateTimeInterval validityInterval) {
        this.validityInterval = validityInterval;
    }

    public void setEditable(boolean editable) {
        // disable editing of this flag
    }

    /**
     * The override has an empty body, so this class applies no check to the code.
     */
    protected void checkCode(String code) {
    }

    public boolean isReturnAllowed() {
        return returnAllowed;
    }

    public void setReturnAllowed(boolean returnAllowed) {
        this.returnAllowed = returnAllowed;
    }

    public Money getValue() {
        return value;
    }

    public void setValue(Money value) {
        this.value = value;
    }

    @Override
    public void onPreDelete() {
        // Throwing the BusinessException stops the delete, so the default method stays in the
        // catalog.
        if (this.equals(Mediator.getInstance().getDefaultPaymentMethod())) {
            throw new BusinessException(
                I18n.i18n("PaymentMethodsForm.CannotDeleteDefaultPaymentMethod",
                "This is the default payment method. It cannot be deleted"));
        }
    }

    public boolean isAvailableInPOS() {
        return availableInPOS;
    }

    public void setAvailableInPOS(boolean availableInPOS) {
        this.availableInPOS = availableInPOS;
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    /**
     * @param names the names to set
     */
    public void setNames(Map<Language, String> names) {
        // Copies the entries into the existing map instead of storing the argument, so the mapped
        // collection object stays the same.
        this.names.clear();
        this.names.putAll(names);

        // The entry for Mediator's default language is passed to setName, or null when the map has
        // no such key.
        setName(names.get(Mediator.getInstance().getDefaultLanguage()));
    }

    public String getName(Language language) {
        String name = getNames().get(language);
        // For names {EN: "Cash"}, asking for another language gets null and returns getName(). An
        // empty string also falls back.
        return (name == null || name.length() == 0) ? getName() : name;
    }

    public Map<Language, String> getNames() {
        return names;
    }

    public PaymentMethodType getType() {
        return type;
    }

    public void setType(PaymentMethodType type) {
        this.type = type;
    }

    public boolean isClosesOrder() {
        return closesOrder;
    }

    public void setClosesOrder(boolean closesOrder) {
        this.closesOrder = closesOrder;
    }

    @Override
    public int compareTo(PaymentMethod o) {
        // The same id always compares equal. Otherwise names are compared at PRIMARY strength,
        // which ignores case and accents, so "Gotovina" and "gotovina" give 0 even for different
        // ids.
        if (getId().equals(o.getId())) {
            return 0;
        }

        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        return collator.compare(getName(), o.getName());
    }

    @Override
    public String getExportLabel() {
        return getName();
    }

    @Override
    public String getKey() {
        // For id 7 the key is "PaymentMethodID_7".
        return "PaymentMethodID_" + getId();
    }

    @Override
    public Class getValueClazz() {
        return String.class;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isChargeByPurchasePrice() {
        // The inherited zzBool1 may be null, and the coalesce reads null as false.
        return ObjectUtils.coalesce( zzBool1, false);
    }

    public void setChargeByPurchasePrice(boolean charge) {
        zzBool1 = charge;
    }

    public boolean isDelayed() {
        return ObjectUtils.coalesce( zzBool2, false);
    }

    public void setDelayed(boolean delayed) {
        zzBool2 = delayed;
    }

    public Integer getSortOrder() {
        // Narrows the stored Long to int, so 3L becomes 3, and keeps null as null.
        return zzLong1 == null ? null : zzLong1.intValue();
    }

    public void setSortOrder(Integer order) {
        // Widens to the Long in zzLong1. A null order clears it, and isSortOrderSet then returns
        // false.
        zzLong1 = order == null ? null : (long) order;
    }

    public boolean isSortOrderSet() {
        return zzLong1 != null;
    }

    /**
     * Always false: there is no setting for an extra invoice copy per payment method.
     */
    public boolean isPrintAdditionalInvoiceCopy() {
        return false;
    }

    public boolean isPendable() {
        // An entry without a type counts as not pendable.
        return getType() != null && getType().isPendable();
    }

}
