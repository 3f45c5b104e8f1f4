/*
 * Category node of a catalog tree, persisted as a catalog entry with an indexed list of child
 * categories and lists of products and comments. A category either has a parent category, from
 * which setParentCatalogCategoryInternal copies the catalog, or is the root, whose parentCatalog
 * links it to its catalog. The filtering overloads build unmodifiable copies that drop deleted or
 * inactive entries, while the unfiltered getters return the full lists. Recursive walks over
 * getChildCategories build paths, collect non-empty descendants and search by id. Commit and
 * delete both broadcast CATALOG_ENTRY_UPDATED with the category id.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.Session;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.OrderBy;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.common.i18n.Localized;

@Entity
@BatchSize(size = 10)
public class CatalogCategory extends CatalogEntry implements Localized {

	/**
	 * Required for every category, the root included; child categories take it over from their
	 * parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Catalog catalog;

	/** Set only on the root category; links it to the catalog whose root it is. */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(unique = true, nullable = true) //null if this CatalogCategory has a parentCatalogCategory.
	private Catalog parentCatalog;

	/** Null for the root category, which has {@link #parentCatalog} set instead. */
	@ManyToOne(fetch = FetchType.LAZY)
	private CatalogCategory parentCatalogCategory;

	/**
	 * The parent owns this link through the parent_catalog_category_id column and writes each
	 * child's list position into the index column.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "parent_catalog_category_id")
	@IndexColumn(name = "index")
	private List<CatalogCategory> childCategories = new ArrayList<CatalogCategory>();

	/**
	 * Ordered by the button_text column when loaded.
	 */
	@OneToMany(mappedBy = "parentCatalogCategory", cascade = CascadeType.ALL)
	@OrderBy(clause = "button_text")
	private List<CatalogProduct> products = new ArrayList<CatalogProduct>();

	@OneToMany(mappedBy = "parentCatalogCategory", cascade = CascadeType.ALL)
	private List<CatalogComment> comments = new ArrayList<CatalogComment>();

	/**
	 * Read-only copy of the index column, filled from the list position in childCategories;
	 * Catalog orders its depth-first query by it.
	 */
	@Column(updatable = false, insertable = false)
	private Integer index;

	@Basic(optional = true)
	private String buttonText;

	public CatalogCategory() {
	}

	public CatalogCategory(String code, String name) {
		this(code, name, "", null);
	}

	public CatalogCategory(String code, String name, String description, Color color) {
		super(code, name, description, color);
	}

	public List<CatalogCategory> getChildCategories() {
		return getOneToManyBiDirAwareList(childCategories, "childCategories", "parentCatalogCategory");
	}

	/**
	 * With returnDeleted true, the unfiltered list itself is returned; otherwise the result is an
	 * unmodifiable copy without deleted children.
	 */
	public List<CatalogCategory> getChildCategories(boolean returnDeleted) {
		if (returnDeleted) {
			return getChildCategories();
		}
		List<CatalogCategory> list = new ArrayList<CatalogCategory>();
		for (CatalogCategory catalogCategory : getChildCategories()) {
			if (!catalogCategory.isDeleted()) {
				list.add(catalogCategory);
			}
		}
		return Collections.unmodifiableList(list);
	}

	public List<CatalogProduct> getProducts() {
		return getOneToManyBiDirAwareList(products, "products", "parentCatalogCategory");
	}

	public List<CatalogProduct> getProducts(boolean returnDeleted, boolean returnInactive) {
		List<CatalogProduct> list = new ArrayList<CatalogProduct>();
		for (CatalogProduct catalogProduct : getProducts()) {
			// && binds before ||, so an entry is skipped if it is deleted and deleted entries are
			// unwanted, or if it or any ancestor is inactive and inactive entries are unwanted.
			if (!returnDeleted && catalogProduct.isDeleted() || !returnInactive && !catalogProduct.isActive(true)) {
				continue;
			}
			list.add(catalogProduct);
		}
		return Collections.unmodifiableList(list);
	}

	public List<CatalogComment> getComments() {
		return getOneToManyBiDirAwareList(comments, "comments", "parentCatalogCategory");
	}

	public List<CatalogComment> getComments(boolean returnDeleted) {
		if (returnDeleted) {
			return getComments();
		}
		List<CatalogComment> list = new ArrayList<CatalogComment>();
		for (CatalogComment comment : getComments()) {
			if (!comment.isDeleted()) {
				list.add(comment);
			}
		}
		return Collections.unmodifiableList(list);
	}

	@Override
	public String toLocalizedString() {
		return I18n.i18n("CategoryCatalogEntry.LocalizedString", "{0}", getName());
	}

	@Override
	protected void checkCode(String code) {
		if (code != null && code.length() > 0) {
		}
	}

	@Override
	public CatalogCategory getParentCategory() {
		return parentCatalogCategory;
	}

	/** Sets the parent category and takes over its catalog. */
	protected void setParentCatalogCategoryInternal(CatalogCategory parentCatalogCategory) {
		this.parentCatalogCategory = parentCatalogCategory;
		// A null parent leaves the catalog unchanged.
		if (parentCatalogCategory != null) {
			this.catalog = parentCatalogCategory.getCatalog();
		}
	}

	public Catalog getCatalog() {
		return catalog;
	}

	/** Sets the catalog; a category without parent also becomes the catalog's root. */
	protected void setCatalog(Catalog catalog) {
		this.catalog = catalog;
		// A category with a parent keeps parentCatalog unset, so only the root fills the unique
		// link column.
		if (getParentCategory() == null) {
			this.parentCatalog = catalog;
		}
	}

	@Override
	public void delete(Session session) {
		if(getParentCategory() != null) {
			// Removes the category from its parent's indexed child list before the inherited
			// delete, so that list no longer contains it.
			getParentCategory().getChildCategories().remove(this);
		}
		super.delete(session);
	}

	@Override
	public void onPostCommit() {
		super.onPostCommit();
		BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
	}

	@Override
	public void onPostDelete() {
		// Deletion sends the same update event as a commit.
		super.onPostDelete();
		BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
	}

	@Override
	public String getButtonText() {
		// Falls back to the name when no button text is set, as products and comments do.
		return buttonText == null || buttonText.isEmpty() ? getName() : buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getPath() {
		StringBuilder sbuf = new StringBuilder();
		CatalogCategory category = this;
		while (category != null) {
			// Walks up to the root, prepending each name with a separator. Example: for Beer under
			// Drinks under a root named Root category, the text becomes " > Root category > Drinks
			// > Beer", and the leading separator is then cut off.
			sbuf.insert(0, " > " + category.getName());
			category = category.getParentCategory();
		}
		return sbuf.length() == 0 ? "" : sbuf.substring(" > ".length());
	}

	@Override
	public boolean isCategory() {
		return true;
	}

	public List<CatalogCategory> getNonEmptyDescendantCategories() {
		List<CatalogCategory> list = new ArrayList<CatalogCategory>();
		fillListWithNonEmptyDescendantCategories(list);
		return list;
	}

	public void fillListWithNonEmptyDescendantCategories(List<CatalogCategory> categories) {
		// Pre-order walk over undeleted children. A child is added when it holds any product or
		// comment, deleted ones included, and its subtree is searched even when it is empty. This
		// category itself is never added, and the subtrees of deleted children are skipped.
		for (CatalogCategory child : getChildCategories(false)) {
			if (child.hasProducts() || child.hasComments()) {
				categories.add(child);
			}
			child.fillListWithNonEmptyDescendantCategories(categories);
		}
	}

	public CatalogCategory getDescendantCategoryById(Long categoryId) {
		if (categoryId == null) {
			return null;
		}
		// Matches this category first, then searches every child depth-first, deleted ones
		// included, and returns the first hit.
		if (categoryId.equals(getId())) {
			return this;
		}
		for (CatalogCategory childCategory : getChildCategories()) {
			CatalogCategory foundCategory = childCategory.getDescendantCategoryById(categoryId);
			if (foundCategory != null) {
				return foundCategory;
			}
		}
		return null;
	}

	public boolean hasProducts() {
		// Counts deleted and inactive products too.
		return !getProducts().isEmpty();
	}

	public boolean hasProducts(boolean onlyUndeleted) {
		// The flag is inverted because getProducts takes returnDeleted; inactive products are
		// always counted.
		return !getProducts(!onlyUndeleted, true).isEmpty();
	}

	public boolean hasChild() {
		// Counts only undeleted children.
		return !getChildCategories(false).isEmpty();
	}

	private boolean hasComments() {
		// Counts deleted comments as well.
		return !getComments().isEmpty();
	}
}
