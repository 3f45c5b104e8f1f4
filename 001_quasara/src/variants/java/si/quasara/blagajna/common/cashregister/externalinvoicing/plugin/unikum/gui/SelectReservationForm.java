/*
 * Swing panel that lets the user choose a guest reservation from a filterable table and reports
 * the choice as an action event. The inner ReservationsTableForm shows registration code, room
 * number and guest name. Its double-click and the OK button both fire "UnikumReservationSelected",
 * and all events are forwarded to listeners registered on this panel. A caller reads the chosen
 * Guest with getSelectedData once that event arrives; a numeric keypad sits on the east side.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.Guest;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class SelectReservationForm extends JPanel implements ActionComponent {
	
	private ReservationsTableForm reservationsTableForm;
	
	public SelectReservationForm() {
		setLayout(new BorderLayout(10, 10));
		
		reservationsTableForm = new ReservationsTableForm();
		// Events from the table form are re-fired from this panel, so callers need to register
		// only here.
		reservationsTableForm.addActionListener(new ForwardingActionListener(this));
		add(reservationsTableForm);
		
		final JOkCancel okCancel = new JOkCancel();
		okCancel.setOkActionCommand("UnikumReservationSelected");
		// OK starts disabled; the selection listener enables it only while a row is selected, so
		// OK can't fire with no guest chosen.
		okCancel.setOkEnabled(false);
		reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
			}
		});
		// Both OK and cancel commands are forwarded, so listeners must check the action command.
		okCancel.addActionListener(new ForwardingActionListener(this));
		// The OK/Cancel pair is placed among the table's own action buttons rather than in a
		// separate panel.
		reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);
		
		JPanel numPadJPanel = new JPanel(new BorderLayout());
		numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
		add(numPadJPanel, BorderLayout.EAST);
	}
	
	public Guest getSelectedData() {
		return reservationsTableForm.getSelectedData();
	}
	
	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in the component's listenerList under ActionListener.class, and
		// removeActionListener takes them out of the same list.
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	private class ReservationsTableForm extends JTableAndEditForm<DummyForm<Guest>, Guest> {
		public ReservationsTableForm() {
			// The filter form supplies the search criteria; when a search finds nothing,
			// showNoResultsMessageDialog below informs the user.
			super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable(), new SelectReservationFilterForm(), false, false, false, false);
			disableExportingAndPrinting();
			setNavigationPanelVisible(false);
			getSuperTable().setTableColumnProviders(createTableColumnProviders());
			getSelectedData();
		}
		
		@Override
		protected void showNoResultsMessageDialog() {
			MgOptionPane.showMessageDialog(
					this, 
					si.quasara.common.i18n.I18n
					.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."), 
					si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
					MgOptionPane.MessageType.INFORMATION_MESSAGE
			);
		}

		@Override
		protected DummyForm<Guest> createEditForm() {
			// No edit form is created, because the table is used only for selection.
			return null;
		}

		@Override
		protected void handleRowDoubleClicked() {
			// A double-click fires the same command as OK, so listeners treat it as a confirmed
			// selection.
			fireActionPerformed("UnikumReservationSelected");
		}
		
		private List<? extends TableColumnProvider> createTableColumnProviders() {
			// Each provider reads the named Guest property as a String; the list order sets the
			// column order: registration code, room number, name.
			return Arrays.asList(
				new PropertyPathTableColumnProvider("registrationCode", I18n.i18n("SelectReservationForm.RegistrationCode", "MealRegistration Code"), String.class, "registrationCode"),
				new PropertyPathTableColumnProvider("roomNumber", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "roomNumber"),
				new PropertyPathTableColumnProvider("guestName", I18n.i18n("SelectReservationForm.FirstNameColumn", "Name"), String.class, "guestName")
			);
		}
	}
}
