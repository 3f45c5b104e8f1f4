/*
 * Subscription actions coded 1 and 2, with lookup by code.
 */
package si.quasara.mypos.data;

public enum SubscribeAction {
    SUBSCRIBE(1),
    CANCEL_SUBSCRIPTION(2);
	
	private int code;

	SubscribeAction(int code) {
        this.code = code;
    }
	
	public int getCode() {
        return code;
    }
	
	public static SubscribeAction get(int code) {
		for(SubscribeAction subscribeAction : SubscribeAction.values()) {
			if(subscribeAction.getCode() == code) {
				return subscribeAction;
			}
		}
		
		// Codes other than 1 or 2, including 0, throw IllegalArgumentException.
		throw new IllegalArgumentException("Unknown action for code " + code);
	}
}
