/*
 * Renders each cell as a hyperlink with the same fixed text in every row. A click runs, through
 * ProgramHyperlink, the command a subclass builds from that row's data.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.gui.ProgramHyperlink;

public abstract class ProgramHyperlinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

	private String text;

	protected ProgramHyperlinkTableCellRenderer(String text) {
		super();
		this.text = text;
	}

	@Override
	public void actionPerformed(JSuperTable superTable, ROWDATA row, int modelRowIndex, int col, Object cellValue) {
		String cmd = getCmd(row);
		ProgramHyperlink.executeCommand(cmd);
	}

	protected abstract String getCmd(ROWDATA row);

	@Override
	protected Object getText(Object cellValue) {
		return text;
	}
}
