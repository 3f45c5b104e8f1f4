package si.quasara.blagajna.egost.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.egost.EGostReport;
import si.quasara.blagajna.egost.EGostWriter;
import si.quasara.blagajna.egost.data.EGostGastrodatDataSource;
import si.quasara.blagajna.egost.data.EGostGastrodatDataSource.Settings;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.DesktopUtils;

public class EGostStandaloneForm extends JFrame {

    private JPanel             mainPanel;
    private MgTextField        eGostOutputFile;
    private MgTextField        nameTextField;
    private MgButton           exportButton;
    private MgTextField        addressTextField;
    private MgTextField        cityTextField;
    private MgTextField        summariesCountTextField;

    private static final SimpleDateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm");

    public EGostStandaloneForm(final boolean onlyInitDatabase) {
        super("Advantik eGost izvoz");

        $$$setupUI$$$();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);

        try {
            Configuration.load(Application.findConfFile());
        } catch (final IOException e) {
            throw new RuntimeException("Can not read config file.", e);
        }

        add(mainPanel);

        // Handle config file properties and prefilled text fields
        eGostOutputFile.setText(Configuration.getProperty("GuestPresencesOutputFilename"));

        final boolean isReadOnly = Configuration.getBooleanProperty("EGostStandaloneExporter.ReadOnlySettings", false);
        nameTextField.setEditable(!isReadOnly);
        addressTextField.setEditable(!isReadOnly);
        cityTextField.setEditable(!isReadOnly);


        final EGostGastrodatDataSource dataSource = new EGostGastrodatDataSource();
        final Settings settings = dataSource.getSettings();
        nameTextField.setText(settings.getName());
        addressTextField.setText(settings.getAddress());
        cityTextField.setText(settings.getCity());

        summariesCountTextField.setText(dataSource.getSummaries().size() + "");

        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                settings.updateAndSave(nameTextField.getText(), addressTextField.getText(), cityTextField.getText());

                if (onlyInitDatabase) {
                    initDatabase(dataSource);
                } else {
                    if ( dataSource.getSummaries().size() == 0 ) {
                        JOptionPane.showMessageDialog(mainPanel, "Za izvoz ni na voljo nobenih novih podatkov.", "Izvoz", JOptionPane.INFORMATION_MESSAGE);
                        System.exit(0);
                    } else {
                        try {
                            handleExport(settings, dataSource);
                        } catch (final IOException ioException) {
                            throw new UserException(ioException, "Zapis ni uspel.");
                        } catch (final JRException jrException) {
                            jrException.printStackTrace();
                            throw new UserException(jrException, "Zapis pdf poročila ni uspel.");
                        }
                    }
                }

            }
        });

        pack();
        setVisible(true);

        if (onlyInitDatabase) {
            JOptionPane.showMessageDialog(mainPanel, "Aplikacija je zagnana s servisnim initdb parametrom!", "Opozorilo", JOptionPane.WARNING_MESSAGE);
        }

    }

    private void handleExport(final Settings settings, final EGostGastrodatDataSource dataSource) throws IOException, JRException {
        final File outputFile = new File(Configuration.getProperty("GuestPresencesOutputFilename"));

        final EGostWriter eGostWriter = new EGostWriter(outputFile, settings.getName(), settings.getCity(), settings.getAddress());
        eGostWriter.writeToFile(dataSource.getSummaries());

        final EGostReport report = new EGostReport(dataSource.getSummaries(), settings.getName(), settings.getAddress(), settings.getCity());

        final File reportFolder = new File(outputFile.getParentFile().getParentFile(), "advantik_prijave_gostov");
        reportFolder.mkdirs();
        final File reportFile = new File(reportFolder, "advantik_prijava_" + FILENAME_DATE_FORMAT.format(new Date()) + ".pdf");
        JasperExportManager.exportReportToPdfFile(report.getJasperPrint(), reportFile.getAbsolutePath());

        dataSource.markGuestsRegistered();
        JOptionPane.showMessageDialog(mainPanel, "Podatki so bili uspešno izvoženi.", "Izvoz", JOptionPane.INFORMATION_MESSAGE);

        // show the created pdf report document
        DesktopUtils.openFile(reportFile);

        System.exit(0);
    }

    private void initDatabase(final EGostGastrodatDataSource dataSource) {
        dataSource.markGuestsRegistered();
        JOptionPane.showMessageDialog(mainPanel, "Vsi podatki, ki so trenutno v Gastrodat bazi so bili označeni kot že poslani.\n\nODSTANITE initdb PARAMETER!", "Izvoz", JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(5, 5, 5, 5), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Izhodna datoteka");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setColumns(50);
        mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Naziv pošiljatelja");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportButton = new MgButton();
        exportButton.setText("Izvozi");
        mainPanel.add(exportButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addressTextField = new MgTextField();
        addressTextField.setColumns(50);
        mainPanel.add(addressTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Naslov pošiljatelja");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cityTextField = new MgTextField();
        cityTextField.setColumns(50);
        mainPanel.add(cityTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Mesto pošiljatelja");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Št. vrstic za izvoz");
        mainPanel.add(mgLabel5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        summariesCountTextField = new MgTextField();
        summariesCountTextField.setEditable(false);
        summariesCountTextField.setEnabled(true);
        mainPanel.add(summariesCountTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        eGostOutputFile = new MgTextField();
        eGostOutputFile.setColumns(50);
        eGostOutputFile.setEditable(false);
        eGostOutputFile.setEnabled(true);
        mainPanel.add(eGostOutputFile, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        mgLabel1.setLabelFor(eGostOutputFile);
        mgLabel2.setLabelFor(nameTextField);
        mgLabel3.setLabelFor(addressTextField);
        mgLabel4.setLabelFor(cityTextField);
        mgLabel5.setLabelFor(summariesCountTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
