/*
 * JPA entity holding the default prepaid-card rules for one organization unit's settings: card
 * validity and balance validity as durations, plus a daily usage cap. Each Duration is spread over
 * six columns, one per unit from years to seconds, through a custom Hibernate type. The link to
 * OrganizationUnitSettings is one-to-one through organization_unit_settings_id, and the
 * constructors can leave any field null.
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

/**
 * The base class is written out in full because its simple name clashes with the imported
 * javax.persistence.Entity annotation.
 */
@Entity
public class PrepaidCardSettings extends si.quasara.common.data.Entity {

    /**
     * Key produced by the generator named mggenerator and stored in an int4 column.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Owning side of the one-to-one link; the foreign key lives in this table's
     * organization_unit_settings_id column.
     */
    @OneToOne
    @JoinColumn(name = "organization_unit_settings_id")
    private OrganizationUnitSettings organizationUnitSettings;

    /**
     * DurationUserType reads and writes this value across the six listed columns, years through
     * seconds.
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

    /**
     * Same six-column mapping as the card validity, using columns under the
     * default_balance_validity_duration_ prefix.
     */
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

    @Basic
    private Integer defaultMaxDailyCardUsages;

    /**
     * For JPA, which needs a no-argument constructor; it leaves every field null.
     */
    protected PrepaidCardSettings() {
    }

    /**
     * Sets only the settings link; the two durations and the usage cap stay null.
     */
    public PrepaidCardSettings(OrganizationUnitSettings organizationUnitSettings) {
        this.organizationUnitSettings = organizationUnitSettings;
    }

    /**
     * Sets the three defaults but no settings link, so setOrganizationUnitSettings must attach one
     * where it is needed.
     */
    public PrepaidCardSettings(Duration defaultCardValidityDuration, Duration defaultBalanceValidityDuration, Integer defaultMaxDailyCardUsages) {
        this.defaultCardValidyDuration = defaultCardValidityDuration;
        this.defaultBalanceValidyDuration = defaultBalanceValidityDuration;
        this.defaultMaxDailyCardUsages = defaultMaxDailyCardUsages;
    }

    public Duration getDefaultCardValidyDuration() {
        // Both branches return the field itself, so the result is null when the value is unset.
        return defaultCardValidyDuration == null ? null : defaultCardValidyDuration;
    }

    public void setDefaultCardValidyDuration(Duration defaultCardValidyDuration) {
        this.defaultCardValidyDuration = defaultCardValidyDuration;
    }

    public Duration getDefaultBalanceValidyDuration() {
        return defaultBalanceValidyDuration == null ? null : defaultBalanceValidyDuration;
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
}
