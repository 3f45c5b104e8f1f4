/*
 * Base panel for forms that edit a single TABLEDATA record, holding that record, a Hibernate
 * session and the form title. Subclasses supply loading, reading back and the modified check, and
 * the base gives them hooks whose defaults do nothing or return fixed values. Pressing F5 anywhere
 * inside the form walks its descendant components and refreshes each Refreshable. A session is
 * first looked up from the widget tree and created only when none is open. closeSession closes
 * only a session this form created itself, so findOrCreateSession and closeSession are meant to be
 * used as a pair.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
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
import si.quasara.common.i18n.WidgetI18n;

public abstract class AbstractEditForm<TABLEDATA> extends JPanel {

    protected TABLEDATA tableData;
    /**
     * True only while the current session was opened by this form. closeSession checks it so it
     * does not close a session borrowed from an enclosing widget.
     */
    private boolean sessionCreated;
    protected Session session;
    private boolean isInternationalized;

    public AbstractEditForm(String title) {
        super(new BorderLayout());
        setTitle(title);

        // Bound in the ancestor-of-focused-component map, so F5 triggers refresh whenever focus is
        // anywhere inside this panel, not only on the panel itself.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("pressed F5"), "refresh");
        getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performRefresh();
            }
        });
    }

    protected void performRefresh() {
        ComponentUtils.traverseDescendants(this, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof Refreshable) {
                    Refreshable refreshable = (Refreshable) component;
                    refreshable.refresh();
                }
            }
        });
    }

    /**
     * @return indication of whether the component has been internationalized or not.
     * @see #setInternationalized(boolean)
     */
    public boolean isInternationalized() {
        return isInternationalized;
    }

    /**
     * @see #isInternationalized()
     */
    public void setInternationalized(boolean internationalized) {
        isInternationalized = internationalized;
    }

    public String getTitle() {
        // The stored title never carries the id suffix; it is added on each read when the current
        // user is hardcoded and a record id exists. For example, title Article with id 42 reads as
        // Article (id: 42).
        String title = (String) getClientProperty("title");
        if (User.currentUser().isHardcoded() && getDataId() != null) {
            title += " (id: " + getDataId() + ")";
        }
        return title;
    }

    public void setTitle(String title) {
        // Old and new values are both read through getTitle, so listeners see the suffixed form.
        // Because the constructor calls setTitle, a getDataId override can run before the subclass
        // has initialized its own fields.
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, getTitle());
    }

    public TABLEDATA getEditData() {
        return tableData;
    }

    protected abstract Long getDataId();

    protected void setTableData(TABLEDATA tableData) {
        this.tableData = tableData;
    }

    public void setDataAndUpdateForm(TABLEDATA data) {
        setDataAndUpdateForm(data, false);
    }

    public abstract void setDataAndUpdateForm(TABLEDATA data, boolean updateView);

    protected abstract void updateForm(boolean reset);

    protected abstract void updateData();

    public TABLEDATA getUpdatedData() {
        return getUpdatedData(true, true);
    }

    public abstract TABLEDATA getUpdatedData(boolean validate, boolean copy);

    public abstract boolean isModified();

    protected void handleException(ValidationException ex) {
        FormUtils.handleFormException(this, ex);
    }

    protected boolean handleHibernateException(HibernateException ex) {
        return FormUtils.handleFormException(this, ex);
    }

    @Override
    public boolean requestFocusInWindow() {
        MgWidgetUtils.focusFirstComponent(this);
        return true;
    }

    public void performBeforeEdit(MgDialog dialog) {
    }

    public void performBeforeSave() {
    }

    public boolean hasMultipleData() {
        return false;
    }

    public TABLEDATA[] getMultipleTableData(TABLEDATA dataToMultiple) {
        return null;
    }

    public void resetEditData() {
        tableData = null;
    }

    protected Session findOrCreateSession() {
        // The session registered on the widget hierarchy is adopted first. A new one is made only
        // if none is found or the found one is closed, and only in that case is it marked as owned
        // by this form.
        setSession(MgWidgetUtils.getSession(this));
        if (session == null || !session.isOpen()) {
            setSession(createNewSession());
            sessionCreated = true;
        }
        return session;
    }

    /**
     * Register session with the form and all its contained widgets
     *
     * @param session Session to register or null to reset registered session
     */
    public void setSession(Session session) {
        this.session = session;
        HibernateUtils.registerSession(this, this.session);
    }

    protected Session createNewSession() {
        return HibernateUtils.createSession(getClass().getSimpleName());
    }

    public void closeSession() {
        // A session obtained from another widget is neither closed nor unregistered here; it is
        // only dropped from this form's field.
        if (session != null && sessionCreated) {
            if (session.isOpen()) {
                session.close();
            }
            HibernateUtils.registerSession(this, null);
            sessionCreated = false;
        }
        session = null;
    }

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
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Listeners are called in the order the listener list returns them. This overload builds
        // an ACTION_PERFORMED event with this form as the source and the given command.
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
     * @param leftPanel  Panel to which to add buttons for the left panel
     * @param rightPanel Panel to which to add buttons for the right panel
     */
    public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
    }

    public void setLanguage(Language language) {
        MgWidgetUtils.setLanguageOnChildren(this, language);
    }

    /**
     * Resets the modes of the form's components and, for a new record, the components themselves.
     *
     * @param tableData TableData instance or <code>null</code> for a new record
     */
    protected void resetForm(TABLEDATA tableData) {
        MgWidgetUtils.resetComponentModes(this);
        if (tableData == null) {
            // reset only if this is a new record form
            MgWidgetUtils.resetComponent(this);
        }
    }

    protected void setDataClassIfPolymorphic(Object data) {
        // A form implementing PolymorphicEditForm needs the record to report its data class
        // through DataClassProvider, and any other record makes it throw IllegalStateException.
        // Non-polymorphic forms ignore the argument.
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
        // Listeners receive an event whose action command is Save, so they can tell it apart from
        // other commands fired by subclasses.
        fireActionPerformed("Save");
    }

    public boolean isReadOnly() {
        return false;
    }

    public WidgetI18n getCancelButtonText() {
        return null;
    }

    public JSaveOkCancel getFormSaveOkCancel() {
        return null;
    }
}
