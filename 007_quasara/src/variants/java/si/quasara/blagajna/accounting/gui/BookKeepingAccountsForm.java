/*
 * Shows bookkeeping accounts in a filterable table with an edit form, and adds a row action that
 * merges the selected account into another one. The join action reloads the selected row in a new
 * Hibernate session. It then opens a dialog with an account picker bound to that session. On OK it
 * checks that the two accounts differ, asks for confirmation, calls joinAccounts inside one
 * transaction, and removes the merged row from the table model. Joining and deleting both stop
 * with a BusinessException when global settings still reference the account.
 */
package si.quasara.blagajna.accounting.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SortOrder;

import org.apache.log4j.Logger;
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
import si.quasara.common.i18n.I18n;

public class BookKeepingAccountsForm extends JTableAndEditForm<BookKeepingAccountForm, BookKeepingAccount> {

    public static final Logger LOG = Logger.getLogger(BookKeepingAccountsForm.class);

    public BookKeepingAccountsForm() {
        // The column providers come from a static method because the super call runs before any
        // instance state exists.
        super(I18n.i18n("BookKeepingAccountsForm.Title", "Bookkeeping accounts"),
              new JSuperTable(getTableColumnProviders()),
              new BookKeepingAccountsFilterForm());

        // Registered at the end of the constructor as a row action in the EDIT group, so it acts
        // on the table's current selection.
        SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("BookKeepingAccountsForm.JoinAction", "&Join", "", "Joins one account with another"),
                true,
                false,
                false) {
            @Override
            public void performAction(ActionEvent e) {
                final BookKeepingAccount summary = (BookKeepingAccount) BookKeepingAccountsForm.this.getSuperTable().getSelectedObject();
                // The finally block closes this session once setVisible returns. The OK listener
                // uses it, so it must still be open when OK is pressed.
                Session session = HibernateUtils.createSession();
                try {
                    // The table row is reloaded in this session, so the later replace and delete
                    // run against an instance the session manages.
                    final BookKeepingAccount bookKeepingAccount = (BookKeepingAccount) HibernateUtils.loadInSession(session, summary);

                    JPanel form = new JPanel();
                    form.add(new MgLabel(I18n.i18n("BookKeepingAccountsForm.JoinToLabel", "Join to:")), BorderLayout.LINE_START);
                    final JBookKeepingAccountField accountField = new JBookKeepingAccountField();
                    form.add(accountField);
                    final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
                    // The anonymous listener below can only capture final locals, so it gets this
                    // final alias of the session.
                    final Session finalSession = session;
                    // Binds the picker to the same session that getBookKeepingAccount receives on
                    // OK, so both accounts belong to one session.
                    HibernateUtils.registerSession(accountField, session);
                    final MgDialog dialog = new MgDialog(BookKeepingAccountsForm.this,
                            I18n.i18n("ProductTypesForm.JoinWith", "Join with"),
                            true,
                            okCancelPanel);
                    okCancelPanel.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Cancel or any other command skips the join and goes straight to
                            // dispose.
                            if ("OK".equals(e.getActionCommand())) {
                                BookKeepingAccount joinToBookKeepingAccount = accountField.getBookKeepingAccount(finalSession);
                                if (bookKeepingAccount.equals(joinToBookKeepingAccount)) {
                                    // Joining an account to itself is rejected. The throw leaves
                                    // the listener before dispose, so the dialog is not disposed
                                    // here.
                                    throw new UserException(I18n.i18n("BookKeepingAccountsForm.AccountsShouldBeDifferent", "Accounts to be join are both same account!"));
                                }
                                // {0} is filled with the source account, because that is the one
                                // deleted after the join.
                                MgOptionPaneAnswer optionPaneAnswer =
                                        MgOptionPane.showConfirmDialog(okCancelPanel,
                                                I18n.i18n("BookKeepingAccountsForm.JoinConfirmMessage",
                                                        "Bookkeeping account will be joined selected one and '{0}' " +
                                                                "will be deleted afterwards. Are you sure you wish to continue?",
                                                        new Object[]{bookKeepingAccount}),
                                                I18n.i18n("BookKeepingAccountsForm.JoinConfirmTitle", "Confirm Product Join"),
                                                MgOptionPane.OptionType.OK_CANCEL_OPTION,
                                                false);
                                // Only an explicit OK joins. Cancelling this confirmation still
                                // falls through to dispose.
                                if (optionPaneAnswer == MgOptionPaneAnswer.OK) {
                                    BookKeepingAccountsForm.this.joinAccounts(finalSession,
                                            bookKeepingAccount,
                                            joinToBookKeepingAccount);
                                    // Only the first row with the deleted account's id is removed.
                                    // The break stops iterating right after the list has been
                                    // modified.
                                    for (Object element : BookKeepingAccountsForm.this.getSuperTable().getSuperTableModel().getList()) {
                                        BookKeepingAccount account = (BookKeepingAccount) element;
                                        // Rows are matched by id, not by the session-loaded
                                        // instance.
                                        if (account.getId() == bookKeepingAccount.getId()) {
                                            BookKeepingAccountsForm.this.getSuperTable().getSuperTableModel().removeElement(account);
                                            break;
                                        }
                                    }
                                }
                            }
                            dialog.dispose();
                        }
                    });
                    dialog.setVisible(true);
                }
                finally {
                    session.close();
                }
            }
        };
        getSuperTable().addRowAction(joinAction);
    }

    /**
     * The settings check runs before the transaction starts, so a blocked join changes nothing.
     * References in product types are replaced before the source account is deleted. If either
     * step throws, commit is not reached.
     */
    private void joinAccounts(Session session, BookKeepingAccount fromAccount, BookKeepingAccount toAccount) {
        if(GlobalSettings.getInstance().isBookKeepingAccountUsedInSettings(fromAccount)) {
            throw new BusinessException(I18n.i18n("BookKeepingAccountsForm.AccountUsedInSettings", "Account cannot be deleted because it is used in settings"));
        }

        Transaction tx = session.beginTransaction();
        BookKeepingAccountDAO.getInstance(session).replaceBookKeepingAccountInProductTypes(fromAccount, toAccount);
        fromAccount.delete(session);

        tx.commit();
    }

    @Override
    protected BookKeepingAccountForm createEditForm() {
        return new BookKeepingAccountForm();
    }

    @Override
    protected void handleDelete(boolean isHardDelete) {
        List<BookKeepingAccount> selectedObjects = getSelectedDataObjects();
        Set<Long> ids = new HashSet<Long>();
        for(BookKeepingAccount selectedObject : selectedObjects) {
            if(GlobalSettings.getInstance().isBookKeepingAccountUsedInSettings(selectedObject)) {
                throw new BusinessException(I18n.i18n("BookKeepingAccountsForm.AccountUsedInSettings"));
            }
            ids.add(selectedObject.getId());
        }
        super.handleDelete(isHardDelete);
    }

    /**
     * Three text columns for code, name and description. Code has an ascending sort order, and
     * name and description have none.
     */
    public static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider("code",
                        I18n.i18n(BookKeepingAccount.class, "code"),
                        String.class,
                        "code",
                        SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider("name",
                        I18n.i18n(BookKeepingAccount.class, "name"),
                        String.class,
                        "name"),
                new PropertyPathTableColumnProvider("description",
                        I18n.i18n(BookKeepingAccount.class, "description"),
                        String.class,
                        "description")
        );
    }
}
