/*
 * A stored value whose meaning is chosen by its CustomPropertyType: it has one column per kind of
 * value (date, interval, string, integer, decimal, money, image, boolean), a link to a predefined
 * option, and child properties for groups. getValue, setValue and createCopy switch on the type's
 * CustomPropertyTypeType and call the matching typed accessor. Each typed setter rejects a
 * mismatched kind through checkType. When an option is set, the typed getters read the option's
 * own property, or the option's name for strings, instead of the local columns. The type must be
 * set before a value is set or read, because those paths dereference it.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;

@Entity
public class CustomProperty extends si.quasara.common.data.Entity {
    @Id @GeneratedValue(generator = "mggenerator") private Long id;
    /**
     * Chooses which of the value fields below is meaningful; a null type makes getValue, setValue
     * and every typed setter throw NullPointerException.
     */
    @ManyToOne @JoinColumn(name = "custom_property_type_id") private CustomPropertyType type;

    @Temporal(TemporalType.TIMESTAMP) private Date date;
    @Embedded private DateTimeInterval dateInterval;
    @Basic private String string;
    @Basic private Integer integer;
    @Basic private BigDecimal bigDecimal;
    @Embedded 
    @AttributeOverrides({
            // Scale 8 with precision 19 leaves 19 - 8 = 11 digits before the decimal point for the
            // money amount; the currency code is limited to 3 characters.
            @AttributeOverride(name = "amount", column = @Column(name = "money_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "money_currency_code", length = 3))
    })
    protected Money money;
    @Basic private byte[] image;
    @Basic private Boolean booleanValue;
    /**
     * When this is non-null, every typed getter ignores the local value columns and resolves
     * through the option instead.
     */
    @ManyToOne @JoinColumn(name = "custom_property_option_id") private CustomPropertyOption option;
    @ManyToOne(fetch = FetchType.LAZY) private CustomProperty parentCustomProperty;
    /**
     * Only GROUP properties use this set. Cascade ALL plus DELETE_ORPHAN means a child that is
     * removed from the set is deleted as well.
     */
    @OneToMany(mappedBy = "parentCustomProperty", fetch = FetchType.LAZY, cascade = CascadeType.ALL) @Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN) private Set<CustomProperty> childCustomProperties = new HashSet<CustomProperty>();

    public CustomProperty() {
    }

    public CustomProperty(CustomPropertyType type) {
        // Passing null skips setValue, so no type check or cast runs.
        this(type, null);
    }

    /**
     * A non-null value is cast to the Java class for the type's kind, so an INTEGER type given a
     * Long fails with ClassCastException.
     */
    public CustomProperty(CustomPropertyType type, Object value) {
        this.type = type;
        if (value != null) {
            setValue(value);
        }
    }

    public CustomPropertyType getType() {
        return type;
    }

    /**
     * Goes through the typed getters, so option resolution applies. GROUP returns the field
     * itself, not the set from getChildCustomProperties. All nine enum constants are handled, so
     * the default branch only matters if a kind is added.
     */
    public Object getValue() {
        switch (getType().getType()) {
            case BIGDECIMAL:
                return getBigDecimal();
            case DATE:
                return getDate();
            case DATEINTERVAL:
                return getDateInterval();
            case INTEGER:
                return getInteger();
            case MONEY:
                return getMoney();
            case STRING:
                return getString();
            case IMAGE:
                return getImage();
            case BOOLEAN:
                return getBoolean();
            case GROUP:
                return childCustomProperties;
            default:
                throw new IllegalStateException("getValue not implemented for type " + getType().getType());
        }
    }

    /**
     * GROUP ignores the value; children have to be added through getChildCustomProperties.
     */
    public void setValue(Object value) {
        switch (getType().getType()) {
            case BIGDECIMAL:
                setBigDecimal((BigDecimal) value);
                break;
            case DATE:
                setDate((Date) value);
                break;
            case DATEINTERVAL:
                setDateInterval((DateTimeInterval) value);
                break;
            case INTEGER:
                setInteger((Integer) value);
                break;
            case MONEY:
                setMoney((Money) value);
                break;
            case STRING:
                setString((String) value);
                break;
            case IMAGE:
                setImage((byte[]) value);
                break;
            case BOOLEAN:
                setBoolean((Boolean) value);
                break;
            case GROUP:
        	break;
            default:
                throw new IllegalStateException("setValue not implemented for type " + getType().getType());
        }
    }

    /**
     * If an option is set, this returns its property's date, or null when the option has no
     * property, even if the local date column is filled; otherwise it returns the local column.
     */
    public Date getDate() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getDate();
        else
            return date;
    }

    public DateTimeInterval getDateInterval() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getDateInterval();
        else
            return dateInterval;
    }

    /**
     * Unlike the other getters, an option here yields its name, not a value from its property.
     */
    public String getString() {
        if (option != null)
            return option.getName();
        else
            return string;
    }

    public Integer getInteger() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getInteger();
        else
            return integer;
    }

    public BigDecimal getBigDecimal() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getBigDecimal();
        else
            return bigDecimal;
    }

    public Money getMoney() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getMoney();
        else
            return money;
    }

    public Boolean getBoolean() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getBoolean();
        else
            return booleanValue;
    }

    public Set<CustomProperty> getChildCustomProperties() {
         // Goes through the base class helper with the field name and the back-reference name,
         // while getValue and createCopy read the raw field.
         return getOneToManyBiDirAwareSet(childCustomProperties, "childCustomProperties", "parentCustomProperty"); 
    }

    public CustomPropertyOption getOption() {
        return option;
    }

    public byte[] getImage() {
        if (option != null)
            return option.getProperty() == null ? null : option.getProperty().getImage();
        else
            return image;
    }

    public void setDate(Date date) {
        checkType(CustomPropertyTypeType.DATE);
        this.date = date;
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        checkType(CustomPropertyTypeType.DATEINTERVAL);
        this.dateInterval = dateInterval;
    }

    public void setString(String string) {
        checkType(CustomPropertyTypeType.STRING);
        this.string = string;
    }

    public void setInteger(Integer integer) {
        checkType(CustomPropertyTypeType.INTEGER);
        this.integer = integer;
    }
    
    public void setBigDecimal(BigDecimal bigDecimal) {
        checkType(CustomPropertyTypeType.BIGDECIMAL);
        this.bigDecimal = bigDecimal;
    }

    public void setMoney(Money money) {
        checkType(CustomPropertyTypeType.MONEY);
        this.money = money;
    }

    /**
     * Has no type check, so a property of any kind can take an option.
     */
    public void setOption(CustomPropertyOption option) {
        this.option = option;
    }

    public void setImage(byte[] image) {
        checkType(CustomPropertyTypeType.IMAGE);
        this.image = image;
    }

    public void setBoolean(Boolean booleanValue) {
        checkType(CustomPropertyTypeType.BOOLEAN);
        this.booleanValue = booleanValue;
    }

    private void checkType(CustomPropertyTypeType type) {
        // Enum constants are compared by identity. A mismatch, for example setString on a DATE
        // property, throws IllegalStateException.
        if (getType().getType() != type)
            throw new IllegalStateException("This custom property's type is " + getType().getType() + ", not " + type);
    }

    /**
     * Values are read through the typed getters, so with an option set the copy's own columns
     * receive the resolved value. The id is not copied, and Date, Money and DateTimeInterval
     * instances are shared with the original.
     */
    public CustomProperty createCopy() {
        CustomProperty copy = new CustomProperty(getType());

        switch (getType().getType()) {
            case BIGDECIMAL:
                copy.setBigDecimal(getBigDecimal());
                break;
            case DATE:
                copy.setDate(getDate());
                break;
            case DATEINTERVAL:
                copy.setDateInterval(getDateInterval());
                break;
            case INTEGER:
                copy.setInteger(getInteger());
                break;
            case MONEY:
                copy.setMoney(getMoney());
                break;
            case STRING:
                copy.setString(getString());
                break;
            case IMAGE:
                // Only the image bytes are duplicated, so editing the copy's array leaves the
                // original untouched.
                copy.setImage(getImage() == null ? null : Arrays.copyOf(getImage(), getImage().length));
                break;
            case BOOLEAN:
                copy.setBoolean(getBoolean());
                break;
            case GROUP:
        	// Each child is copied as an empty property of the same type; child values and
        	// grandchildren are not carried over.
        	for (CustomProperty childCustomProperty : childCustomProperties) {
        	    CustomProperty childCopy = new CustomProperty(childCustomProperty.getType());
        	    copy.getChildCustomProperties().add(childCopy);
        	}
        	break;
        }
        // The same option instance is shared, so the copy keeps resolving through it.
        copy.setOption(getOption());

        return copy;
    }

    public boolean isEqualAs(CustomProperty property) {
        // note that in this manner of equality, a string and an option are not
        // equal, even though they resolve to the same, eg. "abc"=="abc"
        // (because of equals, "abc".equals(Custom...value) == true)
        return
                (getType() == property.getType()) &&
                        (!ObjectUtils.isDifferent(getValue(), property.getValue())) &&
                        (!ObjectUtils.isDifferent(getOption(), property.getOption()));
    }

	/**
	 * The order of the checks matters. A set option counts as non-empty even without a value. Null
	 * values return at the first check, so getString is non-null when it is reached. A STRING is
	 * empty only for "", and a GROUP only when it has no children. Any other present value is not
	 * empty, for example INTEGER 0.
	 */
	public boolean isEmpty() {
		if ((getValue() == null) && (getOption() == null))
			return true;
    
		if (getOption() != null)
			return false;
		
		if (getType().getType() == CustomPropertyTypeType.STRING)
			return getString().isEmpty();
		
		if (getType().getType() == CustomPropertyTypeType.GROUP)
			return getChildCustomProperties().isEmpty();
		
		return false;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
