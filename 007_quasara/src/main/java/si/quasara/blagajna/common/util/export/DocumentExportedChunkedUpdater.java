/*
 * Runs one HQL bulk update, supplied by a subclass through getQuery, over a set of document ids,
 * binding the ids in chunks of at most CHUNK_SIZE to the :ids parameter of a single reused query.
 */
package si.quasara.blagajna.common.util.export;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

public abstract class DocumentExportedChunkedUpdater {

	public static final int CHUNK_SIZE = 800;

	private Session session;

	public DocumentExportedChunkedUpdater(Session session) {
		this.session = session;
	}

	public void executeUpdate(Set<Long> documentIds) {
		
	    Query query = session.createQuery(getQuery());

	    Iterator<Long> iterator = documentIds.iterator();
		
	    Set<Long> chunk = new HashSet<Long>();

	    while (iterator.hasNext()) {
		    
		    chunk.add(iterator.next());

		    // A chunk is flushed when it is full or after the last id, so 1900 ids give updates of
		    // 800, 800 and 300 rows; an empty set runs no update at all.
		    if (!iterator.hasNext() || chunk.size() == CHUNK_SIZE) {
		    	executeChunkUpdate(query, chunk);
		    	chunk.clear();
		    }
	    }
	}

	private void executeChunkUpdate(Query query, Set<Long> chunk) {
		query.setParameterList("ids", chunk);
		query.executeUpdate();
	}
	
    protected abstract String getQuery();
}
