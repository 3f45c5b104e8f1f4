/*
 * A lookup text field for entering several bookkeeping accounts as a comma-separated list of
 * codes. The typed text is the source of truth. Options are filtered by the fragment after the
 * last comma, choosing an option replaces that fragment, and getBookKeepingAccounts rebuilds the
 * set by looking each code up in a code-to-account map. The account list and the map are loaded
 * together on first use, ordered by code, and stay cached in fields until the model's refresh
 * clears the list.
 */
package si.quasara.blagajna.accounting.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.BookKeepingAccountsForm;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class JMultiBookKeepingAccountField extends JLookupTableField {

    private List<BookKeepingAccount> allAccounts;
    /**
     * Built in the same step as allAccounts, so both come from one query. If two accounts share a
     * code, the later one in code order wins.
     */
    private Map<String, BookKeepingAccount> codeToAccountMap;

    public JMultiBookKeepingAccountField() {
        super();
        setColumns(25);
        setName("JMultiBookKeepingAccountField");
        setActionCommand("BookKeepingAccountSelected");
        setTextRenderer(new TextRenderer() {
            @SuppressWarnings("unchecked")
            @Override
            public String render(Object item) {
                // Renders a set as its codes, each followed by a space; for example, accounts 4000
                // and 4010 give "4000 4010 ", in the set's iteration order.
                Set<BookKeepingAccount> accounts = (Set<BookKeepingAccount>)item;
                if (accounts == null) return "";
                StringBuilder sbuf = new StringBuilder();
                for (BookKeepingAccount account : accounts) {
                    sbuf.append(account.getCode()).append(" ");
                }
                return sbuf.toString();
            }
        });
        setTableColumnProviders(BookKeepingAccountsForm.getTableColumnProviders());
        setLookupFieldModel(new LookupFieldModel() {

            @Override
            public List findOptions(String searchString) {
                if (searchString.length() == 0) {
                    return getAccounts();
                }
                // The appended space stops split from dropping a trailing empty token. After
                // "4000, " the last token trims to "", so every account matches. Example: "4000,
                // 41" gives the last token "41".
                String[] tokens = (searchString + " ").split(",");
                String lastToken = tokens.length == 0 ? "" : tokens[tokens.length - 1];
                lastToken = lastToken.trim();
                List<BookKeepingAccount> list = new ArrayList<BookKeepingAccount>();
                for (BookKeepingAccount summary : getAccounts()) {
                    if (matches(summary, lastToken)) {
                        list.add(summary);
                    }
                }
                return list;
            }

            // Matches only codes, by case-insensitive prefix; names are ignored here.
            private boolean matches(BookKeepingAccount account, String searchString) {
                searchString = searchString.toLowerCase();
                return account.getCode() != null && account.getCode().toLowerCase().startsWith(searchString);
            }

            @Override
            public void refresh() {
                // Clearing the list makes getAccounts reload both the list and the map on next
                // use.
                allAccounts = null;
            }

        });
    }

    /**
     * Runs the code-ordered query lazily and builds the map in the same pass; the session is
     * closed before the list is returned.
     */
    private List<BookKeepingAccount> getAccounts() {
        if (allAccounts == null) {
            Session session = HibernateUtils.createSession();
            try {
                allAccounts = session.createQuery("SELECT bka FROM BookKeepingAccount bka ORDER BY bka.code").list();
                codeToAccountMap = new HashMap<String, BookKeepingAccount>();
                for (BookKeepingAccount account : allAccounts) {
                    codeToAccountMap.put(account.getCode(), account);
                }
            } finally {
                session.close();
            }
        }
        return allAccounts;
    }

    /**
     * getAccounts is called only so that the map is loaded.
     */
    private Map<String, BookKeepingAccount> getCodeToAccountMap() {
        getAccounts();
        return codeToAccountMap;
    }

    @Override
    protected void handleItemSelected(Object item) {
        // Overwrites the last code with the chosen one and adds a trailing separator for the next
        // code. Example: "4000, 41" plus choosing 4100 gives tokens "4000" and "4100", written as
        // "4000, 4100, ".
        String[] tokens = getAccountCodes();
        tokens[tokens.length - 1] = ((BookKeepingAccount) item).getCode();
        setText(StringUtils.build(", ", tokens) + ", ", false);
    }

    @Override
    protected void handleFocusLost() {
        super.handleFocusLost();
        // On focus loss, each code is trimmed and the codes are rejoined with ", ".
        setText(StringUtils.build(", ", getAccountCodes()), true);
    }

    private String[] getAccountCodes() {
        // The extra space guarantees a final token even when the text ends with a comma, so
        // handleItemSelected always has a slot to overwrite.
        String[] codes = (getText() + " ").split(",");
        for (int i = 0; i < codes.length; i++) {
            codes[i] = codes[i].trim();
        }
        return codes;
    }

    @SuppressWarnings("unchecked")
    public void setBookKeepingAccounts(Collection<BookKeepingAccount> accounts) {
        // Writes the accounts as text built from their code properties; that text is what
        // getBookKeepingAccounts parses later.
        setText(StringUtils.build(accounts, ", ", ", ", "code"));
    }

    /**
     * Unknown or blank codes are skipped, and repeated codes collapse in the set, so the result
     * can be smaller than the number of codes typed.
     */
    public Set<BookKeepingAccount> getBookKeepingAccounts() {
        Set<BookKeepingAccount> accounts = new HashSet<BookKeepingAccount>();
        for (String code : getAccountCodes()) {
            BookKeepingAccount account = getCodeToAccountMap().get(code);
            if (account != null) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        setBookKeepingAccounts((Collection<BookKeepingAccount>)data);
    }

    @Override
    public Object getData() {
        // No session is involved here: the accounts come from the cached list, whose loading
        // session is already closed.
        return getBookKeepingAccounts();
    }

    public boolean isEntered() {
        return getSelectedItem() != null;
    }

}
