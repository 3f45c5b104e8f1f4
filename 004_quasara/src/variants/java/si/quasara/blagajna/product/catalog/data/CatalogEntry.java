/*
 * Abstract base of catalog categories, comments and products, stored with joined inheritance under
 * the catalog_entries table with an index on code. It keeps a display color and an active flag.
 * Its inherited variants of color, active and deleted walk up getParentCategory, which each
 * subclass supplies. The table color for ColorTableProvider is the inherited color.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.sale.data.ColorTableProvider;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.util.StringUtils;

@Entity
@Table(appliesTo = "catalog_entries",
	indexes = {
		@Index(name = "catalog_entries_code_index",
									 	columnNames ={"code"})
	})
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class CatalogEntry extends SoftDeletableCatalogEntity implements ColorTableProvider {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@Type(type = "si.quasara.common.data.hibernate.ColorUserType")
	private Color displayColor;
	private boolean active=true;

	public CatalogEntry() {
	}

	public CatalogEntry(String code, String name, String description, Color color) {
		super(code, name, description);
		setDisplayColor(color);
	}

	public abstract CatalogCategory getParentCategory();

	public Color getDisplayColor() {
		return getDisplayColor(false);
	}

	public Color getDisplayColor(boolean inherited) {
		// An unset color is taken from the nearest ancestor that has one, or is null once the walk
		// passes the root. Example: a product without a color under a red category under an
		// uncolored root yields red.
		if (displayColor == null && inherited) {
			CatalogCategory parentCategory = getParentCategory();
			return parentCategory == null
				? null
				: parentCategory.getDisplayColor(inherited);
		}
		return displayColor;
	}

	public void setDisplayColor(Color displayColor) {
		this.displayColor = displayColor;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isActive(boolean checkParentCategoriesAlso) {
		if (checkParentCategoriesAlso) {
			// True only when this entry and every ancestor up to the root are active.
			return isActive() && (getParentCategory() == null || getParentCategory().isActive(true));
		} else {
			return isActive();
		}
	}

	public boolean isDeleted(boolean alsoCheckParentCategories) {
		if (alsoCheckParentCategories) {
			// True when this entry or any ancestor is deleted.
			return isDeleted() || (getParentCategory() != null && getParentCategory().isDeleted(true));
		} else {
			return isDeleted();
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	// Text shown on the entry's button.
	public abstract String getButtonText();


	public String getMobileName() {
		// Button text with its line breaks turned into spaces.
		return StringUtils.convertNewLinesToSpaces(getButtonText());
	}

	public boolean isCategory() {
		return false;
	}

	public boolean isProduct() {
		return false;
	}

	public boolean isComment() {
		return false;
	}

	@Override
	public Color getTableColor() {
		return getDisplayColor(true);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
