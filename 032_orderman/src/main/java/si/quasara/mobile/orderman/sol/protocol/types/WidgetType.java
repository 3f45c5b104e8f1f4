/*
 * Lists widget types with their numeric codes. Codes 0 to 7 run without gaps, while the rest start
 * at 0x40 and have gaps.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * Enumerates available widget types.
 * 
 * 
 */
public enum WidgetType {
	LABEL(0),
	BUTTON(1),
	TOGGLE_BUTTON(2),
	PANEL(3),
	KEYBOARD(4),
	RADIO_BUTTON(5),
	CHECK_BOX(6),
	TAB_WIDGET(7),
	DROP_DOWN_MENU(0x40),
	LIST(0x44),
	TEXT_BOX(0x45),
	PROGRESS_BAR(0x46),
	TOUCH_AND_PAINT(0x50),
	FAX_WIDGET(0x51);
	
	private int code;
	
	WidgetType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
