/*
 * Edit form for an entity whose widgets are copied from and into the entity by
 * BoundComponentUtils, with the form title taken from the entity class's localized name. On save
 * it validates, creates the entity by reflection if none is loaded, copies the widgets into it and
 * runs additionalUpdateData. By default it then saves the entity in the form's session and commits
 * in one transaction, rolling back on any runtime failure. Modification is judged by comparing the
 * widgets with the loaded data.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Transaction;

import si.quasara.common.data.Entity;
import si.quasara.common.gui.widget.BoundComponentUtils;
import si.quasara.common.i18n.I18n;

/**
 * An ObjectAbstractEditForm whose components are bound to the data via BoundComponentUtils.
 */
public abstract class AutoBindingObjectAbstractEditForm<DATA extends Entity> extends ObjectAbstractEditForm<DATA> {
    protected Class<DATA> dataClass;

    private boolean saveEntityAndCommitTransaction = true;


    protected AutoBindingObjectAbstractEditForm(Class<DATA> dataClass) {
        this(dataClass, true);
    }

    protected AutoBindingObjectAbstractEditForm(Class<DATA> dataClass, boolean openSession) {
        super(I18n.i18n(dataClass), openSession);
        this.dataClass = dataClass;
    }

    public Class<DATA> getDataClass() {
        return dataClass;
    }

    public boolean isSaveEntityAndCommitTransaction() {
        return saveEntityAndCommitTransaction;
    }

    /**
     * If false, updateData() neither saves the entity nor commits a transaction; the caller must do it.
     * Default is true.
     */
    public void setSaveEntityAndCommitTransaction(boolean saveEntityAndCommitTransaction) {
        this.saveEntityAndCommitTransaction = saveEntityAndCommitTransaction;
    }

    @Override
    protected void updateForm(boolean clone) {
        // A new record keeps the defaults that resetForm gave the fields.
        if (getData() != null) {
            BoundComponentUtils.updateView(this, getData());
        }
    }

    @Override
    protected final void updateData() {
        validateForm();

        if (saveEntityAndCommitTransaction) {
            Transaction tx = session.beginTransaction();
            try {
                updateData0();

                getData().save(session);

                performAfterDataSavedButBeforeCommit();

                tx.commit();
            } catch (RuntimeException ex) {
                // After the rollback the same exception is rethrown, so the caller sees the
                // original failure; the entity object keeps the values copied into it.
                tx.rollback();
                throw ex;
            }
        } else {
            // Here nothing is saved or committed, yet performAfterDataSavedButBeforeCommit still
            // runs; the caller owns the transaction.
            updateData0();

            performAfterDataSavedButBeforeCommit();
        }
    }

    protected void validateForm() {
    }

    protected void performAfterDataSavedButBeforeCommit() {
    }

    private void updateData0() {
        if (getData() == null) {
            setData(createData());
        }

        BoundComponentUtils.updateModel(this, getData());

        additionalUpdateData();
    }

    protected void additionalUpdateData() {
    }

    /**
     * Needs an accessible no-argument constructor; failures are wrapped in RuntimeException, which
     * inside updateData triggers the rollback.
     */
    protected DATA createData() {
        try {
            return dataClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isModified() {
        return BoundComponentUtils.isViewModified(this, getData());
    }
}
