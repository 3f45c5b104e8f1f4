/*
 * Lets the user pick a default role before an Excel user import. The role list is loaded once,
 * when the form is built, and the selected role is given to UserImporter together with the
 * caller's session.
 */
package si.quasara.blagajna.common.util.mgimport.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.mgimport.UserImporter;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ImportExcelUsersForm extends AbstractExcelImportForm {

    private final MgComboBox defaultRoleComboBox = new MgComboBox();

    public ImportExcelUsersForm() {
        // A separate short-lived session is used only to load the roles, and the finally block
        // closes it even if findAll or the renderer setup fails, so the Role objects in the combo
        // box outlive that session.
        Session session = HibernateUtils.createSession();
        try {
            defaultRoleComboBox.addItems(RoleDAO.getInstance(session).findAll());
            defaultRoleComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        getOptionsPanel().add(defaultRoleComboBox);
    }

    @Override protected String getTitle() {
        return I18n.i18n("MenuBar.Service.ImportUsersFromExcel.Text");
    }

    @Override protected void doImport(File selectedFile, Session session) throws FileNotFoundException {
        // The cast holds because the only items added to the combo box are the results of findAll.
        new UserImporter((Role) defaultRoleComboBox.getSelectedItem(), session).doImport(new FileInputStream(selectedFile));
    }
}
