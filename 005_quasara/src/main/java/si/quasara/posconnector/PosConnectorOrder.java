/*
 * The handle that connects a client's calls for one sales order. createSalesOrder returns it, and
 * addOrderLines and issueInvoice take it back. Lookup uses only salesOrderId. salesOrderNumber
 * appears only in the not-found error text, and servicePointCode just echoes the creation
 * argument.
 */
package si.quasara.posconnector;

public class PosConnectorOrder {

	private String salesOrderNumber;
	private String servicePointCode;
	private Long salesOrderId;

	public PosConnectorOrder() {
	}

	public PosConnectorOrder(String salesOrderNumber, String servicePointCode,
			Long salesOrderId) {
		this.salesOrderNumber = salesOrderNumber;
		this.servicePointCode = servicePointCode;
		this.salesOrderId = salesOrderId;
	}

	public String getSalesOrderNumber() {
		return salesOrderNumber;
	}

	public void setSalesOrderNumber(String salesOrderNumber) {
		this.salesOrderNumber = salesOrderNumber;
	}

	public String getServicePointCode() {
		return servicePointCode;
	}

	public void setServicePointCode(String servicePointCode) {
		this.servicePointCode = servicePointCode;
	}

	public Long getSalesOrderId() {
		return salesOrderId;
	}

	public void setSalesOrderId(Long salesOrderId) {
		this.salesOrderId = salesOrderId;
	}

}
