/*
 * Filter form for bookkeeping accounts that turns the text typed into the inherited query field
 * into an HQL search over account code and description, with an optional limit on rows.
 */
package si.quasara.blagajna.accounting.gui;

import java.util.Collection;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.SimpleFilterForm;

public class BookKeepingAccountsFilterForm extends SimpleFilterForm<BookKeepingAccount> {

    public BookKeepingAccountsFilterForm() {
        queryLabel.setWidgetI18n(I18n.widgetI18n("BookKeepingAccountsFilterForm.QueryLabel", "Query:"));
    }

    protected Collection<BookKeepingAccount> getList(final Session session, final Integer maxResults) {
        String queryText = queryTextField.getText();

        // Empty text adds no WHERE clause, so every account is listed. Otherwise code matches as a
        // case-sensitive prefix and description as a case-insensitive substring. For example, "40"
        // finds code "4000" and a description containing "40".
        Query q = session.createQuery("SELECT bka FROM BookKeepingAccount bka " +
                (queryText.isEmpty() ? "" : "WHERE bka.code LIKE :codeQuery OR LOWER(bka.description) LIKE :descriptionQuery"));
        if(!queryText.isEmpty()) {
            q.setParameter("codeQuery", queryText + "%");
            q.setParameter("descriptionQuery", "%" + queryText.toLowerCase() + "%");
        }
        // A null limit leaves the result unbounded.
        if(maxResults != null) {
            q.setMaxResults(maxResults);
        }

        return q.list();
    }
}
