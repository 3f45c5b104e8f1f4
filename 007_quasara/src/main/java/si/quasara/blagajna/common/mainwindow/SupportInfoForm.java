package si.quasara.blagajna.common.mainwindow;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.support.SupportInfo;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.launcher.TeamViewerLauncher;

public class SupportInfoForm extends JPanel
{
    private static final String CALL_CENTER_PHONE = "01-555-00-00";
    private static final String EMERGENCY_SERVICES_PHONE = "041-555-000";

    private MgLabel contractLabel;
    private MgLabel phoneDetailsLabel;
    private MgLabel teamViewerLabel;
    private MgLabel moreHelpLabel;
    private JPanel mainPanel;
    private MgButton remoteHelpButton;
    private MgButton moreInfoButton;
    private SupportInfo supportInfo;

    public SupportInfoForm()
    {
        $$$setupUI$$$();
        addAncestorListener(new AncestorListener()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                updateElementVisibility();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                hideMoreInfo();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {}
        });

        supportInfo = new SupportInfo(new Date());
        contractLabel.setText(getContractText());
        phoneDetailsLabel.setText(getPhoneDetailsText());
        teamViewerLabel.setText(getTeamViewerText());
        moreHelpLabel.setText(getMoreInfoText());
        moreHelpLabel.setVisible(false);

        remoteHelpButton.setVisible(false);
        remoteHelpButton.setFocusPainted(false);

        moreInfoButton.setVisible(false);
        moreInfoButton.setFocusPainted(false);

        updateElementVisibility();

        add(mainPanel);

        setOpaque(true);
        setBackground(Color.WHITE);
        putClientProperty("MustRemainOpaque", Boolean.TRUE);

        updateColors();
    }

    public static String getTitle()
    {
        return I18n.i18n("RemoteHelpInfoDialog.RemoteHelpInfo.Title", "Remote help info");
    }

    public MgButton getRemoteHelpButton()
    {
        return remoteHelpButton;
    }

    public MgButton getMoreInfoButton()
    {
        return moreInfoButton;
    }

    public void showMoreInfo()
    {
        setMoreInfoVisibility(true);
    }

    private void hideMoreInfo()
    {
        setMoreInfoVisibility(false);
    }


    private void setMoreInfoVisibility(boolean isShown)
    {
        moreHelpLabel.setVisible(isShown);
        moreInfoButton.setVisible(!isShown);
    }


    private void updateElementVisibility()
    {
        boolean showRemoteHelpButton = isTeamViewerAvailable() && supportInfo.isSupportAvailable();
        remoteHelpButton.setVisible(showRemoteHelpButton);
        teamViewerLabel.setVisible(showRemoteHelpButton);

        boolean hasContractData = supportInfo.hasContractData();
        moreInfoButton.setVisible(hasContractData);
        moreHelpLabel.setVisible(!hasContractData);
    }


    private void updateColors()
    {
        mainPanel.setOpaque(true);
        mainPanel.setBackground(Color.WHITE);

        contractLabel.setForeground(Color.BLACK);
        phoneDetailsLabel.setForeground(Color.BLACK);
        teamViewerLabel.setForeground(Color.BLACK);
        moreHelpLabel.setForeground(Color.BLACK);

        remoteHelpButton.setBackground(new Color(0xdadada));
        moreInfoButton.setBackground(new Color(0xdadada));
    }

    private String getContractText()
    {
        return supportInfo.getContractStateText();
    }

    private String getPhoneDetailsText()
    {
        return updatePhoneNumbers(supportInfo.getHoursStateText());
    }

    private String getTeamViewerText()
    {
        return "<html>Če menite, da boste potrebovali, da se povežemo na<br>"+
                "vaš računalnik, kliknite gumb \"Oddaljena pomoč\".<br>"+
                "Pojavila se vam bo številka YOUR ID, ki jo boste<br>"+
                "po telefonu povedali serviserju Examplesoft-a.<br>";
    }

    private String getMoreInfoText()
    {
        String moreInfo = "<html>Podpora za stranke z vzdrževalno pogodbo:<br>"+
                "Pokličete nas lahko:<br>"+
                "Delavniki 8:00 - 16:00 klicni center CALL_CENTER_PHONE<br>"+
                "Delavniki 16:00 - 23:00 dežurni telefon EMERGENCY_SERVICES_PHONE<br>"+
                "Sobote 8:00 - 23:00 dežurni telefon EMERGENCY_SERVICES_PHONE<br>"+
                "Nedelje in prazniki 8:00 - 20:00 dežurni telefon EMERGENCY_SERVICES_PHONE<br>"+
                "Če bo potrebno, pridemo k vam popravit nedelujočo blagajno v roku 4 h.<br>"+
                "<br>"+
                "Podpora za stranke, ki nimajo vzdrževalne pogodbe:<br>"+
                "Blagajno lahko odnesete vsak delavnik 8:00 - 16:00 v:<br>" +
                "Examplesoft, Primerna ulica 1, 1000 Mesto<br>"+
                "Vsak torek 9:00 - 15:00 vam je na voljo klicni center CALL_CENTER_PHONE.";
        return updatePhoneNumbers(moreInfo);
    }

    private String updatePhoneNumbers(String text)
    {
        return text.
                    replaceAll("CALL_CENTER_PHONE", CALL_CENTER_PHONE).replaceAll("EMERGENCY_SERVICES_PHONE", EMERGENCY_SERVICES_PHONE);
    }

    private boolean isTeamViewerAvailable()
    {
        return TeamViewerLauncher.getInstance().isAbleToLaunch();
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
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        contractLabel = new MgLabel();
        contractLabel.setText("Contract details");
        mainPanel.add(contractLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        phoneDetailsLabel = new MgLabel();
        phoneDetailsLabel.setText("Current phone data");
        mainPanel.add(phoneDetailsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        teamViewerLabel = new MgLabel();
        teamViewerLabel.setText("TeamViewer details");
        mainPanel.add(teamViewerLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        moreHelpLabel = new MgLabel();
        moreHelpLabel.setText("More info");
        mainPanel.add(moreHelpLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        remoteHelpButton = new MgButton();
        remoteHelpButton.setText("Oddaljena pomoč");
        mainPanel.add(remoteHelpButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        moreInfoButton = new MgButton();
        moreInfoButton.setText("Več");
        mainPanel.add(moreInfoButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
