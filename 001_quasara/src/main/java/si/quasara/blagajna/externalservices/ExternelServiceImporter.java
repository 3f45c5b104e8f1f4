/*
 * Single import entry point; WebStoreDaemon passes a null parent component.
 */
package si.quasara.blagajna.externalservices;

import javax.swing.JComponent;

public interface ExternelServiceImporter {

    public void doImport(JComponent parent);

}
