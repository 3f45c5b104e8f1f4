/*
 * Runs one HQL query per batch of at most CHUNK_SIZE values bound to a list parameter and
 * concatenates all batches' results.
 */
package si.quasara.common.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

public class InClauseChunkedLoader<ENTITY> {
	
	public static final int CHUNK_SIZE = 800;
	private Session session;
	
	public InClauseChunkedLoader(Session session) {
		this.session = session;
	}
	
	public synchronized <V> List<ENTITY> execute(String hql, String inClauseParameter, Collection<V> inClauseValues) {
		List<ENTITY> results = new ArrayList<>();
		Iterator<V> iterator = inClauseValues.iterator();
		Set<V> chunk = new HashSet<>();
		while (iterator.hasNext()) {
			chunk.add(iterator.next());
			// A batch is sent when full or when input ends; e.g. 1,700 distinct values give
			// queries of 800, 800 and 100, and an empty collection runs none.
			if ((!iterator.hasNext()) || (chunk.size() == CHUNK_SIZE)) {
				Query query = session.createQuery(hql);
				query.setParameterList(inClauseParameter, chunk);
				results.addAll(query.list());
				chunk.clear();
			}
		}
		return results;
	}
}
