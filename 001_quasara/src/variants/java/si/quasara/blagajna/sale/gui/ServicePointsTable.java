/*
 * Edits service points in a table with a detail form and adds row actions on top of the base
 * table-and-form behaviour. Join takes a second point from the same service area and moves its
 * sales orders onto the selected point in one transaction on the list session. It then renames the
 * absorbed point and removes it from the table. Hardcoded users also get a multi-record edit with
 * a rename action that runs find-and-replace on names in a separate session. Delete is disabled
 * for points that belong to the Wolt integration.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.wolt.WoltServicePointProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.ReplaceDialog;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ServicePointsTable extends JTableAndEditForm<ServicePointForm, ServicePoint> {

	public ServicePointsTable() {
		super(I18n.i18n("ServicePointsTable.Title", "Service points"), new JSuperTable(getTableColumnProviders()));

		SuperTableAction joinAction =
				new SuperTableAction(ActionGroup.EDIT,
						I18n.actionI18n("ServicePointsTable.JoinButton", "Join", "", "Join with another service point"), true, false, false) {
					@Override
					public void performAction(ActionEvent e) {
						joinServicePoints();
					}
				};
		getSuperTable().addRowAction(joinAction);
		getSuperTable().setRowMovingEnabled(true);

		if (User.currentUser().isHardcoded()) {
			EditMultipleServicePointsAction editMultipleRecordsAction = new EditMultipleServicePointsAction();
			editMultipleRecordsAction.addAction(new ReplaceInNameAction());
			getSuperTable().addRowAction(editMultipleRecordsAction);
		}

		setNavigationPanelVisible(false);
	}

	/**
	 * Asks for a partner point and, after confirmation, merges it into the selected one: the
	 * selected point survives and the chosen one gives up its orders.
	 */
	private void joinServicePoints() {
		ServicePoint servicePoint = getSuperTable().getSelectedObject();
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new MgLabel(I18n.i18n("ServicePointsTable.ServicePointSelector.Message", "Select the service point to be joined")), BorderLayout.NORTH);
		// Candidates are the other points of the selected point's area; the remove acts on this
		// new list, not on the area's own collection.
		List<ServicePoint> points = new ArrayList<>(servicePoint.getServiceArea().getServicePoints());
		points.remove(servicePoint);
		final MgComboBox comboBox = new MgComboBox(points.toArray());
		comboBox.setRenderer(MgListCellRenderer.createNameRenderer());
		// Starts empty so the user must choose; an OK without a choice is caught below.
		comboBox.setSelectedItem(null);
		panel.add(comboBox, BorderLayout.CENTER);
		OkCancelPanel okCancelPanel = new OkCancelPanel(panel);
		final MgDialog dialog = new MgDialog(this,
				I18n.i18n("ServicePointsTable.ServicePointSelector.Title", "Service point selection"), okCancelPanel);

		okCancelPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {

					ServicePoint jointServicePoint = (ServicePoint) comboBox.getSelectedItem();
					if (jointServicePoint == null) {
						MgOptionPane.showMessageDialog(
								ServicePointsTable.this,
								I18n.i18n("ServicePointsTable.JoinServicePoint.SelectAServicePoint", "Please select a service point"),
								"",
								MgOptionPane.MessageType.ERROR_MESSAGE);
						// Returns before dispose, so the dialog stays open for another choice.
						return;
					}

					if (MgOptionPane.showConfirmDialog(
							ServicePointsTable.this,
							I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmMessage",
									"Service points will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?", jointServicePoint.getName()),
							I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmTitle", "Confirmation"),
							MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
						// The order updates and the rename share one transaction on the list
						// session and are committed together.
						Transaction tx = getListSession().beginTransaction();
						List<SalesOrder> orders = SalesOrderDAO.getInstance(getListSession()).findByServicePoint(jointServicePoint);
						for (SalesOrder order: orders) {
							// Each order found for the absorbed point is moved to the kept one
							// without recording the change in the order's history.
							order.replaceServicePointWithoutSavingHistory(jointServicePoint, servicePoint);
							order.save(getListSession());
						}
						// The absorbed point's name gets a fixed marker and the kept point's name
						// appended, so "B" joined into "A" becomes "B *** ZDRUŽENO: A".
						jointServicePoint.setName(jointServicePoint.getName() + " *** ZDRUŽENO: " + servicePoint.getName());
						// Flush sends the order and name changes before the row leaves the table
						// model and the transaction commits.
						getListSession().flush();
						getSuperTable().getSuperTableModel().removeElement(jointServicePoint);
						tx.commit();
					}

				}
				// Reached after a cancel, a declined confirmation or a finished join.
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	@Override
	protected DeleteAction createDeleteAction() {
		return new DeleteAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				// Delete is allowed when Wolt integration is off or the selected point is not a
				// Wolt point, and then only if the base action would enable it too.
				return
						(!OrganizationUnitSettings.getInstance().isWoltIntegrated() ||
						!WoltServicePointProvider.getInstance().isWoltServicePoint(ServicePointsTable.this.getSelectedData())) &&
						super.shouldBeEnabled(table);
			}
		};
	}

	@Override
	protected ServicePointForm createEditForm() {
		return new ServicePointForm();
	}

	/**
	 * When the external accommodation reservation system is off, the reservation-unit entry is
	 * null instead of a column provider. LastModifiedColumns appends its columns after these.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		List<TableColumnProvider> list = new ArrayList<>();

		list.addAll(
				Arrays.asList(
						new ColorTableColumnProvider(),
						new PropertyPathTableColumnProvider(
								I18n.i18n("ServicePointsTable.NameColumn", "Name"),
								String.class, "name"),
						new PropertyPathTableColumnProvider(
								I18n.i18n("ServiceAres.NameForButtonColumn", "Name for button"),
								String.class, "nameForButton"),
						new PropertyPathTableColumnProvider(
								I18n.i18n("ServiceAreas.VIP", "VIP"),
								Boolean.class, "vip"),
						ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled() ?
								new PropertyPathTableColumnProvider(
										I18n.i18n("ServiceAreas.ReservationUnit", "Reservation unit"),
										Boolean.class, "reservationUnit")
								: null
				));
		LastModifiedColumns.addTo(list);

		return list;
	}

	/**
	 * Gives the shared multi-record edit its message and this table to read the selection from.
	 */
	private class EditMultipleServicePointsAction extends EditMultipleRecordsAction {

		@Override
		public String getSelectAtLeastTwoMessage() {
			return I18n.i18n("ServicePointsTable.PleaseSelectAtLeastTwoServicePoints", "Please select at least two service points.");
		}

		@Override
		public JSuperTable getSuperTable() {
			return ServicePointsTable.this.superTable;
		}

	}

	private class ReplaceInNameAction extends MgAction {

		private ReplaceInNameAction() {
			super(ActionGroup.EDIT,
					I18n.actionI18n("ServicePointsTable.EditMultipleRecords.ReplaceInNameAction", "Rename"));
		}

		@Override
		public void performAction(ActionEvent e) {
			// Captured when the action runs; the callback later edits these same table objects.
			Collection<ServicePoint> selectedServicePoints = ServicePointsTable.this.getSuperTable().getSelectedObjects();
			new ReplaceDialog(ServicePointsTable.this, new MyReplaceCallback(selectedServicePoints))
					.setVisible(true);
		}

		private class MyReplaceCallback implements ReplaceDialog.ReplaceCallback {

			private Collection<ServicePoint> selectedServicePoints;

			public MyReplaceCallback(Collection<ServicePoint> selectedServicePoints) {
				this.selectedServicePoints = selectedServicePoints;
			}

			/**
			 * Applies the replacement to fresh copies loaded in a new session and saves them in
			 * one transaction. It then repeats the replacement on the table's own objects so the
			 * rows show the new names without reloading.
			 */
			@Override
			public void handleReplace(String what, String with) {
				Session session = HibernateUtils.createSession();
				try {
					List<ServicePoint> servicePoints = HibernateUtils.loadInSession(session, selectedServicePoints);
					Transaction tx = session.beginTransaction();

					for (ServicePoint servicePoint: servicePoints) {
						replaceNames(what, with, servicePoint);
						servicePoint.save(session);
					}
					tx.commit();

					// Runs only after a successful commit; if saving throws, the table objects
					// keep their old names and the finally block just closes the session.
					for (ServicePoint servicePoint: selectedServicePoints) {
						replaceNames(what, with, servicePoint);
					}
				} finally {
					session.close();
				}
				// Refreshes the changed rows once the session is closed.
				superTable.updateObjects(selectedServicePoints);
			}

			private void replaceNames(String what, String with, ServicePoint servicePoint) {
				// String.replace swaps every occurrence in both the name and the button name, so
				// replacing "Table" with "T" turns "Table 1" into "T 1".
				servicePoint.setName(servicePoint.getName().replace(what, with));
				servicePoint.setNameForButton(servicePoint.getNameForButton().replace(what, with));
			}
		}

	}

}
