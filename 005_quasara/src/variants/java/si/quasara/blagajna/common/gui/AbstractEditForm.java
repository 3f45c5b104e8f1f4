package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.widget.ComponentUtils;
import si.quasara.common.gui.widget.ComponentVisitor;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Base for forms that edit one TABLEDATA object. Subclasses move values between widgets and data
 * through updateForm and updateData, and may share a Hibernate session with enclosing components.
 */
public abstract class AbstractEditForm<TABLEDATA> extends JPanel {
	protected TABLEDATA tableData;

	/**
	 * True only while the session was opened by this form itself. closeSession closes and
	 * unregisters the session only in that case.
	 */
	private boolean sessionCreated;
	protected Session session;

    private boolean isInternationalized;

	public AbstractEditForm(String title) {
		super(new BorderLayout());
		setTitle(title);

        // F5 pressed while any descendant has focus triggers performRefresh.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("pressed F5"), "refresh");
        getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performRefresh();
            }
        });
    }

    protected void performRefresh() {
        // Walks all descendants, so nested Refreshable components are refreshed too, not just
        // direct children.
        ComponentUtils.traverseDescendants(this, new ComponentVisitor() {
            @Override
            public void visit(Component component) {
                if (component instanceof Refreshable) {
                    Refreshable refreshable = (Refreshable) component;
                    refreshable.refresh();
                }
            }
        });
    }

    public boolean isInternationalized() {
        return isInternationalized;
    }

    public void setInternationalized(boolean internationalized) {
        isInternationalized = internationalized;
    }

    public String getTitle() {
        String title = (String) getClientProperty("title");
        // For hardcoded users the data id is appended, e.g. "Article (id: 42)". New entries whose
        // id is null keep the plain title.
        if (User.currentUser().isHardcoded()) {
            if(getDataId() != null) {
                title += " (id: " + getDataId() + ")";
            }
        }
        return title;
	}

    public void setTitle(String title) {
        // Old and new values are both read through getTitle, so listeners see the same decorated
        // text the getter returns.
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, getTitle());
    }

    /**
	 * Use this instead getData, to manually open form for manually edit.
	 */
	public TABLEDATA getEditData() {
		return tableData;
	}

    protected void setTableData(TABLEDATA tableData) {
        this.tableData = tableData;
    }

    /**
     * @param data Prepares form for manually edit. Use with getUpdatedData method.
     */
    public void setDataAndUpdateForm(TABLEDATA data) {
        setDataAndUpdateForm(data, false);
    }

    protected abstract Long getDataId();

    /**
	 * @param data Prepares form for edit or new entry.
	 */
    public abstract void setDataAndUpdateForm(TABLEDATA data, boolean isClone);

    protected abstract void updateForm(boolean isClone);

    protected abstract void updateData();

    /**
	 *  Calls getUpdatedData with both parameters <code>true</code>.
	 * @return null if validation hasn't pass, otherwise data has been filled.
	 */
    public TABLEDATA getUpdatedData() {
        return getUpdatedData(true, true);
	}

    /**
	 * @return null if (enablePopupOnException == true &&
	 *         validation hasn't pass), otherwise data has been filled.
	 */
	public abstract TABLEDATA getUpdatedData(boolean validate,
			boolean enablePopupOnException);

	public abstract boolean isModified();

    protected void handleException(ValidationException ex) {
		FormUtils.handleFormException(this, ex);
	}

    protected boolean handleHibernateException(HibernateException ex) {
        return FormUtils.handleFormException(this, ex);
    }

    /**
	 * Focuses the first component of the form.
	 *
	 * @return always <code>true</code>
	 */
    @Override
    public boolean requestFocusInWindow() {
		MgWidgetUtils.focusFirstComponent(this);
		return true;
	}

    /**
	 * Called right before this form is displayed in Dialog for manually editing
	 * data.
	 */
    public void performBeforeEdit(MgDialog dialog) {
	}

    public void resetEditData() {
        tableData = null;
    }

    /**
	 * Attempts to obtain existing session.
	 * If no session is found it creates a new one, and sets
	 * <code>sessionCreated</code> flag to <code>true</code>.
	 *
	 * @return Session
	 */
	protected Session findOrCreateSession() {
		// try to obtain existing session
		setSession(MgWidgetUtils.getSession(this));
		// if session does not exist or is closed, create a new session
		if (session == null || !session.isOpen()) {
			// A session found on an enclosing component is reused without setting sessionCreated.
			setSession(createNewSession());

			sessionCreated = true;
		}

        return session;
	}

	/**
	 * Every assignment also registers the session for this form with HibernateUtils, including
	 * sessions taken from enclosing components.
	 */
	public void setSession(Session session) {
		this.session = session;
		HibernateUtils.registerSession(this, this.session);
    }

	/**
	 * @return new session
	 */
	protected Session createNewSession() {
		return HibernateUtils.createSession(getClass().getSimpleName());
	}

	/**
	 * Closes the session if this form created it.
	 */
	public void closeSession() {
		// A session this form did not create is only dropped from the field, never closed or
		// unregistered. The field is cleared in every case.
		if (session != null) {
			if (sessionCreated) {
				if (session.isOpen()) {
					session.close();
				}
				// Registration is cleared to match the field, which becomes null below.
				HibernateUtils.registerSession(this, null);
				sessionCreated = false;
			}
		}
		session = null;
	}

	/**
	 * @return Returns the session.
	 */
	public Session getSession() {
		return session;
	}

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                actionCommand);
        // Listeners run in the order listenerList returns them. An exception thrown by one stops
        // the rest.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
	 * Hook for adding extra buttons to the given button panels.
	 */
	public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
	}

	public void setLanguage(Language language) {
		MgWidgetUtils.setLanguageOnChildren(this, language);
	}

    protected void resetForm(TABLEDATA data) {
		MgWidgetUtils.resetComponentModes(this);
        // Component modes are always reset. Field values are cleared only when there is no data;
        // otherwise the existing values stay for updateForm to overwrite.
        if (data == null) {
			MgWidgetUtils.resetComponent(this);
		}
	}

    protected void setDataClassIfPolymorphic(Object data) {
        // Polymorphic forms take their concrete data class from the data itself. Data that is not
        // a DataClassProvider, including null, fails immediately.
        if (this instanceof PolymorphicEditForm) {
            if (!(data instanceof DataClassProvider)) {
                throw new IllegalStateException("Cannot determine data class for polymorphic form");
            }

            DataClassProvider provider = (DataClassProvider) data;
            PolymorphicEditForm form = (PolymorphicEditForm) this;
            form.setDataClass(provider.getDataClass());
        }
    }

    public boolean isConfirmBeforeCancel() {
		return true;
	}

    protected void fireSave() {
        // "Save" is the action command that listeners receive.
        fireActionPerformed("Save");
    }

    /**
     * @return true if editForm is read only.
     */
    public boolean isReadOnly() {
        return false;
    }
}
