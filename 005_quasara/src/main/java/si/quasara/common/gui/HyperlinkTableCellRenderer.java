package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.common.gui.renderer.PaddableTableCellRenderer;

public abstract class HyperlinkTableCellRenderer<ROWDATA> extends PaddableTableCellRenderer {
	/**
	 * Gets the table cell renderer component. If <code>row</code> is the lead selection row, then text is decorated
	 * as a HTML hyperlink. Selected cells with text get a hand cursor.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Only the lead selection row is shown as a link; other rows keep plain text.
		Object text = getText(value);
		if (value != null && text != null) {
			if (table.getSelectionModel().getLeadSelectionIndex() == row) {
				text = "<html><a href=\"\">" + getText(value) + "</a>";
			}
		}
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		// The renderer is shared, so the cursor is reset explicitly for cells without a link.
		if (isSelected && label.getText() != null && !label.getText().isEmpty()) {
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			label.setCursor(Cursor.getDefaultCursor());
		}
        return label;
	}

	protected Object getText(Object value) {
		return value;
	}

	public abstract void actionPerformed(JSuperTable table, ROWDATA rowData, int row, int prevClickRow, Object object);

	/**
	 * Ali je tocka nad povezavo, upostevajoc poravnavo in robove.
	 * @param cellRect velikost celice
	 * @param point tocka klika
	 */
	public boolean isPointOverLink(Rectangle cellRect, Point point) {
		// Uses the renderer's current preferred size and insets, so call it right after rendering
		// that cell. The point is relative to the cell's origin. E.g. cell width 200, preferred
		// 80, insets 2: right-aligned the link spans x 122 to 198, left-aligned 2 to 78.
		if (getHorizontalAlignment() == SwingConstants.RIGHT) {
			return cellRect.width - getPreferredSize().width + getInsets().left < point.x && point.x < cellRect.width - getInsets().right;
		} else {
			return getInsets().left < point.x && point.x < getPreferredSize().width - getInsets().right;
		}
	}
}
