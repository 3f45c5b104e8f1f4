/*
 * Tab widget that sends page, text, icon, size, orientation and selection commands to the
 * frontend. It keeps each page's text and icon in two lists indexed by tab position. A
 * tab-selected event from the frontend is passed to every TabListener. Pages are only ever
 * appended, so a tab's index stays fixed once added.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.ArrayList;
import java.util.List;

import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.TabOrientation;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;

/**
 * Tabbed component, able to hold widgets on separate pages. The text and icon
 * of each tab are kept, and the orientation can be set.
 * 
 *
 */
public class TabWidget extends Widget {

	private static final int TAB_SELECTED = 0x30;

	/**
	 * Parallel lists: entry i holds tab i's icon and text, and they grow together only in
	 * addTabPage.
	 */
	private List<Icon> tabIcons = new ArrayList<Icon>();
	private List<String> tabTexts = new ArrayList<String>();

	public TabWidget() {
		super(WidgetType.TAB_WIDGET);
	}

	public void setOrientation(TabOrientation orientation) {
		sendCommand(FrontendCommand.setOrientation(address, orientation));
	}

	public void addTabPage(String tabText) {
		addTabPage(null, tabText);
	}

	public void addTabPage(Icon icon, String tabText) {
		// The new page's index is the size before adding. For example, with two pages the new one
		// is 2.
		int tabIndex = tabTexts.size();
		tabTexts.add(tabText);
		tabIcons.add(icon);
		sendCommand(FrontendCommand.addTabPage(address, tabText));
		if(icon != null) {
			// The icon is sent only after the add-page command, so the frontend already has the
			// page it refers to.
			setTabIcon(tabIndex, icon);
		}
	}

	public void selectTabPage(int tabIndex) {
		// Only the frontend is told. The lists are unchanged and no TabListener is notified by
		// this call.
		sendCommand(FrontendCommand.selectTabPage(address, tabIndex));
	}

	public void setTabText(int tabIndex, String tabText) {
		// List.set throws IndexOutOfBoundsException for an index with no page, before any command
		// is sent.
		tabTexts.set(tabIndex, tabText);
		sendCommand(FrontendCommand.setTabText(address, tabIndex, tabText));
	}

	public void setTabSize(int tabIndex, int size) {
		sendCommand(FrontendCommand.setTabSize(address, tabIndex, size));
	}

	public void setTabIcon(int tabIndex, Icon icon) {
		tabIcons.set(tabIndex, icon);
		if(icon == null) {
			sendCommand(FrontendCommand.clearTabIcon(address, tabIndex));
		} else {
			sendCommand(FrontendCommand.setTabIcon(address, tabIndex, icon.getImageId()));
		}
	}

	/**
	 * The frontend is told and the tabIcons entry is cleared, like setTabIcon with a null icon.
	 */
	public void clearTabIcon(int tabIndex) {
		tabIcons.set(tabIndex, null);
		sendCommand(FrontendCommand.clearTabIcon(address, tabIndex));
	}

	public void createWidgetInPage(int tabIndex, Widget widget) {
		sendCommand(FrontendCommand.createWidgetInPage(address, tabIndex, widget));
	}

	@Override
	public void parseEvent(ArgReader reader)
			throws EventParseException {
		int command = reader.readByte();
		if(command == TAB_SELECTED) {
			// The tab index arrives as a single byte.
			fireTabSelected(reader.readByte());
		}
	}

	private void fireTabSelected(int tabIndex) {
		for (HermesListener listener : listenerList) {
			if(listener instanceof TabListener) {
				TabListener tabListener = (TabListener) listener;
				tabListener.tabSelected(tabIndex);
			}
		}
	}

	/**
	 * Get tab text, <code>null</code> if not set.
	 * 
	 */
	public String getTabText(int tabIndex) {
		// The index must be that of an added page. Otherwise List.get throws.
		return tabTexts.get(tabIndex);
	}

	/**
	 * Get tab icon, <code>null</code> if not set.
	 * 
	 */
	public Icon getTabIcon(int tabIndex) {
		return tabIcons.get(tabIndex);
	}

}
