package si.quasara.blagajna.device.ibutton;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

/**
 * One instance is shared by all listeners of a single firing; once consumed, later listeners don't
 * receive it.
 */
public class IButtonEvent {

	private String buttonCode;
	
	private boolean consumed;
	
	public IButtonEvent(String buttonCode) {
		if (Party.defaultParty().isMNZ()) {
			buttonCode = StringUtils.getLastCharacters(buttonCode, 12); // keep only the last 12 characters
		}
		
		this.buttonCode = buttonCode;
	}
	
	public String getButtonCode() {
		return buttonCode;
	}
	
	/**
	 * Should we pass this event to other listeners?
	 */
	public boolean isConsumed() {
		return consumed;
	}
	
	public void consume() {
		this.consumed = true;
	}
}
