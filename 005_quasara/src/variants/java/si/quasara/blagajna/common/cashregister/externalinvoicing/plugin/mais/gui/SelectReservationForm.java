/*
 * Lets the user pick a guest reservation from a searchable table, with a numeric keypad docked on
 * the east side. The OK button is enabled only while a table row is selected. Both OK and a
 * double-click on a row lead to the action command FidelityReservationSelected. Actions from the
 * inner table form and from the OK/cancel buttons are wrapped in ForwardingActionListener(this),
 * with this panel as the target. Listeners of this panel are kept in the JComponent listenerList.
 * The chosen Guest is read through getSelectedData.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.Guest;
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

public class SelectReservationForm extends JPanel implements ActionComponent {

	private ReservationsTableForm reservationsTableForm;

	public SelectReservationForm() {
		setLayout(new BorderLayout(10, 10));

		reservationsTableForm = new ReservationsTableForm();
		// Wraps the inner form's actions, such as the double-click command, in a
		// ForwardingActionListener aimed at this panel.
		reservationsTableForm.addActionListener(new ForwardingActionListener(this));
		add(reservationsTableForm);

		// Declared final so the anonymous selection listener below can capture it.
		final JOkCancel okCancel = new JOkCancel();
		okCancel.setOkActionCommand("FidelityReservationSelected");
		// Starts disabled because the table begins with no selection.
		okCancel.setOkEnabled(false);
		// Listens on the view selection model, so OK follows the selected row as the table shows
		// it, and every selection change re-checks whether an object is selected.
		reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
			}
		});
		okCancel.addActionListener(new ForwardingActionListener(this));
		// The OK/cancel pair is placed among the table's special action buttons, not directly on
		// this panel.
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
		// Stores the listener in JComponent's protected listenerList under ActionListener.class;
		// removeActionListener takes it out of the same list.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	private class ReservationsTableForm extends JTableAndEditForm<DummyForm<Guest>, Guest> {

		public ReservationsTableForm() {
			// A SelectReservationFilterForm is passed in along with a fresh JSuperTable. The title
			// text comes from I18n with an English default.
			super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable(), new SelectReservationFilterForm(), false, false, false, false);
			disableExportingAndPrinting();
			setNavigationPanelEnabled(false);
			getSuperTable().setTableColumnProviders(createTableColumnProviders());
			getSelectedData();
		}

		/**
		 * Uses si.quasara.common.i18n.I18n by its full name, a different class from the I18n
		 * imported at the top.
		 */
		@Override protected void showNoResultsMessageDialog() {
			MgOptionPane.showMessageDialog(
					ReservationsTableForm.this,
					si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
					si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"), MgOptionPane.MessageType.INFORMATION_MESSAGE);
		}

		/**
		 * Double-clicking a row fires the same command as the OK button, so listeners treat both
		 * the same way.
		 */
		@Override protected void handleRowDoubleClicked() {
			fireActionPerformed("FidelityReservationSelected");
		}

		/**
		 * Each column reads a Guest property path. The credit limit column has the id creditLimit
		 * but reads the property limit. Arrival and departure use a zero-padded short date
		 * renderer.
		 */
		private List<? extends TableColumnProvider> createTableColumnProviders() {
			return Arrays.asList(
					new PropertyPathTableColumnProvider("roomNumber", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "roomNumber"),
					new PropertyPathTableColumnProvider("name", I18n.i18n("SelectReservationForm.FirstNameColumn", "Name"), String.class, "name"),
					new PropertyPathTableColumnProvider("remark", I18n.i18n("SelectReservationForm.RemarkColumn", "Remark"), String.class, "remark"),
					new PropertyPathTableColumnProvider("meals", I18n.i18n("SelectReservationForm.MealsColumn", "Meals"), String.class, "meals"),
					new PropertyPathTableColumnProvider("arrival", I18n.i18n("SelectReservationForm.ArrivalDateColumn", "Date of arrival"), Date.class, "arrival",
							new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
					new PropertyPathTableColumnProvider("departure", I18n.i18n("SelectReservationForm.DepartureDateColumn", "Date of departure"), Date.class, "departure",
							new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
					new PropertyPathTableColumnProvider("vip", I18n.i18n("SelectReservationForm.VipColumn", "Vip"), Integer.class, "vip"),
					new PropertyPathTableColumnProvider("creditLimit", I18n.i18n("SelectReservationForm.CreditLimitColumn", "Credit limit"), Integer.class, "limit")

			);
		}

		@Override protected DummyForm<Guest> createEditForm() {
			return null;
		}
	}

}
