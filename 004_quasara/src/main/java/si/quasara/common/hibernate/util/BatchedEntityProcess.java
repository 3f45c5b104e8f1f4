/*
 * Loads entities of one class by a list of ids in slices and passes each loaded entity to the
 * subclass's run method, flushing and clearing the session after every slice so it stays small.
 * When commitSize is positive, start() also wraps the work in a transaction that is committed and
 * reopened as it goes. The count field records processed entities and feeds getProgressPercentage.
 */
package si.quasara.common.hibernate.util;

import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class BatchedEntityProcess<T> {

    private List<Long> ids;

    private int batchSize;

    private Session session;

    private Class clazz;

    private int commitSize;

    protected int count;

    private String hql;

    public BatchedEntityProcess(List<Long> ids, int batchSize, Session session, Class<T> clazz) {
        this(ids, batchSize, session, clazz, 0);
    }

    public BatchedEntityProcess(List<Long> ids, int batchSize, Session session, Class<T> clazz, int commitSize) {
        this(ids, batchSize, session, clazz, commitSize, null);
    }

    /**
     * A custom hql replaces the default select and must end so that a parenthesised id list can be
     * appended directly, as in "FROM X WHERE id IN ".
     */
    public BatchedEntityProcess(List<Long> ids, int batchSize, Session session, Class<T> clazz, int commitSize, String hql) {

        this.ids = ids;
        this.batchSize = batchSize;
        this.session = session;
        this.clazz = clazz;
        this.commitSize = commitSize;
        this.hql = hql;
    }

    public abstract void run(T entity, Session session);

    public void start() {

        int pos = 0;

        // Clearing first detaches anything already loaded, so every entity handed to run comes
        // from these queries.
        session.clear();

        Transaction tx = null;

        if (commitSize > 0) {
            tx = session.beginTransaction();
        }

        String selectHql = hql == null ? "FROM " + clazz.getName() + " WHERE id IN " : hql;

        while (pos < ids.size()) {

            session.setCacheMode(CacheMode.IGNORE);

            // The slice end is clamped to the list size, so 250 ids with batchSize 100 give slices
            // 0–99, 100–199 and 200–249.
            Query q = session.createQuery(selectHql + HqlUtils.buildInClause(ids.subList(pos, Math.min(pos + batchSize, ids.size()))));

            q.setCacheable(false);

            doBeforeBlock();

            for (Object o : q.list()) {
                // count rises before run is called, so progress read inside run already includes
                // the current entity.
                count++;
                run((T) o, session);
            }

            pos += batchSize;
            session.flush();
            session.clear();

            // A commit happens only when pos is an exact multiple of commitSize; with batchSize
            // 100 and commitSize 200 it comes after pos 200, 400 and so on.
            if (tx != null && pos % commitSize == 0) {
                tx.commit();
                tx = session.beginTransaction();
            }
        }

        // This final flush and commit cover whatever was processed since the last in-loop commit.
        session.flush();
        session.clear();

        if (tx != null) {
            tx.commit();
        }
    }

    protected void doBeforeBlock() {
    }

    protected int getProgressPercentage() {
        return (int) (100.0 * count / ids.size());
    }
}
