/*
 * Persists prepaid card defaults for one organization unit settings row: a card validity duration
 * and a balance validity duration, each spread over six columns by a custom Hibernate type, plus a
 * daily usage limit. Further flags and numbers live in generic zz fields inherited from the base
 * Entity. Typed accessors expose those fields and turn nulls into defaults.
 */
package si.quasara.blagajna.common.workstation.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.common.util.StringUtils;

@Entity
public class PrepaidCardSettings extends si.quasara.common.data.Entity {

    /**
     * Identifier from the generator named mggenerator, stored in an int4 column although typed
     * Long.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * This side holds the foreign key, in the column organization_unit_settings_id of this
     * entity's table.
     */
    @OneToOne
    @JoinColumn(name="organization_unit_settings_id")
    private OrganizationUnitSettings organizationUnitSettings;

    /**
     * DurationUserType maps one Duration across these six columns in order, years through seconds.
     */
    @Type(type = "si.quasara.blagajna.common.data.DurationUserType")
    @Columns(columns = {
            @Column(name = "default_card_validity_duration_years"),
            @Column(name = "default_card_validity_duration_months"),
            @Column(name = "default_card_validity_duration_days"),
            @Column(name = "default_card_validity_duration_hours"),
            @Column(name = "default_card_validity_duration_minutes"),
            @Column(name = "default_card_validity_duration_seconds")
    })

    private Duration defaultCardValidyDuration;

    @Type(type = "si.quasara.blagajna.common.data.DurationUserType")
    @Columns(columns = {
            @Column(name = "default_balance_validity_duration_years"),
            @Column(name = "default_balance_validity_duration_months"),
            @Column(name = "default_balance_validity_duration_days"),
            @Column(name = "default_balance_validity_duration_hours"),
            @Column(name = "default_balance_validity_duration_minutes"),
            @Column(name = "default_balance_validity_duration_seconds")
    })

    private Duration defaultBalanceValidyDuration;

    /**
     * Boxed so the column can hold null.
     */
    @Basic
    private Integer defaultMaxDailyCardUsages;

    /**
     * Used in database persistence only
     */
    protected PrepaidCardSettings() {
    }

    /**
     * Leaves both durations and the usage limit null until their setters are called.
     */
    public PrepaidCardSettings(OrganizationUnitSettings organizationUnitSettings) {
        this.organizationUnitSettings = organizationUnitSettings;
    }

    /**
     * Leaves organizationUnitSettings null, so the link has to be set separately with
     * setOrganizationUnitSettings.
     */
    public PrepaidCardSettings(Duration defaultCardValidityDuration,
                               Duration defaultBalanceValidityDuration,
                               Integer defaultMaxDailyCardUsages) {
        this.defaultCardValidyDuration = defaultCardValidityDuration;
        this.defaultBalanceValidyDuration = defaultBalanceValidityDuration;
        this.defaultMaxDailyCardUsages = defaultMaxDailyCardUsages;
    }

    public Duration getDefaultCardValidyDuration() {
        return defaultCardValidyDuration == null
                ? null : defaultCardValidyDuration;
    }

    public void setDefaultCardValidyDuration(Duration defaultCardValidyDuration) {
        this.defaultCardValidyDuration = defaultCardValidyDuration;
    }

    public Duration getDefaultBalanceValidyDuration() {
        return defaultBalanceValidyDuration == null
                ? null : defaultBalanceValidyDuration;
    }

    public void setDefaultBalanceValidyDuration(Duration defaultBalanceValidyDuration) {
        this.defaultBalanceValidyDuration = defaultBalanceValidyDuration;
    }

    public Integer getDefaultMaxDailyCardUsages() {
        return defaultMaxDailyCardUsages;
    }

    public void setDefaultMaxDailyCardUsages(Integer defaultMaxDailyCardUsages) {
        this.defaultMaxDailyCardUsages = defaultMaxDailyCardUsages;
    }

    public OrganizationUnitSettings getOrganizationUnitSettings() {
        return organizationUnitSettings;
    }

    public void setOrganizationUnitSettings(OrganizationUnitSettings organizationUnitSettings) {
        this.organizationUnitSettings = organizationUnitSettings;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

	/**
	 * Stored in the inherited zzBool1 field.
	 */
	public void setAllowAnonymousCards(boolean allowAnonymousCards) {
		zzBool1 = allowAnonymousCards;
	}

	public boolean isAllowAnonymousCards() {
		// A null field, as in rows where the flag was never set, reads as false.
		return zzBool1 == null ? false : zzBool1;
	}

	/**
	 * Stored in the inherited zzBool2 field.
	 */
	public void setAllowCardCreditingWithInvoice(boolean allowCardCreditingWithInvoice) {
		zzBool2 = allowCardCreditingWithInvoice;
	}


	/**
	 * A null field reads as false.
	 */
	public boolean isAllowCardCreditingWithInvoice() {
		return zzBool2 == null ? false : zzBool2;
	}

	public boolean isValidateCardNumberAlphaNumeric() {
		// Stored as text in zzString1: only a case-insensitive "true" enables it, and null, empty
		// or any other text reads as false.
		return !StringUtils.isEmptyOrNull(zzString1) &&
			zzString1.equalsIgnoreCase("true");
	}

	public void setValidateCardNumberAlphaNumeric(boolean validate) {
		// Writes the literal strings true or false so the getter's comparison matches.
		zzString1 = validate ? "true" : "false";
	}

	public Integer getDefinedCardNumberLength() {
		// zzLong1 holds the length as a Long; null stays null and intValue narrows the rest, so
		// 16L returns 16.
		return zzLong1 == null ? null : zzLong1.intValue();
	}

	public void setDefinedCardNumberLength(Integer definedCardNumberLength) {
		// Widens to Long for the inherited field, keeping null as null.
		zzLong1 = definedCardNumberLength == null ? null : new Long(definedCardNumberLength);
	}
}
