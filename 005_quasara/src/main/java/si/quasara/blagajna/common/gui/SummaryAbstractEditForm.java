/*
 * Edits a full data object while the base form holds the summary row that wraps it.
 * setDataAndUpdateForm loads the object from the summary through the form's session and fills the
 * form. In clone mode it then drops both, so a later save builds a new summary. getUpdatedData
 * copies the form back, then creates or refreshes the summary and optionally closes the session.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.common.DataSummary;
import si.quasara.common.data.Entity;

public abstract class SummaryAbstractEditForm<DATA, SUMMARY extends DataSummary<? super DATA>>
        extends AbstractEditForm<SUMMARY> {

    protected DATA data;

    public SummaryAbstractEditForm(String title) {
        super(title);
    }

    @Override
    protected Long getDataId() {
        if (data instanceof Entity) {
            Entity entity = (Entity) data;
            return entity.getId();
        }
        return null;
    }

    public void setDataAndUpdateForm(SUMMARY tableData, boolean isClone) {
        setTableData(tableData);
        findOrCreateSession();

        // data is cleared before resetForm, so the reset runs with no previous record set.
        data = null;
        resetForm(tableData);
        if (tableData == null) {
            data = null;
        } else {
            data = (DATA) tableData.getDataObject(session);
        }

        try {
            if (data != null) {
                setDataClassIfPolymorphic(data);
            }
            updateForm(isClone);
        } finally {
            // This runs in finally, so a clone keeps the filled fields but loses its identity even
            // when updateForm throws.
            if (isClone) {
                data = null;
                setTableData(null);
            }
        }

        firePropertyChange("title", null, getTitle());
    }

    @Override
    public SUMMARY getUpdatedData(boolean close, boolean updateFormData) {
        if (updateFormData) {
            updateData();
        }

        if (tableData == null) {
            tableData = createDataSummary();
        } else {
            tableData.update(data);
        }

        if (close) {
            closeSession();
        }
        return tableData;
    }

    protected abstract SUMMARY createDataSummary();
}
