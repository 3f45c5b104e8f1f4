/*
 * Builds the role editor from RoleBasicsForm above a tabbed pane holding the privilege tree, the
 * user selector and, when roles have custom properties defined, a properties form. Each operation
 * fans out to the sub-forms. updateForm loads the inherited data into all of them, and isModified
 * is true once any reports a change. updateData writes every sub-form into the role inside one
 * transaction on the inherited session, then saves it. The properties form is kept only when it
 * has properties, so each use of it checks for null.
 */
package si.quasara.blagajna.user.gui.role;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class RoleForm extends ObjectAbstractEditForm<Role> {
    private JSuperTabbedPane tabbedPane;
    private JPanel mainPanel;
    private RoleBasicsForm roleBasicsForm;
    private RolePrivilegeTreeForm rolePrivilegeTreeForm;
    private RoleUserSelector roleUserSelector;
    private CustomPropertiesForm customPropertiesForm;

    public RoleForm() {
        super(I18n.i18n("RoleForm.Title", "Role"));
        $$$setupUI$$$();
        add(mainPanel);
        rolePrivilegeTreeForm = new RolePrivilegeTreeForm();
        // Tabs go in at fixed indexes 0, 1 and 2. The setEnabledAt(1, ...) call below relies on
        // the users tab staying second.
        tabbedPane.insertTab(I18n.i18n("RolePrivilegeTreeForm.Title", "Role's privileges"), null, rolePrivilegeTreeForm, "", 0);
        roleUserSelector = new RoleUserSelector();
        tabbedPane.insertTab(I18n.i18n("RoleUserSelector.Title", "Role's users"), null, roleUserSelector, "", 1);
        customPropertiesForm = new CustomPropertiesForm(CustomPropertyTargetType.ROLE);
        if (customPropertiesForm.containsProperties()) {
            tabbedPane.insertTab(customPropertiesForm.getTitle(), null, customPropertiesForm, "", 2);
        }
        else {
            // Set to null when roles have no custom properties, which tells the other methods to
            // skip it.
            customPropertiesForm = null;
        }
        //disable the role's users tab if current user is missing privilege CHANGE_USERS_ROLE
        tabbedPane.setEnabledAt(1, User.currentUser().hasPrivilege(Privilege.CHANGE_USERS_ROLE));
    }

    @Override
    protected void updateForm(boolean cloneOperation) {
        roleBasicsForm.setDataAndUpdateForm(data);
        rolePrivilegeTreeForm.updateForm(data);
        roleUserSelector.updateForm(data);
        if (customPropertiesForm != null) {
            // A null role passes null instead of calling getCustomProperties on it.
            customPropertiesForm.setDataAndUpdateForm(data == null ? null : data.getCustomProperties());
        }
    }

    @Override
    protected void updateData() {
        Transaction tx = session.beginTransaction();
        try {

        // The basics form runs first because it may create the Role. Every later step needs the
        // non-null instance it returns.
        data = roleBasicsForm.updateData(session, data);
        rolePrivilegeTreeForm.updateData(data);
        // The user selector gets its session from MgWidgetUtils.getSession(this), not from the
        // session field used for the transaction.
        roleUserSelector.updateData(data, MgWidgetUtils.getSession(this));
        if (customPropertiesForm != null) {
            // The raw Collection cast lets the form's updated properties be passed with the role's
            // own collection to CollectionUtils.updateCollection without a generic type check.
            CollectionUtils.updateCollection((Collection) customPropertiesForm.getUpdatedData(), data.getCustomProperties());
        }
        // Saved only after every sub-form has written its part, so one save covers all of them.
        data.save(session);

        tx.commit();
        } catch (RuntimeException e) {
            // Any runtime failure in the steps above rolls the transaction back, then the
            // exception is rethrown so the caller still sees it.
            tx.rollback();
            throw e;
        }
    }

    @Override
    public boolean isModified() {
        // Short-circuits: once one sub-form reports a change, the later ones are not asked.
        return roleBasicsForm.isModified(data) || rolePrivilegeTreeForm.isModified(data) || roleUserSelector.isModified(data)
                || (customPropertiesForm != null && customPropertiesForm.isModified());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One column, two rows: the basics form in row 0 and the tabs in row 1.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        roleBasicsForm = new RoleBasicsForm();
        // Horizontal policy 3 is CAN_SHRINK plus CAN_GROW. The vertical size is fixed, so the
        // basics form keeps its height.
        mainPanel.add(roleBasicsForm, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tabbedPane = new JSuperTabbedPane();
        // Vertical policy 5 is CAN_SHRINK plus WANT_GROW, so the tab pane takes the spare height.
        mainPanel.add(tabbedPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 5, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
