/*
 * Persists the prepaid card defaults of one organization unit as a JPA entity. It joins one-to-one
 * to OrganizationUnitSettings and stores two Duration values through a Hibernate user type that
 * spreads each over six columns. It also holds a nullable daily usage limit and a card number
 * length, plus three boolean flags. The protected no-argument constructor serves JPA loading. The
 * public constructors fill either the owner or the three defaults, leaving the other fields at
 * null or false.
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

@Entity
public class PrepaidCardSettings extends si.quasara.common.data.Entity {

	/**
	 * Ids come from the generator named mggenerator, and the column is declared int4, so values
	 * are kept in a 4-byte integer column although the field is a Long.
	 */
	@Id @GeneratedValue(generator = "mggenerator") @Column(columnDefinition = "int4")
	private Long id;

	/**
	 * This side owns the link: the foreign key sits in this table's organization_unit_settings_id
	 * column.
	 */
	@OneToOne @JoinColumn(name = "organization_unit_settings_id")
	private OrganizationUnitSettings organizationUnitSettings;

	/**
	 * DurationUserType stores one Duration across six columns, from years down to seconds, handed
	 * to it in the listed order, so reordering these columns changes which unit lands where.
	 */
	@Type(type="si.quasara.blagajna.common.data.DurationUserType")
	@Columns(columns = {
		@Column(name = "default_card_validity_duration_years"),
		@Column(name = "default_card_validity_duration_months"),
		@Column(name = "default_card_validity_duration_days"),
		@Column(name = "default_card_validity_duration_hours"),
		@Column(name = "default_card_validity_duration_minutes"),
		@Column(name = "default_card_validity_duration_seconds")
	})
	private Duration defaultCardValidityDuration;

	/**
	 * Uses the same six-column layout as defaultCardValidityDuration, under the
	 * default_balance_validity_duration_ prefix.
	 */
	@Type(type="si.quasara.blagajna.common.data.DurationUserType")
	@Columns(columns = {
		@Column(name = "default_balance_validity_duration_years"),
		@Column(name = "default_balance_validity_duration_months"),
		@Column(name = "default_balance_validity_duration_days"),
		@Column(name = "default_balance_validity_duration_hours"),
		@Column(name = "default_balance_validity_duration_minutes"),
		@Column(name = "default_balance_validity_duration_seconds")
	})
	private Duration defaultBalanceValidityDuration;

	/**
	 * A nullable Integer, so an unset limit is stored as null rather than 0.
	 */
	@Basic
	private Integer defaultMaxDailyCardUsages;

	/**
	 * Primitive flags start as false and can never be null, unlike the Integer fields.
	 */
	@Basic
	private boolean allowAnonymousCards;

	@Basic
	private boolean allowCardCreditingWithInvoice;

	@Basic
	private boolean validateCardNumberAlphaNumeric;

	@Basic
	private Integer definedCardNumberLength;

	/**
	 * Required by JPA to instantiate rows on load; every field keeps its default until the
	 * provider fills it.
	 */
	protected PrepaidCardSettings() {}

	/**
	 * Binds the settings to their owning unit; durations and limits stay null and flags false
	 * until set.
	 */
	public PrepaidCardSettings(OrganizationUnitSettings organizationUnitSettings) {
		this.organizationUnitSettings = organizationUnitSettings;
	}

	/**
	 * Fills only the three defaults. organizationUnitSettings stays null until
	 * setOrganizationUnitSettings is called.
	 */
	public PrepaidCardSettings(Duration defaultCardValidityDuration, Duration defaultBalanceValidityDuration, Integer defaultMaxDailyCardUsages) {
		this.defaultCardValidityDuration = defaultCardValidityDuration;
		this.defaultBalanceValidityDuration = defaultBalanceValidityDuration;
		this.defaultMaxDailyCardUsages = defaultMaxDailyCardUsages;
	}

	/**
	 * Returns the stored Duration unchanged, which is null when no duration was set.
	 */
	public Duration getDefaultCardValidityDuration() {
		return defaultCardValidityDuration == null ? null : defaultCardValidityDuration;
	}

	public void setDefaultCardValidityDuration(Duration defaultCardValidityDuration) {
		this.defaultCardValidityDuration = defaultCardValidityDuration;
	}

	public Duration getDefaultBalanceValidityDuration() {
		return defaultBalanceValidityDuration == null ? null : defaultBalanceValidityDuration;
	}

	public void setDefaultBalanceValidityDuration(Duration defaultBalanceValidyDuration) {
		this.defaultBalanceValidityDuration = defaultBalanceValidyDuration;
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

	public void setAllowAnonymousCards(boolean allowAnonymousCards) {
		this.allowAnonymousCards = allowAnonymousCards;
	}

	public boolean isAllowAnonymousCards() {
		return allowAnonymousCards;
	}

	public void setAllowCardCreditingWithInvoice(boolean allowCardCreditingWithInvoice) {
		this.allowCardCreditingWithInvoice = allowCardCreditingWithInvoice;
	}

	public boolean isAllowCardCreditingWithInvoice() {
		return allowCardCreditingWithInvoice;
	}

	public boolean isValidateCardNumberAlphaNumeric() {
		return validateCardNumberAlphaNumeric;
	}

	public void setValidateCardNumberAlphaNumeric(boolean validate) {
		this.validateCardNumberAlphaNumeric = validate;
	}

	public Integer getDefinedCardNumberLength() {
		return definedCardNumberLength;
	}

	public void setDefinedCardNumberLength(Integer definedCardNumberLength) {
		this.definedCardNumberLength = definedCardNumberLength;
	}

}
