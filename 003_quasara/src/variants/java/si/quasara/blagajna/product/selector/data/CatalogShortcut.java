/*
 * Persists a shortcut that points either to a catalog entry or to a course number, and derives its
 * display color and button text from whichever is set. getType decides the kind by checking the
 * catalog entry first and the course second, and getDisplayColor and getText switch on that
 * result. The table forbids two shortcuts with the same page and grid position.
 */
package si.quasara.blagajna.product.selector.data;

import java.awt.Color;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "page_id", "grid_position" }))
public class CatalogShortcut extends si.quasara.common.data.Entity {

	public enum Type {
		CATALOG_ENTRY,
		COURSE
	}
	
	// Stored in an int4 column although the field is a Long.
	@Id @GeneratedValue(generator = "mggenerator") @Column(columnDefinition = "int4")
	private Long id;
	@ManyToOne
	private CatalogEntry catalogEntry;
	@Basic @Column(columnDefinition = "smallint")
	private Integer course;

	protected CatalogShortcut() {
		
	}
	
	public CatalogShortcut(int course) {
		this.course = course;
	}
	
	public CatalogShortcut(CatalogEntry catalogEntry) {
		setCatalogEntry(catalogEntry);
	}
	
	// Empties both targets so that setting one kind does not leave the other behind.
	private void clear() {
		catalogEntry = null;
		course = null;
	}
	
	// Rejects null, then clears the course, so after this call the shortcut is of entry type.
	public void setCatalogEntry(CatalogEntry catalogEntry) {
		if (catalogEntry == null) {
			throw new NullPointerException("catalogEntry should not be null!");
		}
		clear();
		this.catalogEntry = catalogEntry;
	}

	public CatalogEntry getCatalogEntry() {
		return catalogEntry;
	}

	public Integer getCourse() {
		return course;
	}
	
	// Does not clear catalogEntry; if both are set, getType still reports CATALOG_ENTRY because
	// the entry is checked first.
	public void setCourse(Integer course) {
		this.course = course;
	}
	
	// Returns null when neither target is set.
	public Type getType() {
		if (catalogEntry != null) {
			return Type.CATALOG_ENTRY;
		}
		if (course != null) {
			return Type.COURSE;
		}
		return null;
	}
	
	public Color getDisplayColor() {
		// When getType returns null, switching on it throws a NullPointerException before any case
		// or default is reached.
		switch (getType()) {
		case CATALOG_ENTRY:
			return getCatalogEntry().getDisplayColor(true);
		case COURSE:
			return Color.YELLOW;
		default:
			throw new IllegalStateException("Que pasa?");
		}
	}
	
	public String getText() {
		switch (getType()) {
		case CATALOG_ENTRY: {
			CatalogEntry entry = getCatalogEntry();
			return entry.getButtonText();
		}
		case COURSE:
			// Fills the localized pattern with the localized course label and number; with the
			// default texts, course 2 gives "Course: 2".
			return I18n.i18n("CatalogShortcut.CustomPropertyTextFormat", "{0}: {1}", I18n.i18n("SellingGeneralSettingsForm.Course", "Course"), course);
		default:
			throw new IllegalStateException("Unsupported!");
		}
	}
	
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}
