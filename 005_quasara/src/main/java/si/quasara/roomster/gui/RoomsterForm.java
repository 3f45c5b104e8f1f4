/*
 * Puts the room grid in the centre and a legend below it. The legend has one label per RoomStatus
 * value, showing the constant's name on the colour from RoomButton.getColor.
 */
package si.quasara.roomster.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main window content: the room grid and a legend of the colours.
 */
public class RoomsterForm extends JPanel {

	public RoomsterForm() {
		setLayout(new BorderLayout());
		add(new RoomPanel(), BorderLayout.CENTER);
		add(createLegend(), BorderLayout.SOUTH);
	}

	private JPanel createLegend() {
		JPanel legend = new JPanel();
		for (RoomStatus roomStatus : RoomStatus.values()) {
			JLabel label = new JLabel(roomStatus.name());
			// A JLabel paints no background unless it is opaque, so without this the colour would
			// not show.
			label.setOpaque(true);
			label.setBackground(RoomButton.getColor(roomStatus));
			legend.add(label);
		}
		return legend;
	}
}
