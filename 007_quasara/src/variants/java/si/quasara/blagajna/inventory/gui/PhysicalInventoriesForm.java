/*
 * Shows inventory revision summaries in a table with an edit form, and adds row actions to close
 * or reopen a revision, view its differences and apply quick fixes. Closing first runs a
 * duplicate-event check and a timestamp check, then opens a modal dialog; its OK commits the close
 * and a stock recalculation in one transaction on a separate session. Reopening asks for
 * confirmation and commits the reopen and recalculation in the same way. After either change the
 * table row is rebuilt from the updated revision, and enableOrDisableAdditionalButtons keeps
 * button labels and enabled state in line with the selection.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.InventoryEventsValidator;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class PhysicalInventoriesForm extends JTableAndEditForm<PhysicalInventoryForm, InventoryRevisionSummary> {

	/**
	 * Built on the first handleAdd call and reused afterwards, with its form refreshed instead of
	 * rebuilt.
	 */
	private MgDialog selectInventoryDialog;

	private MgButton showDifferencesButton;
	private MgButton closeInventoryButton;
	/**
	 * Handed to the edit form through a decorator, so the new revision starts from the choices
	 * made in this dialog.
	 */
	private AddPhysicalInventoryForm addForm;

	public PhysicalInventoriesForm() {
		
		// The filter form exists only when the feature flag is on; otherwise null is passed and
		// the table is filled directly below.
		super(I18n.i18n("PhysicalInventoriesForm.Title", "Physical inventories"),
				new JSuperTable(getTableColumnProviders()),
				GlobalSettings.getInstance().isShowAdvantik40Features() ? new PhysicalInventoriesFilterForm() : null, true, true, true, true);
		
		if (!GlobalSettings.getInstance().isShowAdvantik40Features()) {
			// Without a filter form, all revisions are loaded once here through a constructor
			// expression. The LEFT JOIN keeps revisions that have no consumption orders, and a
			// revision with several consumption orders yields one row per order.
			String queryString = "SELECT new si.quasara.blagajna.inventory.data.InventoryRevisionSummary(" +
					"ir.id, i.name, ir.timestamp, ir.closed, ir.description, co.id, co.status, ir.overlappingWithSalesInterval, " +
					"ir.lastModifiedBy, ir.lastModifiedTimestamp) " +
					"FROM InventoryRevision ir JOIN ir.inventory i " +
					"LEFT JOIN ir.consumptionOrders co " +
					"ORDER BY ir.timestamp, i.name"; // order by name second
			Query query = getListSession().createQuery(queryString);
			updateTable(query.list());
		}

		closeInventoryButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", "Close inventory"));
		closeInventoryButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				InventoryRevisionSummary summary = getSelectedData();
				// With no selected row the button does nothing.
				if (summary == null) return;

				// Rejects a revision dated in a locked period before any session is opened.
				DataLockingUtils.assertNotLocked(Party.currentOrganizationUnit(), summary.getTimestamp());

				// A session of its own, separate from the list session; the finally closes it even
				// when a check below throws.
				final Session session = HibernateUtils.createSession();
				try {
					final InventoryRevision selectedInventoryRevision = summary.getDataObject(session);

					// One button toggles both ways: closed revisions go to reopen, open ones go
					// through the close dialog.
					if (selectedInventoryRevision.isClosed()) {
						reopen(summary, selectedInventoryRevision);
					} else {
						// Both checks can throw, which stops the close before the dialog is shown.
						checkForDuplicates(summary);
						selectedInventoryRevision.checkTimestampBeforeClosing();
						final ClosePhysicalInventoryForm form = new ClosePhysicalInventoryForm(selectedInventoryRevision);
						form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
						final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
								I18n.i18n("ClosePhysicalInventoryForm.Title", "Close physical inventory"), true, form);

						form.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								if ("OK".equals(e.getActionCommand())) {
									// Runs while the modal dialog is still showing, so the session
									// opened above is still open here.
									closeInventoryRevision(form.getSelectedCloseType(), session, selectedInventoryRevision, summary, form.getSelectedUser());
								}
								dialog.dispose();
							}
						});

						dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
						dialog.setResizable(false);
						dialog.setSizeAndPositionSaveable(false);
						dialog.pack();
						// The dialog is modal, so this call blocks until it is disposed, and only
						// then does the finally close the session.
						dialog.setVisible(true);
					}
					// The close or reopen may have flipped the revision's state, so the button
					// labels are refreshed.
					enableOrDisableAdditionalButtons();
				} finally {
					session.close();
				}
			}
		});
		getSuperTable().addRowActionButton(closeInventoryButton);

		showDifferencesButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.ShowDifferencesButton", "Show differences"));
		showDifferencesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				InventoryDifferencesForm form = new InventoryDifferencesForm();
				InventoryRevisionSummary summary = getSelectedData();
				// Loaded in the long-lived list session rather than a short-lived one; the dialog
				// is non-modal and stays open after this method returns.
				InventoryRevision data = summary.getDataObject(getListSession());
				form.setDataAndUpdateForm(data);
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
						I18n.i18n("PhysicallDifferencesForm.Title", "Inventory differences"), false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

				dialog.pack();
				dialog.setVisible(true);
			}
		});
		getSuperTable().addRowActionButton(showDifferencesButton);

		getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag selection are ignored, so buttons update once
				// per final selection.
				if (!e.getValueIsAdjusting()) {
					enableOrDisableAdditionalButtons();
				}
			}
		});

		// Closed revisions are refused in two ways: shouldBeEnabled disables the action, and
		// performAction throws a UserException.
		SuperTableAction quickUpdatesButton = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PhysicalInventoriesForm.QuickFixesAction",
				"Quick fixes", "Alt Q", "Opens a form to enter set of inventory revision entries and adds them to selected inventory revision"),
				true, false, false) {
			@Override
			public void performAction(ActionEvent e) {
				if (getSelectedData().isClosed()) {
					throw new UserException(I18n.i18n("PhysicalInventoriesForm.QuickFixesOnlyAllowedForOpenRevisions",
							"Quick fixes can only be applied to open inventory revisions!"));
				}
				final InventoryRevisionQuickFixesForm form = new InventoryRevisionQuickFixesForm();
				form.setInventoryRevisionSummary(getSelectedData());

				OkCancelPanel okCancelPanel = new OkCancelPanel(form);
				final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
						I18n.i18n("InventoryRevisionQuickFixesForm.Title"), okCancelPanel);

				okCancelPanel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("OK".equals(e.getActionCommand())) {
							// The entries go to whatever row is selected when OK is pressed,
							// because the selection is read again here.
							form.updateInventoryRevisionEntries(getSelectedData());
						}
						dialog.dispose();
					}
				});

				dialog.setVisible(true);
			}

			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				if (super.shouldBeEnabled(table)) {
					InventoryRevisionSummary summary = getSelectedData();
					// disable quick fixes for closed inventories
					return !summary.isClosed();
				} else {
					return false;
				}
			}
		};
		getSuperTable().addRowAction(quickUpdatesButton);

		// Called only after both buttons are assigned, since the method dereferences them.
		enableOrDisableAdditionalButtons();

		getSuperTable().setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				InventoryRevisionSummary summary = (InventoryRevisionSummary) rowData;
				// Rows whose revision is dated within a sales interval get the negative-value
				// colour; null keeps the default colour.
				return summary.isOverlappingWithSalesInterval() ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
			}
		});

		this.addTableFooterMessage("PhysicalInventoryEntriesForm.RedColorMessageExplanation",
				"Inventory is colored red, if it has date set within sales interval");

		setNavigationPanelVisible(false);
	}

	private void closeInventoryRevision(InventoryRevisionCloseType closeType, Session session,
										InventoryRevision selectedInventoryRevision, InventoryRevisionSummary summary,
										User user) {
		// The revision and the user chosen in the dialog are both loaded into this session, so
		// close works on entities of one session.
		final InventoryRevision myInventoryRevision = (InventoryRevision) HibernateUtils.loadInSession(session, selectedInventoryRevision);

		// The close and the recalculation commit together; if either throws, the commit is
		// skipped.
		Transaction tx = session.beginTransaction();
		myInventoryRevision.close(session, closeType, (User) HibernateUtils.loadInSession(session, user));
		InventoryUtils.recalculateInventory(session);
		tx.commit();

		// Validation runs after the commit, against the state just written.
		InventoryEventsValidator.validateInventoryRevision(myInventoryRevision, session);

		// The list session holds its own copy of the revision. It is refreshed from the database
		// before the summary is rebuilt, otherwise the row would show values from before the
		// close.
		InventoryRevision listInventoryRevision = summary.getDataObject(getListSession());
		getListSession().refresh(listInventoryRevision);
		summary.update(listInventoryRevision);
		getSuperTable().updateObject(summary);

		this.enableOrDisableAdditionalButtons();
	}

	/**
	 * Uses a short session and a transaction of its own; an exception from the check skips the
	 * commit, and the session is still closed.
	 */
	private void checkForDuplicates(InventoryRevisionSummary summary) {
		final Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			InventoryRevision inventoryRevision = summary.getDataObject(session);
			inventoryRevision.checkForDuplicateInventoryEvents(session);
			tx.commit();
		} finally {
			session.close();
		}
	}

	/**
	 * For closed revisions the edit action becomes a View action and the button reads "Open
	 * again". With no selection the labels stay as they are and only the enabled state changes.
	 */
	private void enableOrDisableAdditionalButtons() {
		InventoryRevisionSummary selectedInventory = getSelectedData();
		if (selectedInventory != null) {
			getEditAction().setActionI18n(selectedInventory.isClosed() ?
					I18n.actionI18n("PhysicalInventoriesForm.ViewAction", "Vi&ew", "control E", "View inventory") :
					null);
			closeInventoryButton.setWidgetI18n(selectedInventory.isClosed() ?
					I18n.widgetI18n("PhysicalInventoriesForm.OpenAgainButton", "Open again") :
					I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", "Close inventory"));
		}
		showDifferencesButton.setEnabled(selectedInventory != null);
		closeInventoryButton.setEnabled(selectedInventory != null);
	}

	/**
	 * The inventory and close-type columns come from helpers that return null when their setting
	 * is off.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.<TableColumnProvider>asList(
				PhysicalInventoriesForm.getInventoryColumnProvider(),
				new PropertyPathTableColumnProvider("date", I18n.i18n("PhysicalInventoriesForm.DateColumn", "Date"),
						Date.class, "timestamp"),
				new PropertyPathTableColumnProvider("description", I18n.i18n("PhysicalInventoriesForm.DescriptionColumn", "Description"),
						String.class, "description"),
				new PropertyPathTableColumnProvider("closed", I18n.i18n("PhysicalInventoriesForm.ClosedColumn", "Closed"),
						Boolean.class, "closed"),
				PhysicalInventoriesForm.getCloseTypeColumnProvider(),
				LastModifiedColumns.createLastModifiedByColumnProvider(),
				LastModifiedColumns.createLastModifiedTimestampColumnProvider()
		);
	}

	private static PropertyPathTableColumnProvider getInventoryColumnProvider() {
		// An inventory-name column is only useful when more than one inventory exists.
		return InventoryUtils.hasMultipleInventories() ?
				new PropertyPathTableColumnProvider("inventoryName", I18n.i18n("PhysicalInventoriesForm.InventoryColumn", "Inventory"),
						String.class, "inventoryName")
				: null;
	}

	private static PropertyPathTableColumnProvider getCloseTypeColumnProvider() {
		// The close-type column appears only when the food-inventory-as-consumption setting is on.
		boolean isFoodInventoryAsSold = GlobalSettings.getInstance().isFoodInventoryAsConsumption();
		return isFoodInventoryAsSold ?
				new PropertyPathTableColumnProvider("closeType", I18n.i18n("PhysicalInventoriesForm.CloseTypeColumn", "Close type"),
						InventoryRevisionCloseType.class, "closeType")
				: null;
	}

	@Override
	protected PhysicalInventoryForm createEditForm() {
		return new PhysicalInventoryForm();
	}

	@Override
	public void handleAdd() {
		// The first call builds the dialog and its listener once; later calls reuse the same
		// dialog and refresh its form from the list session.
		if (selectInventoryDialog == null) {
			addForm = new AddPhysicalInventoryForm(false);
			addForm.updateForm(getListSession());
			selectInventoryDialog = MgWidgetUtils.createDialog(this,
					I18n.i18n("AddPhysicalInventoryForm.Title", "Add Physical Inventory"), true,
					addForm);
			selectInventoryDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			addForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("OK".equals(e.getActionCommand())) {
						selectInventoryDialog.dispose();
						// On OK the inherited add flow opens the edit form, and the decorator
						// passes addForm to it before its first update.
						handleAdd(new EditFormDecoratorAdapter<PhysicalInventoryForm>() {
							@Override
							public void decorateBeforeUpdateForm(PhysicalInventoryForm physicalInventoryForm) {
								physicalInventoryForm.setAddInventoryRevisionForm(addForm);
							}
						});
					} else {
						selectInventoryDialog.dispose();
					}
				}
			});
		} else {
			addForm.updateForm(getListSession());
		}
		// These settings are applied on every call, so a reused dialog is repacked to fit its
		// refreshed content.
		selectInventoryDialog.setSizeAndPositionSaveable(false);
		selectInventoryDialog.setResizable(false);
		selectInventoryDialog.pack();
		selectInventoryDialog.setVisible(true);
	}

	public void reopen(InventoryRevisionSummary summary, InventoryRevision inventoryRevision) {
		// Does nothing for null or open revisions.
		if (inventoryRevision == null || !inventoryRevision.isClosed()) {
			return;
		}

		// Asks for confirmation first; any answer other than OK leaves the revision unchanged.
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
				"Izbrana inventura je bila že razknjižena. Ste prepričani, da jo želite spremeniti?",
				"Pozor", MgOptionPane.OptionType.OK_CANCEL_OPTION);
		if (answer == MgOptionPaneAnswer.OK) {
			final Session session = HibernateUtils.createSession();
			try {
				InventoryRevision myInventoryRevision = (InventoryRevision) HibernateUtils.loadInSession(session, inventoryRevision);
				Transaction tx = session.beginTransaction();
				// The reopen and the recalculation share one transaction, as in
				// closeInventoryRevision.
				myInventoryRevision.reopen(session);
				InventoryUtils.recalculateInventory(session);
				tx.commit();
				// Unlike the close path, the summary is rebuilt from this session's object rather
				// than a refreshed list-session copy.
				summary.update(myInventoryRevision);
				getSuperTable().updateObject(summary);
			} finally {
				session.close();
			}
		}
	}
}
