/*
 * Holds the settings of a delivery-order integration, serialized by Jackson directly from fields
 * while ignoring getters and setters. Unknown JSON properties are skipped on reading. The flags
 * are nullable Boolean fields, so a key missing from the JSON stays null, and the getters then
 * supply a default: true for the payment flag and false for the other two.
 */
package si.quasara.blagajna.common.workstation.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import si.quasara.common.util.ObjectUtils;

@JsonAutoDetect(
	fieldVisibility = Visibility.ANY,
	getterVisibility = Visibility.NONE,
	setterVisibility = Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WoltSettings {

	/**
	 * The key and venue id have no default and are null when absent from the JSON.
	 */
	private String orderApiKey;
	private String venueId;
	private Boolean addWoltPayment;
	private Boolean showDeliveryLocation;
	private Boolean issueInvoiceWhenOrderReceived;

	public void setOrderApiKey(String orderApiKey) {
		this.orderApiKey = orderApiKey;
	}

	public void setVenueId(String venueId) {
		this.venueId = venueId;
	}

	public void setAddWoltPayment(boolean addWoltPayment) {
		this.addWoltPayment = addWoltPayment;
	}
	
	public void setShowDeliveryLocation(Boolean showDeliveryLocation) {
		this.showDeliveryLocation = showDeliveryLocation;
	}

	public void setIssueInvoiceWhenOrderReceived(boolean issueInvoiceWhenOrderReceived) {
		this.issueInvoiceWhenOrderReceived = issueInvoiceWhenOrderReceived;
	}

	public String getOrderApiKey() {
		return orderApiKey;
	}

	public String getVenueId() {
		return venueId;
	}

	/**
	 * A missing value reads as true, so the payment is added unless it was explicitly set to
	 * false.
	 */
	public boolean isAddWoltPayment() {
		return ObjectUtils.coalesce(addWoltPayment, true);
	}
	
	/**
	 * Although this returns a Boolean object, the coalesce to false means it never returns null.
	 */
	public Boolean isShowDeliveryLocation() {
		return ObjectUtils.coalesce(showDeliveryLocation, false);
	}

	public boolean isIssueInvoiceWhenOrderReceived() {
		return ObjectUtils.coalesce(issueInvoiceWhenOrderReceived, false);
	}


}
