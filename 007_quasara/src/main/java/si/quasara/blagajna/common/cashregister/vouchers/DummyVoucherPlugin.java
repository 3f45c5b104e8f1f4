/*
 * No-op voucher handling for parties without a voucher service. A sale hands the line's existing
 * comment straight back through the callback, with no dialog. A return reports success without
 * collecting codes. No product type counts as a voucher, so the removal and save hooks have
 * nothing to track or check.
 */
package si.quasara.blagajna.common.cashregister.vouchers;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.data.ProductType;

public class DummyVoucherPlugin implements VoucherPlugin {

	@Override public void onProductSale(OrderLine orderLine, JComponent parent, OnCodeEnteredSuccessfullyCallback callback, boolean isFirstLine) {
		callback.onEntered(orderLine.getComment());
	}

	@Override public void onProductRemove(OrderLine orderLine, JComponent parent) {
	}

	@Override public void onSalesOrderSaved(SalesOrder order) {
	}

	@Override public boolean onProductReturn(JComponent parent, ProductType productType, int quantity, boolean isFirstLine, OnCodeEnteredCallback callback) {
		// Reports success at once, and the return callback is never invoked.
		return true;
	}

	@Override public void onPurchaseOrderSaved(PurchaseOrder order) {
	}

	@Override public boolean isVoucher(ProductType productType) {
		return false;
	}
}
