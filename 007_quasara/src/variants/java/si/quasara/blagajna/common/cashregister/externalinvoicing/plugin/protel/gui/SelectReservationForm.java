/*
 * Shows Protel reservations in a filterable table with a numeric keypad on the right, and lets the
 * user pick one row. The OK button starts disabled, and a selection listener turns it on only
 * while a row is selected. OK and Cancel events, and the table form's own action events, go to
 * ForwardingActionListener objects built on this panel, and outside listeners register through
 * addActionListener. OK and a double-click on a row both use the command
 * "ProtelReservationSelected". The caller then reads the chosen row through getSelectedData.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelReservation;
import si.quasara.blagajna.common.data.Money;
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
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Implements ActionComponent so that the dialog owning this panel can register for the selection
 * and cancel events.
 */
public class SelectReservationForm extends JPanel implements ActionComponent {
	/**
	 * The embedded table form. It is the only place the selected reservation is read from.
	 */
	private ReservationsTableForm reservationsTableForm;
	
	public SelectReservationForm() {
		super();
		// The table form is added without a constraint, so it takes the CENTER region, and the
		// keypad sits in EAST with 10-pixel gaps between them.
		setLayout(new BorderLayout(10, 10));
		reservationsTableForm = new ReservationsTableForm();
		// Action events raised by the table form, such as the double-click command, go to a
		// listener built on this panel.
		reservationsTableForm.addActionListener(new ForwardingActionListener(SelectReservationForm.this));
		add(reservationsTableForm);
		
		final JOkCancel okCancel = new JOkCancel();
		okCancel.setOkActionCommand("ProtelReservationSelected");
		// OK stays disabled until a row is chosen, so the OK command is not raised while
		// getSelectedData has nothing to return.
		okCancel.setOkEnabled(false);
		// The listener is on the view selection model, so any change to the selection in the view
		// re-checks the OK state.
		reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				// Clearing the selection makes getSelectedObject return null, which disables OK
				// again.
				okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
			}
		});
		okCancel.addActionListener(new ForwardingActionListener(SelectReservationForm.this));
		// OK/Cancel is placed among the table's special action buttons instead of in its own
		// panel.
		reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);
		
		// The keypad is put in the NORTH of a wrapper panel so it keeps its preferred height
		// instead of stretching to the full height of the EAST region.
		JPanel numPadJPanel = new JPanel(new BorderLayout());
		numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
		add(numPadJPanel, BorderLayout.EAST);
	}
	
	public ProtelReservation getSelectedData() {
		return reservationsTableForm.getSelectedData();
	}
	
	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are stored in the inherited JComponent listenerList under the ActionListener
		// key, paired with removeActionListener below.
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * A selection-only table form: exporting, printing and the navigation panel are turned off,
	 * and no edit form is created.
	 */
	private class ReservationsTableForm extends JTableAndEditForm<DummyForm<ProtelReservation>, ProtelReservation> {
		@SuppressWarnings("unchecked")
		public ReservationsTableForm() {
			super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable<ProtelReservation>(), new SelectReservationFilterForm(), false, false, false, false);
			disableExportingAndPrinting();
			setNavigationPanelVisible(false);
			// The raw List cast lets the wildcard-typed provider list be passed to the table. The
			// unchecked conversion is covered by the constructor's SuppressWarnings.
			getSuperTable().setTableColumnProviders((List)createTableColumnProviders());
			getSelectedData();
		}
		
		@Override
		protected void showNoResultsMessageDialog() {
			// Called when a search with the filter form returns no rows, and shows an information
			// dialog instead of an empty table.
			MgOptionPane.showMessageDialog(this, si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
					si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"), MgOptionPane.MessageType.INFORMATION_MESSAGE);
		}
		
		@Override
		protected void handleRowDoubleClicked() {
			// A double-click sends the same command as OK, so listeners treat both gestures the
			// same way.
			fireActionPerformed("ProtelReservationSelected");
		}
		
		/**
		 * Each column id matches the reservation property it reads. Both date columns use the
		 * zero-padded short date format, and balance and credit limit are typed as Money.
		 */
		private List<? extends TableColumnProvider> createTableColumnProviders() {
			return Arrays.asList(
					new PropertyPathTableColumnProvider("room", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "room"),
					new PropertyPathTableColumnProvider("firstName", I18n.i18n("SelectReservationForm.FirstNameColumn", "First name"), String.class, "firstName"),
					new PropertyPathTableColumnProvider("lastName", I18n.i18n("SelectReservationForm.LastNameColumn", "Last name"), String.class, "lastName"),
					new PropertyPathTableColumnProvider("companyName", I18n.i18n("SelectReservationForm.CompanyNameColumn", "Company"), String.class, "companyName"),
					new PropertyPathTableColumnProvider("arrival", I18n.i18n("SelectReservationForm.ArrivalDateColumn", "Date of arrival"), 
						Date.class, "arrival", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
					new PropertyPathTableColumnProvider("departure", I18n.i18n("SelectReservationForm.DepartureDateColumn", "Date of departure"), 
						Date.class, "departure", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
					new PropertyPathTableColumnProvider("balance", I18n.i18n("SelectReservationForm.BalanceColumn", "Balance"), Money.class, "balance"),
					new PropertyPathTableColumnProvider("creditLimit", I18n.i18n("SelectReservationForm.CreditLimitColumn", "Credit limit"), Money.class, "creditLimit")
			);
		}
		
		@Override
		protected DummyForm<ProtelReservation> createEditForm() {
			return null;
		}
	}
}
