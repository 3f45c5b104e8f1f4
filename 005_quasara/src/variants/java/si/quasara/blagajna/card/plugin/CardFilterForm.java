/*
 * Searches card summaries for a filter form with an HQL query over cards that are not deleted.
 * Each card's party is left-joined, so cards without a party still appear, and each card and party
 * pair is wrapped in a CardSummary. When text is present, it is trimmed, lower-cased and matched
 * as a substring of the lower-cased card id or party name.
 */
package si.quasara.blagajna.card.plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.SimpleFilterForm;

class CardFilterForm extends SimpleFilterForm<CardSummary> {

    public CardFilterForm() {
        queryLabel.setWidgetI18n(I18n.widgetI18n("CardFilterForm.QueryLabel", "Query:"));
    }

    @Override
    protected Collection<? extends CardSummary> getList(Session session, Integer maxResults) {
        String searchText = queryTextField.getText();
        String whereCondition = "";
        // The condition is appended only when text exists, and the parameter is bound under the
        // same check, so the query never carries an unbound placeholder.
        if(searchText != null) {
            searchText = searchText.trim().toLowerCase();
            whereCondition = " AND (lower(c.cardId) like :searchString OR lower(cp.name) like :searchString)";
        }
        Query q = session.createQuery("SELECT new si.quasara.blagajna.card.plugin.CardSummary(c, cp) FROM Card c LEFT JOIN c.party cp WHERE c.deleted = false " + whereCondition);
        if(whereCondition.length() > 0) {
            // Wrapping the text in % makes the like test a substring match; for example, "ana"
            // matches a party named "Banana".
            q.setParameter("searchString", '%' + searchText + '%');
        }
        return (ArrayList) q.list();
    }
}
