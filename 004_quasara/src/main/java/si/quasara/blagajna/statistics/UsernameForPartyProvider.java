/*
 * Loads each user's username keyed by its party id in one query at construction, then answers
 * every lookup from that map without the session.
 */
package si.quasara.blagajna.statistics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

public class UsernameForPartyProvider {

	/** Maps PartyID to Username */
	private Map<Long, String> data = new HashMap<>();

	public UsernameForPartyProvider(Session session) {
		Query query = session.createQuery("SELECT u.username, p.id FROM User u JOIN u.party p");
		Iterator iterator = query.iterate();
		while (iterator.hasNext()) {
			Object[] row = (Object[]) iterator.next();
			// A party linked to several users keeps whichever username the iteration returns last.
			data.put((Long) row[1], (String) row[0]);
		}
	}

	public String getUsername(Long partyId) {
		if (data.containsKey(partyId)) {
			return data.get(partyId);
		} else {
			// Parties without a user get an asterisk rather than null.
			return "*";
		}
	}
}
