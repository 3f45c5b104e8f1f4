package si.quasara.blagajna.common.gui;

import si.quasara.common.data.Entity;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * All setters and getters must be implemented to edit with values of the <code>data</code> field
 * (set by {@link #setDataAndUpdateForm(Object, boolean)}) rather than <code>tableData</code>.
 * Use {@link #getData()} and {@link #setData(Object)} to access the data.
 */
public abstract class ObjectAbstractEditForm<DATA> extends AbstractEditForm<DATA>
{
	/**
	 * Note that this object may not be in the same session as <code>tableData</code>.
	 * If <code>tableData</code> is persistent, this object will be loaded in the session.
	 */
	protected DATA data;
	private boolean manageSession;

	public ObjectAbstractEditForm(String title) {
		this(title, true);
	}

	/**
	 * With manageSession false no session is opened, and data is the table object itself rather
	 * than a copy loaded in the session.
	 */
	public ObjectAbstractEditForm(String title, boolean manageSession) {
		super(title);
		this.manageSession = manageSession;
	}

	/**
	 * Null for data that is not an Entity, as well as for an entity without an id.
	 */
	protected Long getDataId() {
		if (data instanceof Entity) {
			Entity entity = (Entity) data;
			return entity.getId();
		} else {
			return null;
		}
	}

	public void setDataAndUpdateForm(DATA tableData, boolean isClone) {
		// The session must exist before a persistent entity can be loaded into it below.
		if (manageSession) {
			findOrCreateSession();
		}
		tableData = initTableData(tableData);
		setTableData(tableData);
		// Cleared before resetForm so that resetting cannot see the previous object's data.
		data = null;
		resetForm(tableData);
		// A persistent entity is reloaded in this form's session. A transient one is edited as it
		// is.
		if (manageSession && tableData instanceof Entity) {
			Entity entity = (Entity) tableData;
			//noinspection unchecked
			data = HibernateUtils.isPersistent(entity) ? (DATA)
				HibernateUtils.loadInSession(session, entity) : tableData;
		} else {
			data = tableData;
		}
		try {
			if (data != null) {
				setDataClassIfPolymorphic(data);
			}
			updateForm(isClone);
		} finally {
			// For a clone the fields keep the loaded values but data is dropped, so the form no
			// longer refers to the source object. This happens even if updateForm throws.
			if (isClone) {
				data = null;
			}
		}
		firePropertyChange("title", null, getTitle());
	}

	protected DATA initTableData(DATA tableData) {
		return tableData;
	}

	/**
	 * Updates <code>data</code> with the form data if <code>updateFormData</code> is true,
	 * closes the session if <code>close</code> is true and returns <code>data</code>.
	 */
	public DATA getUpdatedData(boolean close, boolean updateFormData) {
		// With updateFormData false the data is returned without reading the form's fields.
		if (updateFormData) {
			updateData();
		}
		if (close) {
			closeSession();
		}
		return data;
	}

	protected DATA getData() {
		return data;
	}

	protected void setData(DATA data) {
		this.data = data;
	}
}
