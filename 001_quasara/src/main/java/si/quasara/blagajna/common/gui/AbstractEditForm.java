/*
 * Provides the Swing base panel for editing one record of type TABLEDATA, with subclasses
 * supplying the abstract load, update and validation methods. The record lives in tableData, the
 * title lives in the "title" client property, and action listeners share the inherited
 * listenerList. The panel can borrow a Hibernate session from MgWidgetUtils or open its own, and
 * it records which case applies so that closeSession closes only a session it opened itself. F5
 * refreshes every Refreshable descendant, and hardcoded users also get Ctrl+K, which copies text
 * set by setClipboardContent.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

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
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

public abstract class AbstractEditForm<TABLEDATA> extends JPanel {

    protected TABLEDATA tableData;
    /**
     * True only after findOrCreateSession has opened a new session, and reset by closeSession; a
     * borrowed session is never closed here.
     */
    private boolean sessionCreated;
    protected Session session;
    private boolean isInternationalized;
    /**
     * Read only by the Ctrl+K action, which is registered only for hardcoded users.
     */
    private String clipboardContent;

    public AbstractEditForm(String title) {
        super(new BorderLayout());
        setTitle(title);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F5 work while any child field has focus, not
        // only the panel itself.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("pressed F5"), "refresh");
        getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performRefresh();
            }
        });
        // The user check runs once, at construction, so the binding reflects whoever was current
        // when the form was built.
        if (User.currentUser().isHardcoded()) {
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK), "copyClipboardContentToClipboard");
            getActionMap().put("copyClipboardContentToClipboard", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Null or empty content leaves the system clipboard untouched.
                    if (!StringUtils.isEmptyOrNull(clipboardContent)) {
                        StringSelection selection = new StringSelection(clipboardContent);
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                    }
                }
            });
        }
    }

    protected void performRefresh() {
        // Subclasses may override this; the default visits all descendants and calls refresh on
        // each one that implements Refreshable.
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

    public void setInternationalized(boolean isInternationalized) {
        this.isInternationalized = isInternationalized;
    }

    public String getTitle() {
        // The constructor reaches this through setTitle, so subclass getDataId runs before the
        // subclass's own fields are initialised. Example: title "Article" with id 42 yields
        // "Article (id: 42)" for a hardcoded user.
        String title = (String) getClientProperty("title");
        if (User.currentUser().isHardcoded() && getDataId() != null) {
            title += " (id: " + getDataId() + ")";
        }
        return title;
    }

    public void setTitle(String title) {
        // Both old and new values go through getTitle, so listeners receive the suffixed form. The
        // event is not delivered when the two are equal.
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, getTitle());
    }

    public void setClipboardContent(String content) {
        clipboardContent = content;
    }
    
    public TABLEDATA getEditData() {
        return tableData;
    }

    protected void setTableData(TABLEDATA tableData) {
        this.tableData = tableData;
    }

    public void setDataAndUpdateForm(TABLEDATA data) {
        setDataAndUpdateForm(data, false);
    }

    protected abstract Long getDataId();

    public abstract void setDataAndUpdateForm(TABLEDATA data, boolean isCloned);

    protected abstract void updateForm(boolean isCloned);

    protected abstract void updateData();

    /**
     * Defaults to updating and linking the data and validating it; AbstractStandaloneEditForm
     * saves through this overload.
     */
    public TABLEDATA getUpdatedData() {
        return getUpdatedData(true, true);
    }

    public abstract TABLEDATA getUpdatedData(boolean updateAndLinkData, boolean validate);

    public abstract boolean isModified();

    protected void handleException(ValidationException ex) {
        FormUtils.handleFormException(this, ex);
    }

    protected boolean handleHibernateException(HibernateException ex) {
        return FormUtils.handleFormException(this, ex);
    }

    @Override
    public boolean requestFocusInWindow() {
        // Returns true whether or not a child actually received focus.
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

    /**
     * Pairs with hasMultipleData returning false; forms that return true there override this.
     */
    public TABLEDATA[] getMultipleTableData(TABLEDATA dataToMultiple) {
        return null;
    }
    
    public void resetEditData() {
        tableData = null;
    }

    protected Session findOrCreateSession() {
        // A session found through the component hierarchy is adopted first, and a new one is
        // created only if none exists or it is closed.
        setSession(MgWidgetUtils.getSession(this));
        if ((session == null) || (!session.isOpen())) {
            setSession(createNewSession());
            sessionCreated = true;
        }
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
        // Every assignment, including one made through findOrCreateSession, is registered with
        // HibernateUtils against this component.
        HibernateUtils.registerSession(this, this.session);
    }

    protected Session createNewSession() {
        return HibernateUtils.createSession(getClass().getSimpleName());
    }

    public void closeSession() {
        // A borrowed session is only dropped; an owned one is closed if still open and
        // deregistered. In both cases the field ends up null.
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
        // Shares JComponent's listenerList with other listener types, keyed by
        // ActionListener.class.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Listeners run in turn on the calling thread, so an exception thrown by one stops the
        // rest.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    public void addAdditionalButtons(JPanel buttonsPanelLeft, JPanel buttonsPanelRight) {
    }

    public void setLanguage(Language language) {
        MgWidgetUtils.setLanguageOnChildren(this, language);
    }

    protected void resetForm(TABLEDATA tableData) {
        // Component modes are always reset, but field values are cleared only when no record is
        // supplied.
        MgWidgetUtils.resetComponentModes(this);
        if (tableData == null) {
            MgWidgetUtils.resetComponent(this);
        }
    }

    protected void setDataClassIfPolymorphic(Object data) {
        // Non-polymorphic forms ignore the argument; polymorphic ones require a DataClassProvider
        // and otherwise throw IllegalStateException.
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
        // AbstractStandaloneEditForm reacts to "Save" by storing the updated data and reloading
        // the form with it.
        fireActionPerformed("Save");
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Returning null, like getFormSaveOkCancel, signals that the caller's default applies.
     */
    public WidgetI18n getCancelButtonText() {
        return null;
    }

    public JSaveOkCancel getFormSaveOkCancel() {
        return null;
    }
    
}
