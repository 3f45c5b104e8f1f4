/*
 * Panel listing the given ReservationRectangles in a single-selection list. Each entry is rendered
 * as the requester name, the status in parentheses and, when set, the localized date interval. A
 * double click on a selected entry goes through okCancel.doOkClick, the same path as pressing OK.
 * Listeners added here are registered directly on the OK/Cancel buttons, and
 * getReservationRectangle reads the selection after they fire.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import si.quasara.blagajna.common.gui.JOkCancel;

/**
 * Lets the user choose one of several overlapping reservations. The first one starts selected; a
 * double click chooses at once. OK and Cancel fire "OK" and "Cancel".
 */
public class ReservationSelectionForm extends JPanel {

	private final JList reservationList;
	private final JOkCancel okCancel;

	public ReservationSelectionForm(List<ReservationRectangle> reservationRectangles) {
		super(new BorderLayout(0, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		reservationList = new JList(reservationRectangles.toArray());
		reservationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With an empty input list there is no index 0, so nothing is selected and
		// getReservationRectangle returns null.
		reservationList.setSelectedIndex(0);
		reservationList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The list is built only from ReservationRectangles, so the cast holds; the text
				// below is then handed to the default renderer in place of the object.
				ReservationRectangle rectangle = (ReservationRectangle) value;
				// Example: requester name N, status S and no interval render as "N (S)"; with an
				// interval, a space and its localized text are appended.
				String text = rectangle.getRequesterName() + " (" + rectangle.getReservationStatus() + ")"
						+ (rectangle.getDateInterval() == null ? "" : " " + rectangle.getDateInterval().toLocalizedString());
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		okCancel = new JOkCancel();
		reservationList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Requiring a selected value keeps a double click on an empty list from confirming
				// with nothing chosen.
				if (e.getClickCount() == 2 && reservationList.getSelectedValue() != null) {
					okCancel.doOkClick();
				}
			}
		});
		add(new JScrollPane(reservationList), BorderLayout.CENTER);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(okCancel, BorderLayout.EAST);
		add(southPanel, BorderLayout.SOUTH);
	}

	public ReservationRectangle getReservationRectangle() {
		// Returns null when nothing is selected, so callers must check before use.
		return (ReservationRectangle) reservationList.getSelectedValue();
	}

	public void addActionListener(ActionListener listener) {
		// Listeners go straight to the buttons, so one listener receives both the OK and the
		// Cancel events and has to tell them apart.
		okCancel.addActionListener(listener);
	}
}
