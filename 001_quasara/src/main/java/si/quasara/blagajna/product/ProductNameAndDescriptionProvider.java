/*
 * Supplies a name and a description for a product.
 */
package si.quasara.blagajna.product;

public interface ProductNameAndDescriptionProvider {

	public String getProductName();

	public String getProductDescription();

}
