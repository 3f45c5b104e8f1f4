/*
 * Persists a service point as a soft-deletable catalog entry in the service_points table, with an
 * index on code, and links it lazily to its ServiceArea. Names per language, a button label, a
 * display color, reservable and VIP flags, and a screen shape are stored on it. The shape is
 * stored as text that the nested ShapeData class writes and parses. A reservation-unit flag and an
 * order draft, serialized as JSON with Jackson, are kept in the inherited fields zzBool1 and
 * zzString1.
 */
package si.quasara.blagajna.sale.data;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.LanguageUserType;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Resource;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.Language;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.util.StringUtils;

/**
 * ServicePoints are location points, where services are provided.<br>
 * <br>
 * ServicePoints are lowest level elements, which applications should use, when order items are
 * created (i.e. "where an order item's service was provided; or where order item is held/stored").
 */
@Entity
@Table(appliesTo = "service_points",
        indexes = { @Index(name = "service_points_code_index", columnNames = { "code" }) })
public class ServicePoint extends SoftDeletableCatalogEntity implements Resource, ColorTableProvider {
    // Generated by the generator named mggenerator and stored in an int4 column, although the Java
    // type is Long.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;
    // Marked not insertable and not updatable, so this mapping alone never writes
    // area_of_service_id; assign it only through setServiceArea.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "area_of_service_id", insertable = false, updatable = false, nullable = false)
    private ServiceArea serviceArea;
    // This limit sets both the column length and the check in setNameForButton.
    public static final int MAX_NAME_FOR_BUTTON_LENGTH = 40;
    @Column(length = MAX_NAME_FOR_BUTTON_LENGTH)
    private String nameForButton = "";
    @Type(type = "si.quasara.common.data.hibernate.ColorUserType")
    private Color displayColor;
    // One row per language in service_point_names, keyed by a language column of up to 5
    // characters.
    @CollectionOfElements
    @MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
    @JoinTable(name = "service_point_names", joinColumns = @JoinColumn(name = "service_point_id"))
    @Column(name = "name")
    private Map<Language, String> names = new HashMap<>();
    /** Data for local settings of visual representation is stored in a string representation of this field. See {@link ShapeData}. */
    /**
     * If true the resource can be reserved.
     */
    @Basic
    private boolean reservable;

    // Holds the text from ShapeData.toString, for example ShapeData(ROUND,10,20,30,40); null means
    // no shape is set.
    @Basic
    private String shapeData;
    @Basic
    private boolean vip;

    /** Constructor required by Hibernate. */
    public ServicePoint() {
    }

    // Delegates with an empty description and no service area.
    public ServicePoint(String code, String name) {
        this(code, name, "");
    }

    public ServicePoint(String code, String name, String description) {
        this(null, code, name, description);
    }

    // A null area skips setServiceArea, so the point is created without an area.
    public ServicePoint(ServiceArea serviceArea, String code, String name, String description) {
        super(code, name, description);
        if (serviceArea != null)
            setServiceArea(serviceArea);
    }

    // getters and setter /////////////////////////////////////////////////////
    public ServiceArea getServiceArea() {
        return this.serviceArea;
    }

    public void setServiceArea(ServiceArea serviceArea) {
        // The helper gets the area's collection property name and this point's back-reference
        // property name, so this field is never assigned directly here.
        BiDirAssocUtils.addOrRemoveOneToMany(serviceArea, this, "servicePoints", "serviceArea");
    }

    public String getNameForButton() {
        // Falls back to the catalog name when the label is null or empty, so a point whose
        // nameForButton is "" shows its name.
        return this.nameForButton == null || this.nameForButton.length() == 0 ? getName() :
                this.nameForButton;

    }

    public void setNameForButton(String nameForButton) {
        // Null is accepted, and exactly 40 characters pass; 41 throw a BusinessException tied to
        // the nameForButton field.
        if (nameForButton != null && nameForButton.length() > MAX_NAME_FOR_BUTTON_LENGTH)
            throw new BusinessException(
                    I18n.i18n("ServicePoint.NameForButtonTooLong",
                            "NameForButton may contain only up to {0} characters",
                            MAX_NAME_FOR_BUTTON_LENGTH), getClass(), "nameForButton");
        this.nameForButton = nameForButton;
    }

    /** {@inheritDoc} */
    @Override
    protected void checkCode(String code) {
        // TODO check valid code
    }

    /**
     * Get the display color in which this service point is displayed. The display color is determined only by
     * the service point itself and is not inherited from service area.
     *
     * @return service point's display color
     */
    public Color getDisplayColor() {
        return this.displayColor;
    }

    public void setDisplayColor(Color displayColor) {
        this.displayColor = displayColor;
    }

    public void setNames(Map<Language, String> names) {
        this.names.clear();
        this.names.putAll(names);
        // The catalog name becomes the entry for the default language from GlobalSettings; if the
        // map has no such entry, null is passed to setName.
        setName(names.get(GlobalSettings.getInstance().getDefaultLanguage()));
    }

    // Returns the live map, so changes made by callers go straight into the entity's collection.
    public Map<Language, String> getNames() {
        return names;
    }

    @Override
    public boolean isHourOnDateIncluded() {
        // Hour handling follows the area's hourly mode, so a service area must be set before this
        // is called.
        return getServiceArea().isHourlyMode();
    }

    public boolean isReservable() {
        return reservable;
    }

    public void setReservable(boolean reservable) {
        this.reservable = reservable;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean isVip) {
        vip = isVip;
    }
    
    public ShapeData getShapeData() {
        // The stored text is parsed on every call; malformed text makes valueOf throw
        // IllegalArgumentException.
        return shapeData == null ? null : ShapeData.valueOf(shapeData);
    }

    public void setShapeData(ShapeData shapeData) {
        this.shapeData = shapeData == null ? null : shapeData.toString();
    }

    @Override
    public java.awt.Color getTableColor() {
        // The table color is the point's own display color and may be null.
        return getDisplayColor();
    }
    
    @Override
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
   }
    
    public boolean isReservationUnit()
    {
        // A null stored value counts as not a reservation unit.
        return this.zzBool1 == null ? false : this.zzBool1.booleanValue();
    } 
    
    public void setReservationUnit(boolean isReservationUnit)
    {
        this.zzBool1 = isReservationUnit;
    }
    
    // Screen bounds plus a round-or-square flag, with a compact text form that toString writes and
    // valueOf reads back.
    public static class ShapeData {
        private Rectangle bounds;
        private boolean round;
        public ShapeData() {
        }
        public ShapeData(Rectangle bounds, boolean round) {
            this.bounds = bounds;
            this.round = round;
        }
        public Rectangle getBounds() {
            return bounds;
        }
        public void setBounds(Rectangle bounds) {
            this.bounds = bounds;
        }
        public boolean isRound() {
            return round;
        }
        public void setRound(boolean round) {
            this.round = round;
        }
        @Override
        public boolean equals(Object o) {
            // Compares the round flag first, then the bounds by Rectangle equality.
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ShapeData shapeData = (ShapeData) o;
            if (round != shapeData.round)
                return false;
            if (!bounds.equals(shapeData.bounds))
                return false;
            return true;
        }
        @Override
        public int hashCode() {
            // Combines the bounds hash with 1 for round or 0 for square, using the usual
            // multiplier of 31.
            int result = bounds.hashCode();
            result = 31 * result + (round ? 1 : 0);
            return result;
        }
        /**
         * A round shape at x 10, y 20 with width 30 and height 40 gives
         * ShapeData(ROUND,10,20,30,40); a square one writes SQUARE instead.
         */
        @Override
        public String toString() {
            // intentially not using JSON for serialization
            return "ShapeData(" + (round ? "ROUND" : "SQUARE") + "," + bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height + ")";
        }
        public static ShapeData valueOf(String str) {
            try {
                // Drops the first ten characters and the last one by length alone, without
                // checking what they are.
                final String internalString = str.substring("ShapeData(".length(), str.length() - 1);
                final ShapeData shapeData = new ShapeData();
                final StringTokenizer tokenizer = new StringTokenizer(internalString, ",");
                final String roundOrSquare = tokenizer.nextToken();
                // Any token other than ROUND leaves round false, so both SQUARE and unknown words
                // give a square shape.
                if ("ROUND".equals(roundOrSquare))
                    shapeData.setRound(true);
                // Reads tokens in the order x, y, width, height, the same order toString writes
                // them.
                shapeData.setBounds(new Rectangle(
                        Integer.valueOf(tokenizer.nextToken()),
                        Integer.valueOf(tokenizer.nextToken()),
                        Integer.valueOf(tokenizer.nextToken()),
                        Integer.valueOf(tokenizer.nextToken())));
                return shapeData;
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot parse ShapeData: " + str, e);
            }
        }
    }

    public void clearSlorderDraft(){
        // With the field null, getSlorderDraft returns null.
        zzString1 = null;
    }

    public void setSlorderDraft(SlorderDraft slorderDraft){
        try {
            // Writes the draft as JSON with a new ObjectMapper and wraps write errors in an
            // unchecked exception.
            zzString1 = new ObjectMapper().writeValueAsString(slorderDraft);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public SlorderDraft getSlorderDraft(){
        try {
            // Null or empty text gives null. A read failure also gives null, so unreadable JSON
            // looks the same as having no draft.
            return StringUtils.isEmptyOrNull(zzString1) ? null : new ObjectMapper().readValue(zzString1, SlorderDraft.class);
        } catch (IOException e) {
            return null;
        }
    }
}
