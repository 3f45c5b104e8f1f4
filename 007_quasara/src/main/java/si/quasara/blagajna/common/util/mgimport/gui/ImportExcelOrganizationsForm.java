/*
 * Adds a checkbox option to the shared Excel import form and runs an organization import through
 * PartyImporter, passing the checkbox state and the caller's Hibernate session along with the
 * chosen file opened as a stream.
 */
package si.quasara.blagajna.common.util.mgimport.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.mgimport.PartyImporter;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class ImportExcelOrganizationsForm extends AbstractExcelImportForm {

    private final MgCheckBox importPartiesWithoutVatNumberComboBox = new MgCheckBox();

    public ImportExcelOrganizationsForm() {
        importPartiesWithoutVatNumberComboBox
                .setText(I18n.i18n("ImportExcelOrganizationsForm.importOrganizationsWithoutVatNumberComboBox.Text"));
        // The box starts selected, and its state is read only when doImport runs, so the user can
        // change it right up to the import.
        importPartiesWithoutVatNumberComboBox.setSelectedDefault(true);
        getOptionsPanel().add(importPartiesWithoutVatNumberComboBox);
    }

    @Override protected String getTitle() {
        return I18n.i18n("MenuBar.Service.ImportOrganizationsFromExcel.Text");
    }

    @Override
    protected void doImport(File selectedFile, Session session) throws FileNotFoundException {
        // The importer is constructed before the file is opened, so a missing file throws
        // FileNotFoundException to the caller before doImport on the importer is reached.
        new PartyImporter(
                true, importPartiesWithoutVatNumberComboBox.isSelected(), session
        ).doImport(new FileInputStream(selectedFile));
    }
}
