/*
 * Importer that also supplies a menu item built for a given parent component.
 */
package si.quasara.blagajna.externalservices;

import javax.swing.JComponent;

import si.quasara.common.gui.mgwidget.MgMenuItem;

public interface ExternalERPServiceImporter extends ExternelServiceImporter {

    MgMenuItem getMenuItem(JComponent parent);

}
