/*
 * A persisted grid button that points at one of three kinds of target: a catalog entry, a course
 * number, or a set of custom properties. The catalog-entry and custom-property setters first wipe
 * every target through clear, so those paths leave one target in place. getType works out the kind
 * from which field is filled, and getDisplayColor and getText both switch on that derived type.
 * The custom properties are owned by the shortcut and are removed with it.
 */
package si.quasara.blagajna.product.selector.data;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;

@Entity
@Table(uniqueConstraints= @UniqueConstraint(columnNames={"page_id", "grid_position"}))
public class CatalogShortcut extends si.quasara.common.data.Entity {

    // Never stored; getType derives it from which fields are set.
    public enum Type {
        CATALOG_ENTRY,
        CUSTOM_PROPERTY,
        COURSE,
    }

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition="int4")
    private Long id;

    // A non-null entry wins over any course or properties, because getType checks it first.
    @ManyToOne
    private si.quasara.blagajna.product.catalog.data.CatalogEntry catalogEntry;

    // Stored as a smallint; when it is non-null and there is no catalog entry, the type is COURSE.
    @Basic @Column(columnDefinition="smallint")
    private Integer course;

    // Cascades every operation, and DELETE_ORPHAN deletes properties dropped from the set. The set
    // instance is never replaced; setCustomProperties clears it and refills it in place.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name="catalog_shortcut_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<CustomProperty> customProperties = new HashSet<CustomProperty>();

    // No-argument constructor kept for JPA loading.
    protected CatalogShortcut() {
    }
    public CatalogShortcut(int course) {
        this.course = course;
    }
    public CatalogShortcut(si.quasara.blagajna.product.catalog.data.CatalogEntry catalogEntry) {
        setCatalogEntry(catalogEntry);
    }
    public CatalogShortcut(Set<CustomProperty> customProperties) {
        setCustomProperties(customProperties);
    }

    // An empty set is accepted. It leaves all three targets empty, so getType falls through to
    // CUSTOM_PROPERTY and getText returns an empty string.
    public void setCustomProperties(Set<CustomProperty> customProperties) {
        if (customProperties == null) {
            throw new NullPointerException("customProperties should not be null!");
        }
        // Clearing first drops any entry and course, so the new properties become the only target.
        clear();
        this.customProperties.addAll(customProperties);
    }

    private void clear() {
        customProperties.clear();
        catalogEntry = null;
        course = null;
    }

    public void setCatalogEntry(si.quasara.blagajna.product.catalog.data.CatalogEntry catalogEntry) {
        if (catalogEntry == null) {
            throw new NullPointerException("catalogEntry should not be null!");
        }
        clear();
        this.catalogEntry = catalogEntry;
    }

    public si.quasara.blagajna.product.catalog.data.CatalogEntry getCatalogEntry() {
        return catalogEntry;
    }

    public Set<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public Integer getCourse() {
        return course;
    }

    // Unlike the other setters, this does not clear anything; if a catalog entry is still set, the
    // type stays CATALOG_ENTRY.
    public void setCourse(Integer course) {
        this.course = course;
    }

    // Precedence is entry, then course, then properties. For example, with no entry and course 2
    // the result is COURSE.
    public Type getType() {
        if (catalogEntry != null) {
            return Type.CATALOG_ENTRY;
        }
        if (course != null) {
            return Type.COURSE;
        }
        return Type.CUSTOM_PROPERTY;
    }


    public Color getDisplayColor() {
        switch (getType()) {
            case CATALOG_ENTRY:
                // Only this branch dereferences the entry, and getType guarantees it is non-null
                // here.
                return getCatalogEntry().getDisplayColor(true);
            case COURSE:
            case CUSTOM_PROPERTY:
                return Color.YELLOW;
            default:
                throw new IllegalStateException("Que pasa?");
        }
    }

    public String getText() {
        switch (getType()) {
            case CATALOG_ENTRY:
                CatalogEntry entry = getCatalogEntry();
                return entry.getButtonText();
            case COURSE:
                // Reuses the custom-property format key, passing the localized course label as the
                // first argument and the number as the second.
                return I18n.i18n("CatalogShortcut.CustomPropertyTextFormat", "{0}: {1}", I18n.i18n("SellingGeneralSettingsForm.Course", "Course"), course);
            case CUSTOM_PROPERTY:
                // Writes one formatted line per property, each ending in a newline, so the result
                // has a trailing newline. Lines follow HashSet iteration order.
                StringBuilder sbuf = new StringBuilder();
                for (CustomProperty property : getCustomProperties()) {
                    sbuf.append(I18n.i18n("CatalogShortcut.CustomPropertyTextFormat", "{0}: {1}", property.getType().getName(), property.getValue())).append("\n");
                }
                return sbuf.toString();
            default:
                throw new IllegalStateException("Unsupported!");
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
