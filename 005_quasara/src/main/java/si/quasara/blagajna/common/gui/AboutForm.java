package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class AboutForm extends JPanel {
    private JLabel tuxPSQLIconLabel;
    private JLabel headerIconLabel;
    private JPanel mainPanel;
    private JPanel bottomPanel;
    private JLabel leftTextLabel;
    private JLabel rightTextLabel;
    private JPanel textPanel;
    private MgLabel copyrightText;

	public AboutForm() {
		super();
        $$$setupUI$$$();

		URL tuxAndPSQL = getClass().getResource(
			"/si/quasara/blagajna/tuxAndPSQL.gif");
		if (tuxAndPSQL == null) {
			throw new RuntimeException("Cannot open tuxAndPSQL image!");
		}

		ImageIcon tuxIcon = new ImageIcon(tuxAndPSQL);
        tuxPSQLIconLabel.setIcon(tuxIcon);

		URL aboutHeaderImageUrl = getClass()
			.getResource(
				Branding.decorateResourceFileName("/si/quasara/blagajna/aboutHeader.gif"));
		if (aboutHeaderImageUrl == null) {
			throw new RuntimeException("Cannot open AboutHeader image!");
		}

		ImageIcon headerIcon = new ImageIcon(aboutHeaderImageUrl);
        headerIconLabel.setIcon(headerIcon);

        String leftText = "<html>" +
                          "<br>" +
                          I18n.i18n("AboutForm.VersionText",
                                    "<b>ADVANTIK<sup>TM</sup></b> version {0}",
                                    new Object[] { Application.VERSION
                                        .getVersionWithoutBuild() }) +
                          "<br>" +
                          I18n
                              .i18n("AboutForm.BuildNumberText",
                                    "build #{0}",
                                    new Object[] { Application.VERSION
                                        .getBuild() }) +
                          "<br>" +
                          "<br>" +
                          I18n.i18n("AboutForm.BuildDateText",
                                    "Built on {0}",
                                    new Object[] { I18n
                                        .i18n(Application.BUILD_DATE,
                                              DateFormatKey.SHORT_DATE_ZEROPAD) }) +
                          "<br><br>" +
                          I18n.i18n("AboutForm.DatabaseHostname",
                                    "Database hostname: {0}",
                                    new Object[] { AdvantikDatabaseUtils.getDatabaseHostname() }) +
                          "<br>" +
                          I18n.i18n("AboutForm.DatabaseName",
                                    "Database name: {0}",
                                    new Object[] { AdvantikDatabaseUtils.getDatabaseName() }) +
                          "<br>" +
                          I18n.i18n("AboutForm.DatabaseVersionText",
                                    "Database version {0}",
                                    new Object[] { DbInfo.getSupportedDbVersion() }) +
                          "<br>" +
                          I18n.i18n( "AboutForm.PostgresVersionText",
                                    "Postgres version {0}",
                                    new Object[] { HibernateUtils.getPostgresVersion() }) +
					      "<br><br>";
        leftTextLabel.setText(leftText);

        String rightText = I18n.i18n("AboutForm.ProductText",
                                     "" +
                                     "<html><div align=right>" +
                                     "<br>Product ADVANTIK<sup>TM</sup> is a registered<br>trademark of Examplesoft d.o.o." +
                                     "<br><br>Examplesoft d.o.o." +
                                     "<br>Sample Street 1" +
                                     "<br>1000 Sampletown" +
                                     "<br>Slovenija" +
                                     "<br><br>http://www.examplesoft.example</div></html>"
        );

        rightTextLabel.setText(rightText);

        leftTextLabel.setFont(leftTextLabel.getFont().deriveFont(Font.PLAIN, 12f));
        leftTextLabel.setPreferredSize(new Dimension(190, 200));
        leftTextLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        leftTextLabel.setForeground(Color.GRAY);

        rightTextLabel.setFont(leftTextLabel.getFont().deriveFont(Font.PLAIN, 10f));
        rightTextLabel.setPreferredSize(new Dimension(190, 200));
        rightTextLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rightTextLabel.setForeground(Color.GRAY);

        copyrightText.setFont(copyrightText.getFont().deriveFont(Font.PLAIN, 10f));
        copyrightText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        copyrightText.setForeground(Color.GRAY);
        copyrightText.setText(I18n.i18n("AboutForm.CopyrighteLabel",
                                        copyrightText.getText(),
                                        new Object[]{I18n.i18n(Application.BUILD_DATE,
                                                               DateFormatKey.YEAR)}));

        Color bg = Color.WHITE;

        mainPanel.setBackground(bg);
        bottomPanel.setBackground(bg);
        textPanel.setBackground(bg);

        add(mainPanel);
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
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        headerIconLabel = new JLabel();
        headerIconLabel.setText("");
        mainPanel.add(headerIconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(bottomPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        tuxPSQLIconLabel = new JLabel();
        tuxPSQLIconLabel.setText("");
        bottomPanel.add(tuxPSQLIconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        copyrightText = new MgLabel();
        copyrightText.setText("Copyright © 2006 - {0} Examplesoft d.o.o., all rights reserved");
        copyrightText.setVerticalAlignment(3);
        copyrightText.setVerticalTextPosition(3);
        bottomPanel.add(copyrightText, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        textPanel = new JPanel();
        textPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(textPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        leftTextLabel = new JLabel();
        leftTextLabel.setHorizontalAlignment(2);
        leftTextLabel.setHorizontalTextPosition(2);
        leftTextLabel.setText("");
        leftTextLabel.setVerticalAlignment(1);
        leftTextLabel.setVerticalTextPosition(1);
        textPanel.add(leftTextLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rightTextLabel = new JLabel();
        rightTextLabel.setHorizontalAlignment(4);
        rightTextLabel.setHorizontalTextPosition(4);
        rightTextLabel.setText("");
        rightTextLabel.setVerticalAlignment(1);
        rightTextLabel.setVerticalTextPosition(1);
        textPanel.add(rightTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
