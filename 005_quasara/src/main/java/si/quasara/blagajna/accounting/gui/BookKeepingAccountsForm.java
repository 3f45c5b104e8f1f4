/*
 * Lists bookkeeping accounts in a table with code, name and description columns, with a filter
 * form and a single-account edit form. It adds two row actions. Join merges the selected account
 * into another one chosen in a dialog. Show plans lists the active bookkeeping plans that use the
 * account. Deleting is guarded first: accounts referenced by global settings, bookkeeping entries
 * or plan entries are refused before the inherited delete runs.
 */
package si.quasara.blagajna.accounting.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SortOrder;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.accounting.dao.BookKeepingAccountDAO;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.selectors.JBookKeepingAccountField;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.UpdateReportForm;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.i18n.I18n;

public class BookKeepingAccountsForm extends JTableAndEditForm<BookKeepingAccountForm, BookKeepingAccount> {

    public final static Logger LOG = Logger.getLogger(BookKeepingAccountsForm.class);

    /**
     * The table columns come from the static getTableColumnProviders, because an instance method
     * cannot be called before super has run. The two row actions are registered after super
     * returns.
     */
    public BookKeepingAccountsForm() {
        super(I18n.i18n("BookKeepingAccountsForm.Title", "Bookkeeping accounts"),
                new JSuperTable(getTableColumnProviders()), new BookKeepingAccountsFilterForm());


        // The join moves product types from the selected account to the target account, deletes
        // the selected account, and removes its row from the table.
        SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("BookKeepingAccountsForm.JoinAction", "&Join",
                "", "Joins one account with another"), true, false, false) {
            public void performAction(ActionEvent e) {
                // The row object is reloaded in a fresh session so that the DAO call and delete
                // act on an instance attached to the session that commits them.
                BookKeepingAccount summary = (BookKeepingAccount)BookKeepingAccountsForm.this.getSuperTable().getSelectedObject();

                // This one session serves the account field, the join transaction and the final
                // delete. It is closed in finally only after setVisible returns.
                final Session session = HibernateUtils.createSession();
                try {
                    final BookKeepingAccount bookKeepingAccount = HibernateUtils.loadInSession(session, summary);

                    JPanel form = new JPanel();
                    form.add(new MgLabel(I18n.i18n("BookKeepingAccountsForm.JoinToLabel", "Join to:")), "Before");
                    final JBookKeepingAccountField accountField = new JBookKeepingAccountField();
                    form.add(accountField);

                    final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
                    // The field is registered with the same session that
                    // getBookKeepingAccount(session) later uses on OK, so the target is resolved
                    // there.
                    HibernateUtils.registerSession(accountField, session);
                    final MgDialog dialog = new MgDialog(BookKeepingAccountsForm.this, I18n.i18n("ProductTypesForm.JoinWith", "Join with"),
                            true, okCancelPanel);
                    okCancelPanel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Any command other than "OK" goes straight to dispose.
                            if("OK".equals(e.getActionCommand())) {
                                BookKeepingAccount joinToBookKeepingAccount = accountField.getBookKeepingAccount(session);

                                // Joining an account with itself would delete it outright. The
                                // exception leaves the listener before dispose, so the dialog is
                                // not closed.
                                if(bookKeepingAccount.equals(joinToBookKeepingAccount)) {
                                    throw new UserException(I18n.i18n("BookKeepingAccountsForm.AccountsShouldBeDifferent", "Accounts to be join are both same account!"));
                                }

                                // {0} is filled with the source account, which is the one that
                                // will be deleted.
                                MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(okCancelPanel,
                                        I18n.i18n("BookKeepingAccountsForm.JoinConfirmMessage",
                                                "Bookkeeping account will be joined selected one and '{0}' will be deleted afterwards. Are you sure you wish to continue?", new Object[]{bookKeepingAccount}),
                                        I18n.i18n("BookKeepingAccountsForm.JoinConfirmTitle", "Confirm Product Join"),
                                        MgOptionPane.OptionType.OK_CANCEL_OPTION, true);

                                // A cancelled confirmation skips the join but still falls through
                                // to dispose, closing the whole dialog.
                                if(optionPaneAnswer == MgOptionPaneAnswer.OK) {
                                    BookKeepingAccountsForm.this.joinAccounts(session, bookKeepingAccount, joinToBookKeepingAccount);

                                    // Rows are matched by id, not by equals, because the table
                                    // holds instances from the list query and not the one reloaded
                                    // here. The loop stops at the first match.
                                    for(Object element : BookKeepingAccountsForm.this.getSuperTable().getSuperTableModel().getList()) {
                                        BookKeepingAccount account = (BookKeepingAccount)element;
                                        if(account.getId() == bookKeepingAccount.getId()) {
                                            BookKeepingAccountsForm.this.getSuperTable().getSuperTableModel().removeElement(account);
                                            break;
                                        }
                                    }
                                }
                            }
                            // This is reached after a cancel, after a declined confirmation, or
                            // after a completed join. It is not reached when one of the steps
                            // above throws.
                            dialog.dispose();
                        }
                    });

                    dialog.setVisible(true);

                } finally {
                    session.close();
                }
            }
        };
        getSuperTable().addRowAction(joinAction);

        // Shows the names of active bookkeeping plans with at least one entry on the selected
        // account.
        SuperTableAction showBookKeepingPlansAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("BookKeepingAccountsForm.ShowBookKeepingPlansAction", "Show &bookkeeping plan",
                "", "Shows bookkeeping plans in wich this bookkeeping account is used"), true, false, false) {
            public void performAction(ActionEvent e) {
                List list;
                Session session = HibernateUtils.createSession();
                try {
                    // DISTINCT collapses the duplicates that appear when one plan has several
                    // entries for the account. The parameter is the plain code with no wildcards
                    // added.
                    Query query = session.createQuery("SELECT DISTINCT bkp.name FROM BookKeepingPlan bkp JOIN bkp.entries bkpe WHERE bkpe.bookKeepingAccount.code LIKE :bookKeepingAccount AND bkp.active = true");
                    query.setParameter("bookKeepingAccount", BookKeepingAccountsForm.this.getSelectedData().getCode());
                    list = query.list();
                } finally {
                    session.close();
                }

                final UpdateReportForm form = new UpdateReportForm(I18n.i18n("BookKeepingAccountsForm.ShowBookKeepingPlansFormText", "Is in plans:"), list);
                final MgDialog dialog = new MgDialog(BookKeepingAccountsForm.this,
                        I18n.i18n("BookKeepingAccountsForm.ShowBookKeepingPlansFormTitle", "Bookkeeping Plans"), true, form);
                dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
                // Any action event from the report form closes the dialog.
                form.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                // pack sizes the dialog to the list before it is shown.
                dialog.pack();
                dialog.setVisible(true);
            }
        };
        getSuperTable().addRowAction(showBookKeepingPlansAction);
    }

    /**
     * An account used in global settings cannot be removed; this is checked before any transaction
     * starts. Product types are moved to the other account, and that and the delete commit in one
     * transaction on the caller's session.
     */
    private void joinAccounts(Session session, BookKeepingAccount fromAccount, BookKeepingAccount toAccount) {
        if(GlobalSettings.getInstance().isBookKeepingAccountUsedInSettings(fromAccount)) {
            throw new BusinessException(I18n.i18n("BookKeepingAccountsForm.AccountUsedInSettings", "Account cannot be deleted because it is used in settings"));
        }

        // The transaction begins only after the settings check passes. If the DAO call or the
        // delete throws, the exception propagates before commit is reached.
        Transaction tx = session.beginTransaction();
        // Product types are pointed at toAccount first, so none of them still references
        // fromAccount when it is deleted.
        BookKeepingAccountDAO.getInstance(session).replaceBookKeepingAccountInProductTypes(fromAccount, toAccount);
        fromAccount.delete(session);
        tx.commit();
    }

    protected BookKeepingAccountForm createEditForm() {
        return new BookKeepingAccountForm();
    }

    /**
     * Validates the whole selection before deleting. A single account in settings or in use aborts
     * the delete for every selected account.
     */
    protected void handleDelete(boolean isHardDelete) {
        List<BookKeepingAccount> selectedObjects = getSelectedDataObjects();
        Set<Long> ids = new HashSet<Long>();
        for(BookKeepingAccount selectedObject : selectedObjects) {
            if(GlobalSettings.getInstance().isBookKeepingAccountUsedInSettings(selectedObject)) {
                throw new BusinessException(I18n.i18n("BookKeepingAccountsForm.AccountUsedInSettings"));
            }
            ids.add(selectedObject.getId());
        }

        Session session = HibernateUtils.createSession();
        try {
            // SELECT 1 with a limit of one only tests for existence; uniqueResult gives null when
            // no row matches. For example, deleting accounts 5 and 7 when only 7 is on an entry
            // returns 1 and stops the whole delete.
            Integer exists = (Integer)session.createQuery("SELECT 1 FROM BookKeepingViewEntry WHERE bookKeepingAccount.id IN " + HqlUtils.buildInClause(ids))
                    .setMaxResults(1).uniqueResult();
            if(exists != null && exists == 1) {
                throw new UserException(I18n.i18n("BookKeepingAccountsForm.DeleteNotPossibleAccountOnEntries",
                        "This bookkeeping account can not be deleted as it is used in existing bookkeeping entries!"));
            }

            // The same existence test runs on plan entries, and only after the entry check has
            // passed.
            exists = (Integer)session.createQuery("SELECT 1 FROM BookKeepingPlanEntry WHERE bookKeepingAccount.id IN " + HqlUtils.buildInClause(ids))
                    .setMaxResults(1).uniqueResult();
            if(exists != null && exists == 1) {
                throw new UserException(I18n.i18n("BookKeepingAccountsForm.DeleteNotPossibleAccountOnPlanEntries",
                        "This bookkeeping account can not be deleted as it is used in existing bookkeeping plans!"));
            }
        } finally {
            session.close();
        }

        // Reached only when neither query found a reference. The check session is already closed
        // by this point.
        super.handleDelete(isHardDelete);
    }

    /**
     * Static so the constructor can pass it to super. The code column is the one given an
     * ascending default sort.
     */
    public static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new PropertyPathTableColumnProvider("code", I18n.i18n(BookKeepingAccount.class, "code"), String.class,
                "code", SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider("name", I18n.i18n(BookKeepingAccount.class, "name"), String.class,
                        "name"),
                new PropertyPathTableColumnProvider("description", I18n.i18n(BookKeepingAccount.class, "description"), String.class,
                        "description"));
    }
}
