/*
 * Collects four input files, an output directory and an upload flag, then runs a
 * PartiesRegistryCreator with them as a long-running, cancellable task. An OK/cancel panel wraps
 * the designer-built grid. OK starts the task, shows a success message and fires "Close", while
 * any other command fires "Close" at once. Listeners registered through addActionListener
 * therefore receive only the "Close" command from both paths. The title is published as a client
 * property for whatever container shows the form.
 */
package si.quasara.blagajna.party;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.OkCancelPanel;

public class PartiesRegisterCreatorForm extends JPanel implements ActionComponent {
    private JPanel creatorPanel = new JPanel();
    private MgFileBrowseField DURSPOFileBrowseField;
    private MgFileBrowseField RtrFileBrowseField;
    private MgFileBrowseField outputDirectoryFileBrowseField;
    private MgFileBrowseField DURSFOFileBrowseField;
    /**
     * The checkbox state is read only when the task runs, and is passed as the creator's last
     * argument.
     */
    private MgCheckBox uploadToUpgradeServersCheckBox;
    private MgFileBrowseField DURSDEJFileBrowseField;

    public PartiesRegisterCreatorForm() {
        // Runs before anything else because it creates creatorPanel and every browse field,
        // replacing the panel assigned at the field declaration.
        $$$setupUI$$$();
        // The title is stored as a client property rather than drawn by the form itself; a host
        // component can read it under the key "title".
        this.putClientProperty("title", I18n.i18n("PartiesRegisterCreatorForm.Title", "Parties register creator"));
        // The OK/cancel panel wraps creatorPanel, and it, not creatorPanel, is what is added to
        // this form at the end of the constructor.
        final OkCancelPanel okCancelPanel = new OkCancelPanel(creatorPanel);
        // Restricting the chooser to directories makes the output field yield a folder rather than
        // a file.
        outputDirectoryFileBrowseField.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // The task object supplies both the work and the texts for the progress
                    // display: a title, a major text, and no minor text.
                    LongRunningTaskUtils.runTask(okCancelPanel, new InterruptibleLongRunningTask() {
                        public void interrupt(SwingWorker worker) {
                            // Passing true means the worker thread is interrupted if the creator
                            // is already running, not just prevented from starting.
                            worker.cancel(true);
                        }

                        public void run(ProgressCallBack progressCallBack) {
                            // This is the only progress update the task makes, and it carries no
                            // value.
                            progressCallBack.updateProgress(null);
                            // The fields are read here, inside the task, so the files and flag
                            // used are those on screen when the task starts. The argument order
                            // (DURS PO, DURS FO, DURS DEJ, RTR, output directory, upload flag)
                            // must match the creator's constructor.
                            PartiesRegistryCreator creator = new PartiesRegistryCreator(
                                    DURSPOFileBrowseField.getFile(),
                                    DURSFOFileBrowseField.getFile(),
                                    DURSDEJFileBrowseField.getFile(),
                                    RtrFileBrowseField.getFile(),
                                    outputDirectoryFileBrowseField.getFile(),
                                    uploadToUpgradeServersCheckBox.isSelected()
                            );
                            creator.createAndUploadIfNeeded();
                        }

                        public boolean isMinorTextVisible() {
                            return false;
                        }

                        public String getTitle() {
                            return I18n.i18n("PartiesRegisterCreatorForm.ProgressStatusTitle", "Progress status");
                        }

                        public String getMajorText() {
                            return I18n.i18n("PartiesRegisterCreatorForm.InProgress", "In progress ...");
                        }

                        public String getMinorText() {
                            return null;
                        }

                        // Left empty: the follow-up dialog and the "Close" event come from the
                        // listener code after runTask returns.
                        public void performAfterCompletion() {
                        }
                    });
                    // Shown after runTask returns, and followed by firing "Close".
                    JOptionPane.showMessageDialog(
                            okCancelPanel,
                            I18n.i18n("PartiesRegisterCreatorForm.FilesCreated", "File successfuly created!")
                    );
                    fireActionPerformed("Close");
                } else {
                    // Cancel, or any command other than OK, fires "Close" without running
                    // anything.
                    fireActionPerformed("Close");
                }
            }
        });
        add(okCancelPanel);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // The event's source is this form, not the OK/cancel panel, so listeners see the form as
        // the origin.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // getListeners returns an array, so a listener that removes itself during the loop does
        // not disturb iteration.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    // Builds the designer-generated layout
    private void $$$setupUI$$$() {
        creatorPanel = new JPanel();
        // Six rows by two columns. Rows 0 to 5 hold DURS PO, DURS FO, DURS DEJ, RTR, the output
        // directory and the upload checkbox, with labels in column 0 and inputs in column 1.
        // Components are added out of row order; the row and column in each GridConstraints, not
        // the add order, decide placement.
        creatorPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel durspoLabel = new MgLabel();
        durspoLabel.setText("DURS PO file");
        durspoLabel.setZz_i18n("PartiesRegisterCreatorForm.DURSPOFileLabel");
        creatorPanel.add(durspoLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        DURSPOFileBrowseField = new MgFileBrowseField();
        creatorPanel.add(DURSPOFileBrowseField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        outputDirectoryFileBrowseField = new MgFileBrowseField();
        creatorPanel.add(outputDirectoryFileBrowseField,
                new GridConstraints(4, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        MgLabel rtrLabel = new MgLabel();
        rtrLabel.setText("RTR file");
        rtrLabel.setZz_i18n("PartiesRegisterCreatorForm.RTRFileLabel");
        creatorPanel.add(rtrLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        RtrFileBrowseField = new MgFileBrowseField();
        // Uses anchor 0 (center), where the other browse fields use 8 (west).
        creatorPanel.add(RtrFileBrowseField, new GridConstraints(3, 1, 1, 1, 0, 0, 3, 3, null, null, null, 0, false));
        MgLabel outputDirectoryLabel = new MgLabel();
        outputDirectoryLabel.setText("Output directory");
        outputDirectoryLabel.setZz_i18n("PartiesRegisterCreatorForm.OutputDirectoryLabel");
        creatorPanel.add(outputDirectoryLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        DURSFOFileBrowseField = new MgFileBrowseField();
        creatorPanel.add(DURSFOFileBrowseField, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        MgLabel dursfoLabel = new MgLabel();
        dursfoLabel.setText("DURS FO file");
        dursfoLabel.setZz_i18n("PartiesRegisterCreatorForm.DURSFOFileLabel");
        creatorPanel.add(dursfoLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        uploadToUpgradeServersCheckBox = new MgCheckBox();
        uploadToUpgradeServersCheckBox.setText("Upload to upgrade servers");
        uploadToUpgradeServersCheckBox.setZz_i18n("PartiesRegisterCreatorForm.UploadToUpgradeServersCheckBox");
        // Row 5 has no label in column 0; the checkbox's own text serves as its caption.
        creatorPanel.add(uploadToUpgradeServersCheckBox,
                new GridConstraints(5, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        DURSDEJFileBrowseField = new MgFileBrowseField();
        creatorPanel.add(DURSDEJFileBrowseField,
                new GridConstraints(2, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        MgLabel dursdejLabel = new MgLabel();
        dursdejLabel.setText("DURS DEJ file");
        dursdejLabel.setZz_i18n("PartiesRegisterCreatorForm.DURSDEJFileLabel");
        creatorPanel.add(dursdejLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return creatorPanel;
    }
}
