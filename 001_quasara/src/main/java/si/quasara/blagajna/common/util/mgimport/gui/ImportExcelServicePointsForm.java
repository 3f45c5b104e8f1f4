/*
 * Imports service points from an Excel file: the file handed over by the base import form is
 * opened as a FileInputStream and passed, along with the given Hibernate session, to a new
 * ServicePointImporter.
 */
package si.quasara.blagajna.common.util.mgimport.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.mgimport.ServicePointImporter;

public class ImportExcelServicePointsForm extends AbstractExcelImportForm {

  @Override
  protected String getTitle() {
    return I18n.i18n("MenuBar.Service.ImportServicePointsFromExcel.Text");
  }
  
  @Override
  protected void doImport(File excelFile, Session session) throws FileNotFoundException {
    ServicePointImporter importer = new ServicePointImporter(session);
    // If the file is missing, the FileInputStream constructor throws FileNotFoundException out of
    // this method, after the importer is built but before its doImport runs.
    importer.doImport(new FileInputStream(excelFile));
  }

}
