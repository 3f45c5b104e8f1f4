/*
 * Excel product import form that supplies its menu title and hands the selected file, opened as a
 * stream, to a new ProductImporter bound to the caller's session.
 */
package si.quasara.blagajna.common.util.mgimport.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.mgimport.ProductImporter;

public class ImportExcelProductsForm extends AbstractExcelImportForm {

    @Override protected String getTitle() {
        return I18n.i18n("MenuBar.Service.ImportProductsFromExcel.Text");
    }

    @Override protected void doImport(File selectedFile, Session session) throws FileNotFoundException {
        // A fresh importer is created for each call, so nothing carries over between imports.
        new ProductImporter(session).doImport(new FileInputStream(selectedFile));
    }
}
