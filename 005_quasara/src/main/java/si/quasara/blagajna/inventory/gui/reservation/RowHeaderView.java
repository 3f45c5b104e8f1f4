/*
 * Builds a vertical strip of labels, one per row name in list order, stacked in a single-column
 * grid that is pinned to the top of the panel. Each label's preferred height is read from the
 * graph form's view panel slot height, so the header rows stay the same height as the graph rows.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.common.gui.MgLineBorder;

public class RowHeaderView extends JPanel {

	
	public static final int ADDITIONAL_SPACE = 20;
	
	
	public RowHeaderView(final ReservationsGraphForm reservationsGraphForm, List<String> rowNames) {
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
		int rows = rowNames.size();
		int row = 0;
		for (String rowName : rowNames) {
			// The height is fetched each time layout asks for it, so a change in slot height shows
			// after the next relayout. The width still comes from the label's own text.
			JLabel label = new JLabel(rowName) {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(
						super.getPreferredSize().width,
						reservationsGraphForm.getViewPanel().getSlotHeight());
				}
			};
			// The fourth border argument is true only for the last label (row == rows - 1), so
			// that label alone gets a different edge from the others.
			label.setBorder(BorderFactory.createCompoundBorder(
				new MgLineBorder(Color.GRAY, true, false, row == rows - 1, false),
				BorderFactory.createEmptyBorder(0, 5, 0, 5)));			 
			panel.add(label);
			row++;
		}
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		setLayout(new BorderLayout());
		// BorderLayout.NORTH keeps the grid at its preferred height instead of stretching the
		// labels to fill the panel.
		add(panel, BorderLayout.NORTH);         
	}
	
	
}
