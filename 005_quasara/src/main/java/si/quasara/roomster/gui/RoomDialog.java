/*
 * Modal dialog for one room, with a card panel at the top, the room's bookings in the middle and
 * its card events at the bottom. Bookings are read from BookingManager into one list model.
 * showBookings rebuilds that model after construction and after each button action, so the list
 * follows every change made here. The events list is filled once, when the dialog is built, and is
 * not refreshed while the dialog stays open. Dates in both lists pass through the same
 * null-tolerant format helper.
 */
package si.quasara.roomster.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import si.quasara.common.data.DateInterval;
import si.quasara.common.date.Clock;
import si.quasara.roomster.model.OccupancyManager;
import si.quasara.roomster.model.booking.BookingManager;
import si.quasara.roomster.model.booking.RoomBooking;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.event.CardEvent;

/**
 * A room's cards and events. A card entered here opens the room from now on, until the room's
 * cards are removed.
 */
public class RoomDialog extends JDialog {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	private final RoomNumber roomNumber;
	private final DefaultListModel<String> bookingsModel = new DefaultListModel<String>();

	public RoomDialog(JFrame owner, RoomNumber roomNumber) {
		// The third argument makes the dialog modal, so it blocks input to the owner frame until
		// it is closed.
		super(owner, "Soba " + roomNumber, true);
		this.roomNumber = roomNumber;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout(5, 5));
		add(createCardPanel(), BorderLayout.NORTH);
		add(new JScrollPane(new JList<String>(bookingsModel)), BorderLayout.CENTER);
		add(new JScrollPane(new JList<String>(createEventsModel())), BorderLayout.SOUTH);
		// First fill of the bookings list. The model is already attached to its JList, so the rows
		// appear without further wiring.
		showBookings();
	}

	private JPanel createCardPanel() {
		final JTextField cardField = new JTextField(16);
		JButton associateButton = new JButton("Dodeli kartico");
		associateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The card text is trimmed before CardNumber.valueOf, and the association interval
				// is built from the current Clock time rather than a date the user enters.
				BookingManager.getInstance().associateCardWithRoom(CardNumber.valueOf(cardField.getText().trim()), roomNumber,
						DateInterval.from(Clock.now()));
				cardField.setText("");
				showBookings();
			}
		});
		JButton removeButton = new JButton("Odstrani kartice");
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BookingManager.getInstance().removeAssociations(roomNumber);
				showBookings();
			}
		});
		JPanel panel = new JPanel();
		panel.add(new JLabel("Kartica:"));
		panel.add(cardField);
		panel.add(associateButton);
		panel.add(removeButton);
		return panel;
	}

	private void showBookings() {
		// Clearing first means repeated calls replace the rows instead of appending duplicates.
		bookingsModel.clear();
		for (RoomBooking booking : BookingManager.getInstance().getRoomBookings(roomNumber)) {
			bookingsModel.addElement(booking.getCardNumber() + ": " + format(booking.getDateInterval().getFromDate())
					+ " - " + format(booking.getDateInterval().getToDate()));
		}
	}

	private DefaultListModel<String> createEventsModel() {
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (CardEvent event : OccupancyManager.getInstance().getEventsForRoom(roomNumber)) {
			model.addElement(format(event.getTimestamp()) + " " + event.getDescription() + " " + event.getCardNumber());
		}
		return model;
	}

	/**
	 * A null date, for example a missing interval end, prints as an empty string instead of
	 * reaching the formatter.
	 */
	private static String format(Date date) {
		return date == null ? "" : DATE_FORMAT.format(date);
	}
}
