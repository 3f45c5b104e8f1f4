/*
 * Maps rows of the product_type_groups_flattened_view table; each row ties one product type to up
 * to five group references by level, all loaded lazily.
 */
package si.quasara.blagajna.product.data;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import si.quasara.common.data.Temporary;

@Entity
@Table(name = "product_type_groups_flattened_view")
@Temporary
public class ProductTypeGroupsFlattenedView {

	@Id
	private Long id;
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductType productType;
	/**
	 * The class declares no getters or setters for these level fields.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductTypeGroup level1;
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductTypeGroup level2;
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductTypeGroup level3;
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductTypeGroup level4;
	@ManyToOne(fetch = FetchType.LAZY)
	private ProductTypeGroup level5;
}
