/*
 * Records a typed, directed link from a source product type to a related target product type, with
 * an optional comment. The mapping requires both product references. setType requires the type and
 * throws a user-facing error rather than accept null. Whether a relationship should be stored is
 * decided by its type, not by the instance itself.
 */
package si.quasara.blagajna.product.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

/**
 * Entity representing a relation between products.
 */
@Entity
@I18nName("Product relationship")
@I18nNamePlural("Product relationships")
public class ProductRelationship extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	@I18nName("Type")
	private ProductRelationshipType type;
	@ManyToOne(optional = false)
	@I18nName("Source product")
	private ProductType sourceProductType;
	@ManyToOne(optional = false)
	@I18nName("Related product")
	private ProductType targetProductType;
	@Basic
	@I18nName("Comment")
	private String comment;

	public ProductRelationship() {
	}

	public ProductRelationship(ProductRelationshipType type, ProductType sourceProductType,
							   ProductType targetProductType, String comment) {
		// The other arguments are assigned directly, but the type goes through setType, so the
		// constructor rejects a null type with the same localized message.
		setType(type);
		this.sourceProductType = sourceProductType;
		this.targetProductType = targetProductType;
		this.comment = comment;
	}

	public ProductRelationshipType getType() {
		return type;
	}

	public void setType(ProductRelationshipType type) {
		if (type == null) {
			throw new UserException(I18n.i18n("ProductRelationShip.TypeShouldNotBeNull",
					"Please select relationship type."));
		}
		this.type = type;
	}

	public ProductType getSourceProductType() {
		return sourceProductType;
	}

	public void setSourceProductType(ProductType sourceProductType) {
		this.sourceProductType = sourceProductType;
	}

	public ProductType getTargetProductType() {
		return targetProductType;
	}

	public void setTargetProductType(ProductType targetProductType) {
		this.targetProductType = targetProductType;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Delegates to the type's flag, so, for example, an IS_COMPONENT_OF relationship reports
	 * false.
	 */
	public boolean isPersistable() {
		return getType().isPersistable();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
