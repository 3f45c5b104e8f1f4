package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.ArrayList;
import java.util.List;

import si.quasara.mobile.orderman.sol.gui.Action;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Drop down menu.
 * 
 */
public class DropDownMenu extends Widget {

	/**
	 * An item from the list was selected.
	 */
	public static final int ITEM_SELECTED = 1;

	/**
	 * Drop down menu items list. Cleared when {@link #clear()} is called.
	 */
	private List<Action> items = new ArrayList<Action>();

	/**
	 * Creates a drop down menu.
	 */
	public DropDownMenu() {
		super(WidgetType.DROP_DOWN_MENU);
	}

	@Override
	public void parseEvent(ArgReader reader) throws EventParseException {
		int event = reader.readByte();
		if(event == ITEM_SELECTED) {
			int itemIndex = reader.readByte();
			// The index is a position in items, so the local order must match the client's. An
			// unknown index throws IndexOutOfBoundsException.
			Action menuItem = this.items.get(itemIndex);
			menuItem.perform();
		}
	}

	/**
	 * Clears the drop down menu.
	 */
	public void clear() {
		sendCommand(FrontendCommand.clearDropDown(address));
		// The client and the local list are cleared together so their indexes stay aligned.
		items.clear();
	}

	/**
	 * Adds a menuItem to the drop down menu.
	 * 
	 * @param menuItem
	 */
	public void addMenuItem(Action menuItem) {
		items.add(menuItem);
		sendCommand(FrontendCommand.addMenuItem(address, menuItem.getText()));
	}

	/**
	 * Enables or disables a drop down menu item.
	 * 
	 * @param menuItem
	 * @param enabled
	 */
	public void setMenuItemEnabled(Action menuItem,boolean enabled) {
		// An action not in the list gives index -1, which is sent as is.
		setMenuItemEnabled(items.indexOf(menuItem), enabled);
	}
	
	/**
	 * Enables or disables a drop down menu item by its index.
	 * 
	 * @param itemIndex
	 * @param enabled
	 */
	public void setMenuItemEnabled(int itemIndex, boolean enabled) {
		sendCommand(FrontendCommand.enableMenuItem(address, itemIndex, enabled));
	}
}
