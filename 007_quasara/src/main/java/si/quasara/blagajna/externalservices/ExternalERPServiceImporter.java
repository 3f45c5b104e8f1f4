/*
 * Contract for an ERP importer: it offers a menu item and runs the import.
 */
package si.quasara.blagajna.externalservices;

import javax.swing.JComponent;

import si.quasara.common.gui.mgwidget.MgMenuItem;

public interface ExternalERPServiceImporter {

	MgMenuItem getMenuItem(JComponent parent);
	
	void doImport(JComponent parent);
	
}
