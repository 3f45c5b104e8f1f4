/*
 * Renders an Action as a one-column list row that holds only the action's text.
 */
package si.quasara.mobile.orderman.sol.gui;

import si.quasara.mobile.orderman.sol.table.RecordRenderer;

public class ActionRecordRenderer implements RecordRenderer<Action> {

	@Override
	public Object[] render(Action action) {
		return new Object[] {action.getText()};
	}

}
