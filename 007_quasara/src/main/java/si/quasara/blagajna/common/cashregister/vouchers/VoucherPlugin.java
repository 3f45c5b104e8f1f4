/*
 * Hooks that the register calls around voucher products: when a line is sold, removed or returned,
 * and when a sales or purchase order is saved. onProductReturn reports whether the required codes
 * were collected. isVoucher tells callers which product types take part in voucher handling.
 */
package si.quasara.blagajna.common.cashregister.vouchers;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.data.ProductType;

public interface VoucherPlugin {
	void onProductSale(OrderLine orderLine, JComponent parent, OnCodeEnteredSuccessfullyCallback callback, boolean isFirstLine);

	void onProductRemove(OrderLine orderLine, JComponent parent);

	void onSalesOrderSaved(SalesOrder order);

	boolean onProductReturn(JComponent parent, ProductType productType, int quantity, boolean isFirstLine, OnCodeEnteredCallback callback);

	void onPurchaseOrderSaved(PurchaseOrder order);

	boolean isVoucher(ProductType productType);
}
