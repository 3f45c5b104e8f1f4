/*
 * Answer that placeOrder returns, holding the created sales order's id and its order number,
 * exposed through getters only.
 */
package si.quasara.advantik.proxy.data;

public class PlaceOrderResponse {

    private Long salesOrderId;
    private String orderNumber;

    public PlaceOrderResponse() {
    }

    public PlaceOrderResponse(Long salesOrderId, String orderNumber) {
        this.salesOrderId = salesOrderId;
        this.orderNumber = orderNumber;
    }

    public Long getSalesOrderId() {
        return salesOrderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }
}
