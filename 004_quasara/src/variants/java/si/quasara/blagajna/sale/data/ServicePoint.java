/*
 * Persistent service point with catalog code, name and description, an optional owning service
 * area, per-language names, a display color, reservable and VIP flags, and an optional GUI shape.
 * The shape is kept in one string column: the setter stores ShapeData.toString() and the getter
 * parses it with ShapeData.valueOf, so the two formats must stay in step. Area links go through
 * BiDirAssocUtils instead of a direct field write. The area's hourly mode decides whether hours
 * count on dates for this resource.
 */
package si.quasara.blagajna.sale.data;

import java.awt.Color;
import java.awt.Rectangle;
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

/**
 * Service point.
 *
 */
@Entity
@Table(appliesTo = "service_points",
        indexes = {
            @Index(name = "service_points_code_index", columnNames = "code")
        })
public class ServicePoint extends SoftDeletableCatalogEntity implements Resource, ColorTableProvider {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    // The join column is mapped with insertable and updatable false, so area_of_service_id is
    // never written from this side of the association.
    @ManyToOne (fetch = FetchType.LAZY)
    @JoinColumn(name = "area_of_service_id", insertable = false, updatable = false, nullable = false)
    private ServiceArea serviceArea;

    /**
     * Maximum length of the name to display on resource button.
     */
    public static final int MAX_NAME_FOR_BUTTON_LENGTH = 40;
    @Column(length = MAX_NAME_FOR_BUTTON_LENGTH)
    private String nameForButton = "";

    /**
     * Display color on picture of business units UI.
     */
    @Type(type="si.quasara.common.data.hibernate.ColorUserType")
    private Color displayColor;

    /**
     * Names by language.
     */
    @CollectionOfElements
    @MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
    @JoinTable(name = "service_point_names", joinColumns = @JoinColumn(name = "service_point_id"))
    @Column(name = "name")
    private Map<Language, String> names = new HashMap<Language, String>();

    /**
     * If true the resource can be reserved.
     */
    @Basic
    private boolean reservable;

    @Basic
    private String shapeData;

    public ServicePoint() {
    }

    public ServicePoint(String code, String name) {
        this(code, name, "");
    }

    public ServicePoint(String code, String name, String description) {
        this(null, code, name, description);
    }

    public ServicePoint(ServiceArea serviceArea, String code, String name, String description) {
        super(code, name, description);

        // The shorter constructors reach here with a null area, and then nothing is linked.
        if (serviceArea != null) setServiceArea(serviceArea);
    }

    public ServiceArea getServiceArea() {
        return serviceArea;
    }

    public void setServiceArea(ServiceArea serviceArea) {
        // The area is not assigned directly; the helper gets the area, this point and the names of
        // the collection and back-reference fields.
        BiDirAssocUtils.addOrRemoveOneToMany(serviceArea, this, "servicePoints", "serviceArea");
    }

    public String getNameForButton() {
        // Falls back to the main name when the button name is null or empty, so the default ""
        // shows the main name.
        return nameForButton != null && nameForButton.length() != 0 ? nameForButton : getName();
    }

    public void setNameForButton(String nameForButton) {
        // Null is accepted; exactly 40 characters pass and 41 throw a BusinessException naming
        // this class and field.
        if (nameForButton != null && nameForButton.length() > MAX_NAME_FOR_BUTTON_LENGTH) {
            throw new BusinessException(
                    I18n.i18n("ServicePoint.NameForButtonTooLong", "NameForButton may contain only up to {0} characters",
                            MAX_NAME_FOR_BUTTON_LENGTH),
                    getClass(), "nameForButton");
        }
        this.nameForButton = nameForButton;
    }

    /**
     * Codes of service points are not checked.
     */
    protected void checkCode(String newCode) {
    }

    /**
     * GETTERS AND SETTERS.
     */
    public Color getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(Color displayColor) {
        this.displayColor = displayColor;
    }

    /**
     * Replaces all names and sets the name in the default language as the main name.
     */
    public void setNames(Map<Language, String> names) {
        // Clearing first makes this a full replacement, so languages missing from the argument are
        // dropped.
        this.names.clear();
        this.names.putAll(names);
        // The main name takes the entry for the global default language; with no such entry, null
        // is passed to setName.
        setName(names.get(GlobalSettings.getInstance().getDefaultLanguage()));
    }

    public Map<Language, String> getNames() {
        // Returns the backing map itself, so edits through it change the stored names without
        // updating the main name.
        return names;
    }

    public boolean isReservable() {
        return reservable;
    }

    public void setReservable(boolean reservable) {
        this.reservable = reservable;
    }

    public boolean isVip() {
        // zzBool1 may be null, and null reads as not VIP.
        return zzBool1 == null ? false : zzBool1;
    }

    public void setVip(boolean isVip) {
        this.zzBool1 = isVip;
    }

    @Override
    public boolean isHourOnDateIncluded() {
        // Needs a service area to be set, since the result comes from the area's hourly mode.
        return getServiceArea().isHourlyMode();
    }

    public ShapeData getShapeData() {
        // Parses on every call, so each call returns a new ShapeData.
        return shapeData == null ? null : ShapeData.valueOf(shapeData);
    }

    public void setShapeData(ShapeData shapeData) {
        this.shapeData = shapeData == null ? null : shapeData.toString();
    }

    @Override
    public Color getTableColor() {
        return getDisplayColor();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * An information about position of a resource shape of GUI.
     */          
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShapeData shapeData = (ShapeData) o;

            if (round != shapeData.round) return false;
            // bounds has no null guard here, in hashCode or in toString, so these all expect
            // bounds to be set.
            if (!bounds.equals(shapeData.bounds)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = bounds.hashCode();
            result = 31 * result + (round ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            // A round shape at 10,20 sized 30 by 40 gives ShapeData(ROUND,10,20,30,40); a shape
            // that is not round uses SQUARE.
            return "ShapeData("
                + (round ? "ROUND" : "SQUARE") + ","
                + bounds.x + ","
                + bounds.y + ","
                + bounds.width + ","
                + bounds.height
                + ")";
        }

        /**
         * Parses the format produced by {@link #toString()}.
         */
        public static ShapeData valueOf(String string) {
            try {
                // Skips ten characters, the length of "ShapeData(", and drops the final one
                // without checking either. ShapeData(ROUND,10,20,30,40) leaves ROUND,10,20,30,40.
                String innerPart = string.substring("ShapeData(".length(), string.length()-1);

                ShapeData shapeData = new ShapeData();

                StringTokenizer st = new StringTokenizer(innerPart, ",");
                String roundOrSquare = st.nextToken();
                // Any other first token, SQUARE included, leaves round at its default false.
                if ("ROUND".equals(roundOrSquare)) {
                    shapeData.setRound(true);
                }
                // The next four tokens are x, y, width and height, in the order toString writes
                // them.
                shapeData.setBounds(new Rectangle(Integer.valueOf(st.nextToken()),
                        Integer.valueOf(st.nextToken()),
                        Integer.valueOf(st.nextToken()),
                        Integer.valueOf(st.nextToken())));

                return shapeData;

            } catch (Exception ex) { // NumberFormatException, NoSuchElementException  
                // Any failure, including a null or too-short string, a missing token or a
                // non-numeric value, becomes an IllegalArgumentException that carries the input.
                throw new IllegalArgumentException("Cannot parse ShapeData: " + string, ex);
            }
        }
    }
}
