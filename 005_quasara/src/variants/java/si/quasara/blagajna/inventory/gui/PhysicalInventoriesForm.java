/*
 * Lists physical inventory revisions in a table with an edit form, and lets the user add, close,
 * reopen, quick-fix and inspect the differences of the selected revision. The constructor builds
 * the row buttons and actions, loads summaries with one HQL query through the inherited list
 * session, and installs a decorator that colours rows overlapping a sales interval. Closing and
 * reopening run in short-lived Hibernate sessions with their own transactions, recalculate the
 * inventory, and then push the changed summary back into the table.
 * enableOrDisableAdditionalButtons keeps button labels and enablement in step with the selection
 * after each of these steps.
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
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Pairs the summary table with PhysicalInventoryForm as the editor for one
 * InventoryRevisionSummary row.
 */
public class PhysicalInventoriesForm extends JTableAndEditForm<PhysicalInventoryForm, InventoryRevisionSummary>
{
  /**
   * The dialog and addForm are created together on the first handleAdd and reused on later calls.
   */
  private MgDialog selectInventoryDialog;
  private MgButton showDifferencesButton;
  private MgButton closeInventoryButton;
  private AddPhysicalInventoryForm addForm;


  public PhysicalInventoriesForm()
  {
    super(I18n.i18n("PhysicalInventoriesForm.Title", "Physical inventories"), 
          new JSuperTable(getTableColumnProviders()), true, true, true, true);
    // Edits are made only through the row buttons and actions, so the navigation panel is switched
    // off.
    setNavigationPanelEnabled(false);
    closeInventoryButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", 
                                                        "Close inventory"));
    closeInventoryButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        final InventoryRevisionSummary summary = getSelectedData();
        // With no selected row the click does nothing.
        if (summary == null) return;
        // This session is used for the whole handler, including the dialog's OK callback, which
        // passes it to closeInventoryRevision; the finally block closes it once the handler
        // returns.
        final Session session = HibernateUtils.createSession();
        try
        {
          final InventoryRevision selectedInventoryRevision = summary.getDataObject(session);
          // The same button reopens a closed revision, matching the "Open again" label set in
          // enableOrDisableAdditionalButtons.
          if (selectedInventoryRevision.isClosed())
          {
            reopen(summary, selectedInventoryRevision);
          }
          else
          {
            final ClosePhysicalInventoryForm form;
            // The duplicate check runs before either close path, in its own session and
            // transaction.
            checkForDuplicates(summary);
            // A store closes at once as AS_DIFFERENCE under the current user; other units get a
            // dialog in which the user picks the close type and the user.
            if (OrganizationUnitSettings.getInstance().isStore())
            {
              closeInventoryRevision(InventoryRevisionCloseType.AS_DIFFERENCE, session, selectedInventoryRevision, summary, User.currentUser());
            }
            else
            {
              form = new ClosePhysicalInventoryForm();
              form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
              final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this, I18n.i18n("ClosePhysicalInventoryForm.Title", "Close physical inventory"), true, form);
              form.addActionListener(new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                {
                  // Only the OK command closes the revision; any other command just disposes the
                  // dialog.
                  if ("OK".equals(e.getActionCommand()))
                  {
                    closeInventoryRevision(form.getSelectedCloseType(), session, selectedInventoryRevision, summary, form.getSelectedUser());
                  }
                  dialog.dispose();
                }
              });
              dialog.pack();
              dialog.setVisible(true);
            }
          }
          // Refreshes the labels after a close or reopen, because the selected row's closed state
          // may have changed.
          enableOrDisableAdditionalButtons();
        }
        finally
        {
          session.close();
        }
      }
    });
    getSuperTable().addRowActionButton(closeInventoryButton);
    showDifferencesButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.ShowDifferencesButton", 
                                                         "Show differences"));
    showDifferencesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        InventoryDifferencesForm form = new InventoryDifferencesForm();
        InventoryRevisionSummary summary = getSelectedData();
        // Loads the revision through the list session, so the differences form works on the same
        // objects as the table. Each click builds a new form and dialog, which is disposed when
        // closed.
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
    getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Intermediate events during a selection change are skipped, so the buttons update once
        // per finished change.
        if (!e.getValueIsAdjusting())
        {
          enableOrDisableAdditionalButtons();
        }
      }
    });
    //<editor-fold defaultstate="collapsed" desc="Actions">
    final SuperTableAction quickUpdatesButton = new SuperTableAction(
        ActionGroup.EDIT,
        I18n.actionI18n("PhysicalInventoriesForm.QuickFixesAction", "Quick fixes", "Alt Q",
            "Opens a form to enter set of inventory revision entries and adds them to selected inventory revision"),
        true, false, false)
    {
      public void performAction(ActionEvent e)
      {
        final boolean currentlyClosed = getSelectedData().isClosed();
        // Closed revisions are rejected with a UserException here, besides being disabled in
        // shouldBeEnabled.
        if (currentlyClosed)
        {
          throw new UserException(
              I18n.i18n("PhysicalInventoriesForm.QuickFixesOnlyAllowedForOpenRevisions",
                  "Quick fixes can only be applied to open inventory revisions!")
          );
        }
        final InventoryRevisionQuickFixesForm form = new InventoryRevisionQuickFixesForm();
        form.setInventoryRevisionSummary(getSelectedData());
        final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
        final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
            I18n.i18n("InventoryRevisionQuickFixesForm.Title"), okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            if ("OK".equals(e.getActionCommand()))
            {
              // The entries go to whatever row is selected when OK is pressed.
              form.updateInventoryRevisionEntries(getSelectedData());
            }
            dialog.dispose();
          }
        });
        dialog.setVisible(true);
      }
      protected boolean shouldBeEnabled(JSuperTable table)
      {
        // Adds the open-revision condition to the base enablement rules.
        return super.shouldBeEnabled(table) && !getSelectedData().isClosed();
      }
    };
    //</editor-fold>
    getSuperTable().addRowAction(quickUpdatesButton);
    // The constructor expression builds one summary per result row. The LEFT JOIN keeps revisions
    // without consumption orders (their co fields come back null) and yields one row per order
    // otherwise. Rows are sorted by timestamp, then inventory name.
    final org.hibernate.Query query = getListSession().createQuery("SELECT new " +
        "si.quasara.blagajna.inventory.data.InventoryRevisionSummary(ir.id, i.name, " +
        "ir.timestamp, ir.closed, ir.description, co.id, co.status, ir.overlappingWithSalesInterval) FROM InventoryRevision ir JOIN ir.inventory i " +
        "LEFT JOIN ir.consumptionOrders co " +
        "ORDER BY ir.timestamp, i.name");
    updateTable(query.list());
    // Sets the button state for the selection as it stands after the initial load.
    enableOrDisableAdditionalButtons();
    getSuperTable().setRowDecorator(new TableRowDecorator()
    {
      @Override
      public Color getRowTextColor(int rowIndex, Object rowData)
      {
        final InventoryRevisionSummary summary = (InventoryRevisionSummary)rowData;
        // Returns null for rows that do not overlap a sales interval.
        return summary.isOverlappingWithSalesInterval() ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
      }
    });
  }

  /**
   * Closes the revision in the caller's session and transaction together with an inventory
   * recalculation. It then re-reads the revision in the list session, so the table row shows the
   * committed state.
   */
  private void closeInventoryRevision(InventoryRevisionCloseType closeType, Session session, InventoryRevision selectedInventoryRevision, InventoryRevisionSummary summary, User user)
  {
    //noinspection unchecked
    final InventoryRevision myInventoryRevision = (InventoryRevision)HibernateUtils.loadInSession(session, selectedInventoryRevision);
    final Transaction tx = session.beginTransaction();
    myInventoryRevision.close(session, closeType, (User)HibernateUtils.loadInSession(session, user));
    // Update inventory
    InventoryUtils.recalculateInventory(session);
    tx.commit();
    final InventoryRevision listInventoryRevision = summary.getDataObject(getListSession());
    // The list session holds its own copy of the revision; refreshing reloads it from the database
    // before the summary is updated from it.
    getListSession().refresh(listInventoryRevision);
    summary.update(listInventoryRevision);
    getSuperTable().updateObject(summary);
    enableOrDisableAdditionalButtons();
  }

  /**
   * Runs the revision's duplicate-event check in a separate session and commits it. The session is
   * closed in every case, including when the check throws.
   */
  private void checkForDuplicates(InventoryRevisionSummary summary)
  {
    Session session = HibernateUtils.createSession();
    try
    {
      Transaction tx = session.beginTransaction();
      InventoryRevision inventoryRevision = summary.getDataObject(session);
      inventoryRevision.checkForDuplicateInventoryEvents(session);
      tx.commit();
    }
    finally
    {
      session.close();
    }
  }

  /**
   * For a selected row, the edit action becomes "View" for a closed revision, and the close button
   * reads "Open again" or "Close inventory". Both row buttons are enabled only while a row is
   * selected.
   */
  private void enableOrDisableAdditionalButtons()
  {
    final InventoryRevisionSummary selectedInventory = getSelectedData();
    if (selectedInventory != null)
    {
      // Passes null for an open revision instead of the "View" action text.
      getEditAction().setActionI18n(selectedInventory.isClosed()
          ? I18n.actionI18n("PhysicalInventoriesForm.ViewAction", "Vi&ew", "control E", "View inventory")
          : null);
      closeInventoryButton.setWidgetI18n(selectedInventory.isClosed() 
                                         ? I18n.widgetI18n("PhysicalInventoriesForm.OpenAgainButton", "Open again")
                                         : I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", "Close inventory"));
    }
    showDifferencesButton.setEnabled(selectedInventory != null);
    closeInventoryButton.setEnabled(selectedInventory != null);
  }

  /**
   * Static because it is called inside the super(...) call, before the instance exists. Each
   * provider maps a column id, header, value type and summary property path; five columns in all.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders()
  {
    return Arrays.asList(new PropertyPathTableColumnProvider("inventoryName", I18n.i18n("PhysicalInventoriesForm.InventoryColumn", "Inventory"), String.class, "inventoryName"),
                         new PropertyPathTableColumnProvider("date", I18n.i18n("PhysicalInventoriesForm.DateColumn", "Date"), Date.class, "timestamp"),
                         new PropertyPathTableColumnProvider("description", I18n.i18n("PhysicalInventoriesForm.DescriptionColumn", "Description"), String.class, "description"),
                         new PropertyPathTableColumnProvider("closed", I18n.i18n("PhysicalInventoriesForm.ClosedColumn", "Closed"), Boolean.class, "closed"),
                         new PropertyPathTableColumnProvider("closeType", I18n.i18n("PhysicalInventoriesForm.CloseTypeColumn", "Close type"), InventoryRevisionCloseType.class, "closeType"));
  }

  @Override
  public void handleAdd()
  {
    // The first call builds the add form and its dialog; later calls reuse them and only reload
    // the form's data.
    if (selectInventoryDialog == null)
    {
      addForm = new AddPhysicalInventoryForm(false);
      addForm.updateForm(getListSession());
      selectInventoryDialog = MgWidgetUtils.createDialog(this, I18n.i18n("AddPhysicalInventoryForm.Title", "Add Physical Inventory"), true, addForm);
      selectInventoryDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
      addForm.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if ("OK".equals(e.getActionCommand()))
          {
            selectInventoryDialog.dispose();
            // Calls the inherited handleAdd to open the edit form. The decorator hands it addForm
            // before the form is updated, so the new revision starts from the choices made in this
            // dialog.
            handleAdd(new EditFormDecoratorAdapter<PhysicalInventoryForm>()
            {
              @Override
              public void decorateBeforeUpdateForm(PhysicalInventoryForm physicalInventoryForm)
              {
                physicalInventoryForm.setAddInventoryRevisionForm(addForm);
              }
            });
          }
          else
          {
            selectInventoryDialog.dispose();
          }
        }
      });
    }
    else
    {
      // Reloads the form from the list session, so a reused dialog shows current data.
      addForm.updateForm(getListSession());
    }
    selectInventoryDialog.setVisible(true);
  }


  /**
   * Asks for confirmation, then reopens the revision in its own session and recalculates the
   * inventory in the same transaction. Null or open revisions are ignored.
   */
  public void reopen(InventoryRevisionSummary summary, InventoryRevision inventoryRevision)
  {
    if (inventoryRevision != null && inventoryRevision.isClosed())
    {
      MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
              "Izbrana inventura je bila že razknjižena. Ste prepričani, da jo želite spremeniti?",
              "Pozor",
              MgOptionPane.OptionType.OK_CANCEL_OPTION);
      // Any answer other than OK leaves the revision unchanged.
      if (answer == MgOptionPaneAnswer.OK)
      {
        Session session = HibernateUtils.createSession();
        try {
          // Load inventory in session
          InventoryRevision myInventoryRevision = (InventoryRevision) HibernateUtils.loadInSession(session, inventoryRevision);
          Transaction tx = session.beginTransaction();
          // Reopen it
          myInventoryRevision.reopen(session);
          // Update inventory
          InventoryUtils.recalculateInventory(session);
          tx.commit();
          // Update table
          summary.update(myInventoryRevision);
          getSuperTable().updateObject(summary);
        }
        finally
        {
          session.close();
        }
      }
    }
  }

  @Override
  protected PhysicalInventoryForm createEditForm()
  {
    // Supplies the editor that the inherited add, edit and view flows open for a row.
    return new PhysicalInventoryForm();
  }
}
