/*
 * Lists the roles a product can take: sold, purchased or manufactured.
 */
package si.quasara.blagajna.product.data;

public enum ProductRole {
	SOLD, PURCHASED, MANUFACTURED
}
