/*
 * Combo box listing the parsers from PersonRowParsersProvider, each shown by its format name;
 * getParser returns the selected one.
 */
package si.quasara.common.gui;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.person.PersonRowParsersProvider;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class CsvRowParserComboBox extends MgComboBox {
	private MyListCellRenderer renderer = new MyListCellRenderer();

	public CsvRowParserComboBox() {
		addItems(PersonRowParsersProvider.getParsers());
		setRenderer(renderer);
	}

	private class MyListCellRenderer extends MgListCellRenderer {
		@Override public String getDisplayedText(Object value, int index) {
			// The cast holds as long as only the constructor adds items, all of them RowParsers.
			RowParser parser = (RowParser) value;
			return parser.getFormatName();
		}
	}

	public RowParser getParser() {
		// The selection from MgComboBox.getData, cast to RowParser.
		return (RowParser) getData();
	}

}
