/*
 * Holds the inputs a membership rule set is checked against: the purchase time, the number of
 * consumptions and the current time.
 */
package si.quasara.blagajna.card;

import java.util.Date;

public class MembershipRuleContext {
	
	private Date purchasedTimestamp;
	private Date timestamp;
	private Integer noOfConsumptions;
	
	/**
	 * The timestamp is fixed at construction. Passing a null consumption count throws
	 * NullPointerException when it is unboxed.
	 */
	public MembershipRuleContext(Date purchasedTimestamp, Long noOfConsumptions) {
		this.purchasedTimestamp = purchasedTimestamp;
		this.noOfConsumptions = noOfConsumptions.intValue();
		this.timestamp = new Date();
	}
	
	public Date getPurchasedTimestamp() {
		return purchasedTimestamp;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public Integer getNoOfConsumptions() {
		return noOfConsumptions;
	}

}
