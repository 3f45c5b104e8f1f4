/*
 * Text field where the user types bookkeeping account codes separated by commas, with a lookup
 * table that suggests accounts for the code being typed. Suggestions match a case-insensitive
 * prefix of the last comma-separated token, and picking one replaces that token. Reading the value
 * maps each typed code to an account through a code map, and codes not found are dropped. The
 * account list and the map are loaded together from the database on first use and reloaded after
 * the lookup model's refresh clears the list.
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
    private Map<String, BookKeepingAccount> codeToAccountMap;

    public JMultiBookKeepingAccountField() {
        setColumns(25);
        setName("JMultiBookKeepingAccountField");
        setActionCommand("BookKeepingAccountSelected");
        // The renderer expects a Set of accounts and prints each code followed by a space,
        // including after the last code.
        setTextRenderer(new TextRenderer() {
            @Override
            public String render(Object item) {
                Set<BookKeepingAccount> accounts = (Set<BookKeepingAccount>) item;
                if(accounts == null) { 
                    return ""; 
                }
                StringBuilder sbuf = new StringBuilder();
                for(BookKeepingAccount account : accounts) {
                    sbuf.append(account.getCode()).append(" ");
                }
                return sbuf.toString();
            }
        });
        setTableColumnProviders(BookKeepingAccountsForm.getTableColumnProviders());
        setLookupFieldModel(new LookupFieldModel() {
            @Override
            public List findOptions(String searchString) {
                // An empty search shows every cached account, in code order.
                if(searchString.length() == 0) {
                    return getAccounts();
                }
                // The appended space stops split from dropping a trailing empty token. Example:
                // "100," gives ["100", " "], the last token trims to "", and since every code
                // starts with "" all coded accounts match. "100, 2" gives last token "2".
                String[] tokens = (searchString + " ").split(",");
                String lastToken = tokens.length == 0 ? "" : tokens[tokens.length-1];
                lastToken = lastToken.trim();
                List<BookKeepingAccount> list = new ArrayList<BookKeepingAccount>();
                for(BookKeepingAccount summary : getAccounts()) {
                    if(matches(summary, lastToken)) {
                        list.add(summary);
                    }
                }
                return list;
            }
            // Accounts with a null code never match, even for an empty search token.
            private boolean matches(BookKeepingAccount account, String searchString) {
                searchString = searchString.toLowerCase();
                return account.getCode() != null && account.getCode().toLowerCase().startsWith(searchString);
            }
            @Override
            public void refresh() {
                allAccounts = null;
            }
        });
    }
 
    /**
     * The query orders by code, so when two accounts share a code the later one overwrites the
     * earlier one in the map. The session is closed right after loading, so the cached entities
     * are used detached.
     */
    private List<BookKeepingAccount> getAccounts() {
        if(allAccounts == null) {
            Session session = HibernateUtils.createSession();
            try {
                allAccounts = session.createQuery(
                        "SELECT bka FROM BookKeepingAccount bka ORDER BY bka.code").list();
                codeToAccountMap = new HashMap<String, BookKeepingAccount>();
                for(BookKeepingAccount account : allAccounts) {
                    codeToAccountMap.put(account.getCode(), account);
                }
            } finally {
                session.close();
            }
        }
        return allAccounts;
    }

    /**
     * Calls getAccounts first so the map is loaded before it is returned.
     */
    private Map<String, BookKeepingAccount> getCodeToAccountMap() {
        getAccounts();
        return codeToAccountMap;
    }

    @Override
    protected void handleItemSelected(Object item) {
        String[] tokens = getAccountCodes();
        if(item != null) {
            tokens[tokens.length-1] = ((BookKeepingAccount)item).getCode();
        }
        setText(StringUtils.build(", ", tokens), false);
    }

    @Override
    protected void handleFocusLost() {
        super.handleFocusLost();
        setText(StringUtils.build(", ", getAccountCodes()), true);
    }

    private String[] getAccountCodes() {
        // trailing space keeps an empty last token after a trailing comma
        String[] codes = (getText() + " ").split(",");
        for(int i=0; i<codes.length; i++) {
            codes[i] = codes[i].trim();
        }
        return codes;
    }

    public void setBookKeepingAccounts(Collection<BookKeepingAccount> accounts) {
        setText(StringUtils.build(accounts, ", ", ", ", "code"));
    }

    /**
     * Empty tokens and unknown codes are dropped silently, and a repeated code yields one account
     * because the result is a set. The code map may trigger a database load if the cache was
     * cleared.
     */
    public Set<BookKeepingAccount> getBookKeepingAccounts() {
        Set<BookKeepingAccount> accounts = new HashSet<BookKeepingAccount>();
        for(String code : getAccountCodes()) {
            BookKeepingAccount account = getCodeToAccountMap().get(code);
            if(account != null) {
                accounts.add(account);
            }
        }
        return accounts;
    }
    
    @Override
    public void setData(Object data) {
        setBookKeepingAccounts((Collection<BookKeepingAccount>)data);
    }
    
    @Override
    public Object getData() {
        return getBookKeepingAccounts();
    }

    /**
     * Depends on the superclass's selected item, not on the codes present in the text.
     */
    public boolean isEntered() {
        return getSelectedItem() != null;
    }

}
