/*
 * Catalog entry that holds free text in its name field and is created without a code but with a
 * display color. Its name check accepts any text, and its button text falls back to that text only
 * when the button text is unset.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

@Entity @Proxy(lazy = false)
public class CatalogComment extends CatalogEntry {

	@ManyToOne(fetch = FetchType.LAZY)
	private CatalogCategory parentCatalogCategory;

	@Basic private String buttonText;

	protected CatalogComment() {
	}

	public CatalogComment(String text, Color color) {
		super(null, "", "", color);
		setText(text);
	}

	@Override
	protected void checkName(String name) {
		// comments accept any text as name
	}

	@Override
	public CatalogCategory getParentCategory() {
		return parentCatalogCategory;
	}

	public void setText(String text) {
		setName(text);
	}

	public String getText() {
		return getName();
	}

	@Override
	public String getButtonText() {
		// Only null falls back; an empty string is shown as set, unlike in CatalogCategory.
		return buttonText == null ? getName() : buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	@Override
	public boolean isComment() {
		return true;
	}
}
