/*
 * Extends the SQL-capturing interceptor to count the statements Hibernate prepares, by kind, and
 * to notify ActionListeners whenever a count changes. onPrepareStatement tallies each statement
 * before passing it to the parent, so one-shot capture still works. resetQueryCount zeroes every
 * counter and fires the same QueryCountChanged event.
 */
package si.quasara.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

public class QueryCountingMgInterceptor extends MgInterceptor {

    private int selectCount;

    private int insertCount;

    private int updateCount;

    private int deleteCount;

    private int totalCount;

    private EventListenerList listenerList = new EventListenerList();

    @Override
    public String onPrepareStatement(String sql) {
        increaseCount(sql);
        return super.onPrepareStatement(sql);
    }

    private void increaseCount(String sql) {

        // Leading whitespace and case are ignored, so "  SELECT ..." counts as a select.
        sql = sql.trim().toLowerCase();

        if (sql.startsWith("select")) {
            selectCount++;
        } else if (sql.startsWith("insert")) {
            insertCount++;
        } else if (sql.startsWith("update")) {
            updateCount++;
        } else if (sql.startsWith("delete")) {
            deleteCount++;
        }

        // Every statement raises the total, including ones that start with none of the four
        // keywords, so the total can exceed the sum of the four kinds.
        totalCount++;

        // Listeners are called synchronously on the thread that is preparing the statement.
        fireActionPerformed("QueryCountChanged");
    }

    public int getSelectCount() {
        return selectCount;
    }

    public int getInsertCount() {
        return insertCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    public int getQueryCount() {
        return totalCount;
    }

    public void resetQueryCount() {
        selectCount = 0;
        insertCount = 0;
        updateCount = 0;
        deleteCount = 0;

        totalCount = 0;

        fireActionPerformed("QueryCountChanged");
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {

        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // getListeners returns a fresh array, so a listener that removes itself during dispatch
        // does not disturb this loop.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
