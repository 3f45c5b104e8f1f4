package si.quasara.mbills.data;

/**
 * A sale charged at once to the customer's token shown in the mBills app.
 */
public class SalePosQuickTransaction extends AbstractSaleTransaction {
	private String userTokenId;
	private String orderId;

	public String getUserTokenId() {
		return userTokenId;
	}

	public void setUserTokenId(String userTokenId) {
		this.userTokenId = userTokenId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
