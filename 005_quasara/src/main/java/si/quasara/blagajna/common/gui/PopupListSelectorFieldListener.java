package si.quasara.blagajna.common.gui;

import java.util.EventListener;

/**
 * Provides event notification for {@link PopupListSelectorField}.
 */

public interface PopupListSelectorFieldListener extends EventListener {

	/**
	 * Called from widget when an item in model is selected.
	 *
	 * @param selectedItem Item that is selected and active in model.
	 */
	void valueChanged(Object selectedItem);
}
