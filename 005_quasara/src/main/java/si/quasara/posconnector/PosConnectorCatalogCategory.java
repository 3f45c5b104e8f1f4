/*
 * A tree node of the catalog copy. It inherits id, name, code and description from
 * PosConnectorCatalogEntry and adds its sub-categories and products. Both lists stay null until
 * they are set. PosConnectorCatalog sets both on every node it builds.
 */
package si.quasara.posconnector;

import java.util.List;

public class PosConnectorCatalogCategory extends PosConnectorCatalogEntry {

	private List<PosConnectorCatalogCategory> childCategories;
	private List<PosConnectorCatalogProduct> products;

	public PosConnectorCatalogCategory() {

	}

	public PosConnectorCatalogCategory(Long id, String name, String code,
			String description) {
		super(id, name, code, description);
	}

	public List<PosConnectorCatalogCategory> getChildCategories() {
		return childCategories;
	}

	public void setChildCategories(
			List<PosConnectorCatalogCategory> childCategories) {
		this.childCategories = childCategories;
	}

	public List<PosConnectorCatalogProduct> getProducts() {
		return products;
	}

	public void setProducts(List<PosConnectorCatalogProduct> products) {
		this.products = products;
	}
}
