/*
 * Recomputes footer content through the subclass's onTableChanged whenever the wrapped table's
 * model reports a change, and lets callers batch edits between startTransaction and
 * finishTransaction. While a transaction is open, change events are ignored, and finishing it
 * makes one onTableChanged call. The two calls must alternate strictly, otherwise an
 * AssertionError is thrown.
 */
package si.quasara.common.gui.mgwidget;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.SuperTableModel;

public abstract class TransactionalFooterTableModel extends FooterTableModel
{
    private SuperTableModel superTableModel;

    private boolean transactionStarted = false;


    public TransactionalFooterTableModel(JSuperTable superTable)
    {
        super(superTable.getTable());

        superTableModel = superTable.getSuperTableModel();
        superTableModel.addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                // Changes during a transaction are dropped, not queued; the single call in
                // finishTransaction stands in for all of them.
                if (!isTransactionStarted())
                {
                    onTableChanged();
                }
            }
        });
    }


    public synchronized void startTransaction()
    {
        if (transactionStarted)
        {
            // Transactions do not nest: start followed by start fails here, before the flag is
            // touched.
            throw new AssertionError("Transaction already stared!");
        }

        transactionStarted = true;
    }


    public synchronized void finishTransaction()
    {
        if (!transactionStarted)
        {
            throw new AssertionError("Transaction not in progress!");
        }

        // The flag is cleared before the callback, so onTableChanged runs with
        // isTransactionStarted false, and model events it causes are handled normally again.
        transactionStarted = false;
        onTableChanged();
    }


    protected boolean isTransactionStarted()
    {
        return transactionStarted;
    }


    protected SuperTableModel getSuperTableModel()
    {
        return superTableModel;
    }


    /** This method gets called when table changes or a transaction is ended. */
    protected abstract void onTableChanged();
}
