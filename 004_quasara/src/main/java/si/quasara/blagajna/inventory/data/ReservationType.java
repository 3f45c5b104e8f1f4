/*
 * Persistent reservation category that adds a display color, an optional default duration and an
 * owning organization unit to an inherited name and description.
 */
package si.quasara.blagajna.inventory.data;

import java.awt.Color;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Reservation type")
@I18nNamePlural("Reservation types")
public class ReservationType
        extends NamedAndDescribedEntity
{

    /**
     * Values come from the generator registered as mggenerator. The column is declared int4
     * although the field is a Long, so ids must fit in 32 bits.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Stored through a custom Hibernate user type rather than as a plain column.
     */
    @Type(type = "si.quasara.common.data.hibernate.ColorUserType")
    private Color color;

    /**
     * One Duration spans six nullable columns, one per unit from years down to seconds, so each
     * part is stored separately and a type may have no default.
     */
    @Type(type = "si.quasara.blagajna.common.data.DurationUserType")
    @Columns(columns = {@Column(name = "default_reservation_duration_years", nullable = true),
                        @Column(name = "default_reservation_duration_months", nullable = true),
                        @Column(name = "default_reservation_duration_days", nullable = true),
                        @Column(name = "default_reservation_duration_hours", nullable = true),
                        @Column(name = "default_reservation_duration_minutes", nullable = true),
                        @Column(name = "default_reservation_duration_seconds", nullable = true)})
    private Duration defaultReservationDuration;

    /**
     * Loaded lazily, so reading it outside an open session may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Party organizationUnit;

    /**
     * No-argument constructor needed for JPA instantiation.
     */
    public ReservationType()
    {

    }

    public ReservationType(String name, String description)
    {
        super(name, description);
    }

    public Party getOrganizationUnit()
    {
        return organizationUnit;
    }


    public void setOrganizationUnit(Party organizationUnit)
    {
        this.organizationUnit = organizationUnit;
    }


    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public Duration getDefaultReservationDuration()
    {
        return defaultReservationDuration;
    }

    public void setDefaultReservationDuration(Duration defaultReservationDuration)
    {
        this.defaultReservationDuration = defaultReservationDuration;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }
}
