/*
 * Read-only view of one vending machine reply: the raw reply and its product part, the catalog
 * product, service point and waiter tied to it, and whether it is empty.
 */
package si.quasara.blagajna.device.vending;

import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;

public interface VendingMachineResponse {
	public String getRawProductPart();
	public String getRawResponse();
	public CatalogProduct getCatalogProduct();
	public ServicePoint getServicePoint();
	public User getWaiter();
	public boolean isEmpty();
}
