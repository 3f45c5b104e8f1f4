/*
 * Hibernate interceptor that lets entities implementing MgOnSaveInterceptorListener handle their
 * own onSave. It can also record the next SQL statement Hibernate prepares: captureNextSql() arms
 * a one-shot flag, and the next onPrepareStatement stores that SQL for getLastSql() and disarms
 * the flag.
 */
package si.quasara.common.util;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

import si.quasara.common.data.MgOnSaveInterceptorListener;

public class MgInterceptor extends EmptyInterceptor {

    private boolean captureNextSql;

    private String lastSql;

    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {

        if (entity instanceof MgOnSaveInterceptorListener) {
            return ((MgOnSaveInterceptorListener) entity).onSave(id, state, propertyNames, types);
        }

        // Returning false tells Hibernate that the state array was left unmodified.
        return false;
    }

    @Override
    public String onPrepareStatement(String sql) {
        sql = super.onPrepareStatement(sql);

        if (captureNextSql) {
            lastSql = sql;
            captureNextSql = false;
        }
        return sql;
    }

    public void captureNextSql() {
        captureNextSql = true;
    }

    public String getLastSql() {
        return lastSql;
    }
}
