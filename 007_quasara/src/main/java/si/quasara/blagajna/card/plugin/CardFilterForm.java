/*
 * Filter form that searches cards by card id or by the owning party's name, ignoring case, and
 * returns card summaries that the query itself constructs.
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
	protected Collection<? extends CardSummary> getList(Session session, final Integer maxResults) {
		String searchText = queryTextField.getText();
		String whereCondition = "";
		// Only a null text skips filtering. An empty string still filters with the pattern "%%",
		// which matches any row where either the card id or the party name is non-null.
		if (searchText != null) {
			searchText = searchText.trim().toLowerCase();
			whereCondition = " AND (lower(c.cardId) like :searchString OR lower(cp.name) like :searchString)";
		}
		
		// The LEFT JOIN keeps cards that have no party. For those cards, only the card id can
		// match the search.
		Query q = session.createQuery(
			"SELECT new si.quasara.blagajna.card.plugin.CardSummary(c, cp) "
			+
			"FROM Card c "
			+
			"LEFT JOIN c.party cp "
			+
			"WHERE 1=1 " + whereCondition);
		
		if (whereCondition.length() > 0) {
			q.setParameter("searchString", '%' + searchText + '%');
		}
		
		return (ArrayList<CardSummary>) q.list();
	}
}
