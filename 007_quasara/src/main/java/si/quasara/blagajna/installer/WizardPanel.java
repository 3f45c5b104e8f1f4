/*
 * Base page of the installer wizard: a BorderLayout panel that keeps a reference to the owning
 * installer form.
 */
package si.quasara.blagajna.installer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A page of the installer's wizard.
 */
public abstract class WizardPanel extends JPanel {

    protected final InstallerForm installerForm;

    public WizardPanel(InstallerForm installerForm) {
        super(new BorderLayout());
        this.installerForm = installerForm;
    }
}
