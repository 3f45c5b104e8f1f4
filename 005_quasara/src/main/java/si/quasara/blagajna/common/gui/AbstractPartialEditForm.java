/*
 * Serves as the base panel for a form that edits part of a DATA object. Callers load an object
 * with setDataAndUpdateForm, which resets widget modes, clears widgets for null data, and then
 * lets the subclass fill them in updateForm. updateData later writes the widgets back inside a
 * Hibernate session. The title is kept as a client property, and each change fires a "title"
 * property event.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class AbstractPartialEditForm<DATA> extends JPanel {
    private boolean isInternationalized;

    protected AbstractPartialEditForm(String title) {
		super(new BorderLayout());
		setTitle(title);
	}

    public boolean isInternationalized() {
        return isInternationalized;
    }

    public void setInternationalized(boolean internationalized) {
        isInternationalized = internationalized;
    }

    public String getTitle() {
		// Reads the client property written by setTitle, so it holds what the constructor passed
		// until it is changed.
		return (String) getClientProperty("title");
	}

    public void setTitle(String title) {
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, title);
    }

    /**
	 * @param data Prepares form for edit or new entry.
     */
    public void setDataAndUpdateForm(DATA data) {
        setDataAndUpdateForm(data, false);
    }

	public void setDataAndUpdateForm(DATA data, boolean isClone) {
		MgWidgetUtils.resetComponentModes(this);
		// Contents are cleared only for null data, the new-entry case; a non-null object keeps its
		// widgets for updateForm to overwrite.
		if (data == null) {
			MgWidgetUtils.resetComponent(this);
		}
		updateForm(data, isClone);
	}

	protected abstract void updateForm(DATA data, boolean isClone);

	/**
	 * @return the same data, or null, if some validation failed
	 */
	public abstract DATA updateData(Session session, DATA data);

	public abstract boolean isModified(DATA data);

	public boolean beforeUpdateData() {
		return true;
	}

	/**
	 * Focuses the first component of the form.
	 *
	 *@return always <code>true</code>
	 */
	public boolean requestFocusInWindow() {
		MgWidgetUtils.focusFirstComponent(this);
		return true;
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		// Only the ActionListener entries of the shared component listener list are called, in the
		// order getListeners returns them.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	/**
	 * Hook for adding extra buttons to the given button panels.
	 */
	public void addAdditionalButtons(final JPanel buttonBar1, final JPanel buttonBar2) {

	}

	public void setLanguage(final Language language) {
		MgWidgetUtils.setLanguageOnChildren(this, language);
	}
}
