/*
 * Builds the installer panel, with the installation-type page in the centre and a status line,
 * progress bar and Install/Close buttons below. Install reads the chosen directory from that page,
 * stops its search, disables both buttons and runs Installer.install on a separate thread.
 * Progress callbacks and the outcome are passed back to the Swing event thread with invokeLater.
 * Close also stops the search before disposing of the enclosing window.
 */
package si.quasara.blagajna.installer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The installer's window: the installation type and directory, then the progress of unpacking the
 * program into it.
 */
public class InstallerForm extends JPanel {

    private final SelectInstallationTypeForm selectInstallationTypeForm;
    /**
     * A single space keeps the label's height while no status is shown; an empty label would
     * collapse the row.
     */
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton installButton = new JButton("Install");
    private final JButton closeButton = new JButton("Close");

    public InstallerForm() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        selectInstallationTypeForm = new SelectInstallationTypeForm(this);
        add(selectInstallationTypeForm, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(installButton);
        buttonsPanel.add(closeButton);
        JPanel southPanel = new JPanel(new GridLayout(3, 1));
        southPanel.add(statusLabel);
        southPanel.add(progressBar);
        southPanel.add(buttonsPanel);
        add(southPanel, BorderLayout.SOUTH);

        installButton.addActionListener(e -> install());
        closeButton.addActionListener(e -> {
            selectInstallationTypeForm.cancelSearch();
            SwingUtilities.getWindowAncestor(this).dispose();
        });
    }

    private void install() {
        final File dir = selectInstallationTypeForm.getSelectedDir();
        if (dir == null) {
            JOptionPane.showMessageDialog(this, "Select the installation directory.", "Setup", JOptionPane.WARNING_MESSAGE);
            return;
        }
        selectInstallationTypeForm.cancelSearch();
        // Both buttons stay disabled while the worker runs, so no second install can start and the
        // window cannot be closed mid-install. The finally block re-enables Close, and only a
        // failure re-enables Install.
        installButton.setEnabled(false);
        closeButton.setEnabled(false);
        new Thread(() -> {
            try {
                Installer.install(dir, new InstallProgressListener() {
                    public void startedInstallingZipEntry(String zipEntryName) {
                        // Callbacks arrive on the installer thread, so every Swing update is
                        // posted to the event thread.
                        SwingUtilities.invokeLater(() -> statusLabel.setText("Installing " + zipEntryName));
                    }

                    public void updateOverallProgress(int percentSoFar) {
                        SwingUtilities.invokeLater(() -> progressBar.setValue(percentSoFar));
                    }
                });
                SwingUtilities.invokeLater(() -> statusLabel.setText("Finished!"));
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText(" ");
                    JOptionPane.showMessageDialog(this, "Installation failed: " + e.getMessage(), "Setup", JOptionPane.ERROR_MESSAGE);
                    installButton.setEnabled(true);
                });
            } finally {
                SwingUtilities.invokeLater(() -> closeButton.setEnabled(true));
            }
        }, "Installer").start();
    }
}
