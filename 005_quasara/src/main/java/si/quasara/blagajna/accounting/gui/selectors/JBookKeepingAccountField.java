/*
 * Provides a lookup text field for picking one bookkeeping account, whose options come from a
 * nested model that filters a cached account list by the typed search text. The cache is either
 * filled by the caller through setBookKeepingAccountOptions or loaded from the database on the
 * first search, ordered by code. Calling refresh clears the cache so the next search reloads it.
 * The selection is read back either as the in-memory object or resolved through a Hibernate
 * session, which is what getData returns.
 */
package si.quasara.blagajna.accounting.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.BookKeepingAccountsForm;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class JBookKeepingAccountField extends JLookupTableField {

    public JBookKeepingAccountField() {
        super();
        setColumns(25);
        setName("JBookKeepingAccountField");
        setActionCommand("BookKeepingAccountSelected");
        setTextRenderer(new TextRenderer() {
            @Override
            public String render(Object item) {
                BookKeepingAccount account = (BookKeepingAccount) item;
                if (account == null) return "";
                return account.toString();
            }
        });
        // The popup table reuses the column providers defined by BookKeepingAccountsForm, so both
        // show accounts with the same columns.
        setTableColumnProviders(BookKeepingAccountsForm.getTableColumnProviders());
        setLookupFieldModel(new MyLookupFieldModel());
        // Visibility is taken from the global bookkeeping setting once, when the field is
        // constructed.
        setVisible(GlobalSettings.getInstance().isBookKeepingEnabled());
    }

    /**
     * Replaces the cache with a copy of the given accounts; a null collection throws in the
     * ArrayList constructor. While the cache is non-null, findOptions does not query the database,
     * until refresh is called.
     */
    public void setBookKeepingAccountOptions(Collection<BookKeepingAccount> accounts) {
        ((MyLookupFieldModel) getLookupFieldModel()).setAllAccounts(accounts);
    }

    public void setBookKeepingAccount(BookKeepingAccount bookKeepingAccount) {
        setSelectedItem(bookKeepingAccount);
    }

    public BookKeepingAccount getBookKeepingAccount() {
        return (BookKeepingAccount) getSelectedItem();
    }

    /**
     * Hands the selected account and the given session to HibernateUtils.loadInSession; what comes
     * back for a null selection depends on that helper.
     */
    public BookKeepingAccount getBookKeepingAccount(Session session) {
        return HibernateUtils.loadInSession(session, getBookKeepingAccount());
    }

    @Override
    public void setData(Object data) {
        setBookKeepingAccount((BookKeepingAccount) data);
    }

    /**
     * Resolves the selection through the session that MgWidgetUtils finds for this component,
     * whereas setData stores the object as given.
     */
    @Override
    public Object getData() {
        return getBookKeepingAccount(MgWidgetUtils.getSession(this));
    }

    public boolean isEntered() {
        return getSelectedItem() != null;
    }

    private static class MyLookupFieldModel implements LookupFieldModel {

        private List<BookKeepingAccount> allAccounts;

        /**
         * An empty search returns the cached list itself, not a copy. Otherwise matches are copied
         * in cache order. Example: search "40" keeps an account with code "4000" and also one
         * whose name contains "40". A null search string throws.
         */
        @Override
        public List findOptions(String searchString) {
            if (allAccounts == null) {
                allAccounts = getAccounts();
            }
            if (searchString.length() == 0) {
                return allAccounts;
            }
            List<BookKeepingAccount> list = new ArrayList<BookKeepingAccount>();
            for (BookKeepingAccount summary : allAccounts) {
                if (matches(summary, searchString)) {
                    list.add(summary);
                }
            }
            return list;
        }

        @Override
        public void refresh() {
            // Also discards any options set through setAllAccounts, since the next search
            // re-queries the database.
            allAccounts = null;
        }

        /**
         * The session is closed in finally before the caller uses the list, so the returned
         * entities are detached from it.
         */
        private List<BookKeepingAccount> getAccounts() {
            Session session = HibernateUtils.createSession();
            try {
                return session.createQuery("SELECT bka FROM BookKeepingAccount bka ORDER BY bka.code").list();
            } finally {
                session.close();
            }
        }

        /**
         * Case-insensitive; the code must start with the text, but the name may contain it
         * anywhere. A null code or name only fails its own half of the test.
         */
        private boolean matches(BookKeepingAccount account, String searchString) {
            searchString = searchString.toLowerCase();
            return (account.getCode() != null && account.getCode().toLowerCase().startsWith(searchString))
                    || (account.getName() != null && account.getName().toLowerCase().contains(searchString));
        }

        public void setAllAccounts(Collection<BookKeepingAccount> accounts) {
            allAccounts = new ArrayList<BookKeepingAccount>(accounts);
        }

    }

}
