/*
 * Finds every card whose points since the latest past bonus period boundary sum to nonzero, and
 * writes a CardEvent with the negated sum so the balance for that period becomes zero. Balances
 * are first read into a map. Events are then saved in batches, each batch in a fresh session and
 * transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class SetCardsPointBalanceToZero extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		int counter = 0;
		Session session = HibernateUtils.createSession();
		try {
			Map<Long, BigDecimal> map = getCardIdsWithBalance(session);
			Transaction tx = session.beginTransaction();
			for (Map.Entry<Long, BigDecimal> entry : map.entrySet()) {
				// Because counter starts at 0, the first pass commits the still empty initial
				// transaction and reopens the session. After that a new session starts every 1000
				// cards, so 2500 cards give commits after 1000, 2000 and at the end.
				if (counter % 1000 == 0) {
					tx.commit();
					session.close();
					session = HibernateUtils.createSession();
					tx = session.beginTransaction();
				}
				Card card = (Card) session.load(Card.class, entry.getKey());
				new CardEvent(card, entry.getValue().negate()).save(session);
				// Flushing and then evicting the card keeps the session cache from growing while a
				// batch runs.
				session.flush();
				session.evict(card);
				counter++;
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	private Map<Long, BigDecimal> getCardIdsWithBalance(Session session) {
		// If no bonus period boundary lies before now, coalesce falls back to a fixed early start,
		// so all of a card's events are summed.
		SQLQuery query = session.createSQLQuery("select c.id as cardid, SUM(ce.point_change) as balance \n"
				+ "FROM cards c\n" + "JOIN card_events ce ON ce.card_id = c.id\n"
				+ "WHERE ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < now() ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01')\n"
				+ "group by c.id\n" + "having SUM(ce.point_change) != 0");
		query.addScalar("cardid", Hibernate.LONG);
		query.addScalar("balance", Hibernate.BIG_DECIMAL);
		List list = query.list();
		Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>();
		for (Object line : list) {
			Object[] row = (Object[]) line;
			map.put((Long) row[0], (BigDecimal) row[1]);
		}
		return map;
	}

	@Override
	public String getDescription() {
		return "Kreira negative card point balance event za vse kartice za vrednost trenutnega stanja točk na kartici.";
	}
}
