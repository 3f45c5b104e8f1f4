/*
 * A text field for entering several bookkeeping account codes separated by commas, with a lookup
 * list that offers the accounts whose code starts with the token being typed. Choosing an offered
 * account replaces that last token with its code. All accounts are loaded once from the database,
 * ordered by code, and cached both as a list and as a code-to-account map. The model's refresh
 * clears the list, so the next lookup reloads the list and the map together. Reading the field
 * back maps each trimmed code through the map and drops codes that match no account.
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
	
	/**
	 * Null means not loaded yet. getAccounts fills this list and codeToAccountMap together, so the
	 * two always come from the same query.
	 */
	private List<BookKeepingAccount> allAccounts;
	private Map<String, BookKeepingAccount> codeToAccountMap;
	
	@SuppressWarnings("unchecked")
	public JMultiBookKeepingAccountField() {
		setColumns(25);
		setName("JMultiBookKeepingAccountField");
		setActionCommand("BookKeepingAccountSelected");

		setTextRenderer(new TextRenderer() {
			@Override
			public String render(Object item) {
				// The item must be a Set of accounts. A null set renders as an empty string, and
				// every code is followed by one space, for example "100 200 ".
				Set<BookKeepingAccount> accounts = (Set<BookKeepingAccount>) item;
				if (accounts == null)
					return "";

				StringBuilder sbuf = new StringBuilder();
				for (BookKeepingAccount account : accounts) {
					sbuf.append(account.getCode()).append(" ");
				}
				return sbuf.toString();
			}
		});
		setTableColumnProviders(BookKeepingAccountsForm.getTableColumnProviders());

		//
		// Lookup field model
		//
		setLookupFieldModel(new LookupFieldModel() {
			@Override
			public List findOptions(String searchString) {
				if (searchString.length() == 0) {
					return getAccounts();
				}
				// Appending a space keeps a trailing empty token that split would otherwise drop.
				// For example, "100, " becomes "100,  " and splits into ["100", "  "], so the last
				// token trims to "". Since every code starts with "", all accounts are offered.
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

			private boolean matches(BookKeepingAccount account, String searchString) {
				searchString = searchString.toLowerCase();
				// The match is a case-insensitive prefix test on the code only. Accounts with a
				// null code never match.
				return (account.getCode() != null && account.getCode().toLowerCase().startsWith(searchString));
			}

			@Override
			public void refresh() {
				allAccounts = null;
			}
		});
	}
	
	private List<BookKeepingAccount> getAccounts() {
		if (allAccounts == null) {
			Session session = HibernateUtils.createSession();
			try {
				// The session is closed in finally, so the cached accounts are detached entities.
				allAccounts = session.createQuery("SELECT bka FROM BookKeepingAccount bka ORDER BY bka.code").list();
				codeToAccountMap = new HashMap<String, BookKeepingAccount>();
				for (BookKeepingAccount account : allAccounts) {
					// If two accounts share a code, the one later in code order wins in the map.
					codeToAccountMap.put(account.getCode(), account);
				}
			} finally {
				session.close();
			}
		}
		return allAccounts;
	}
	
	private Map<String, BookKeepingAccount> getCodeToAccountMap() {
		// This call is made for its side effect: it loads the map, or reloads it after refresh has
		// cleared the list.
		getAccounts();
		return codeToAccountMap;
	}
	
	@Override
	protected void handleItemSelected(Object item) {
		String[] tokens = getAccountCodes();
		// The tokens array always has at least one element because of the appended space. For
		// example, "100, 2" with account 200 chosen becomes "100, 200".
		tokens[tokens.length - 1] = ((BookKeepingAccount) item).getCode();
		setText(StringUtils.build(", ", tokens), false);
	}

	@Override
	protected void handleFocusLost() {
		super.handleFocusLost();
		// On focus loss the text is normalized to trimmed codes joined by comma and space, for
		// example "100 ,200" becomes "100, 200".
		setText(StringUtils.build(", ", getAccountCodes()), true);
	}
	
	private String[] getAccountCodes() {
		String[] codes = (getText() + " ").split(",");
		for (int i = 0; i < codes.length; i++) {
			codes[i] = codes[i].trim();
		}
		return codes;
	}
	
	public void setBookKeepingAccounts(Collection<BookKeepingAccount> accounts) {
		setText(StringUtils.build(accounts, ", ", ", ", "code"));
	}
	
	public Set<BookKeepingAccount> getBookKeepingAccounts() {
		Set<BookKeepingAccount> accounts = new HashSet<BookKeepingAccount>();
		// Empty tokens and unknown codes are skipped, and duplicate codes collapse into one
		// element of the set.
		for (String code : getAccountCodes()) {
			BookKeepingAccount account = getCodeToAccountMap().get(code);
			if (account != null) {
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

	public boolean isEntered() {
		// This reflects the base class's selected item, not whether the text holds any codes.
		return getSelectedItem() != null;
	}
}
