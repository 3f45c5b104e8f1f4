package si.quasara.blagajna.common.startup;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.statemanagement.FrameSizeAndPositionSaver;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.TouchScreenUtils;

public class SplashScreen extends JFrame implements MessageDisplay {

    private MgTextArea messageArea;
    private JPanel mainPanel;
    private JLabel iconLabel;
    private JPanel rightTextPanel;
    private MgLabel copyRightText;
    private JScrollPane messageScrollPane;

    public SplashScreen() {
        super(I18n.i18n("SplashScreen.Title", "Starting Examplesoft ADVANTIK"));

        $$$setupUI$$$();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImages(AdvantikConstants.ICON_IMAGES);
        FrameSizeAndPositionSaver.registerNotSaveableFrame(this);

        setBackground(Color.WHITE);
        messageArea.setBackground(Color.WHITE);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(new LineBorder(Color.DARK_GRAY));
        messageScrollPane.setBorder(null);

        messageArea.setForeground(Color.GRAY);
        messageArea.setFont(messageArea.getFont().deriveFont(Font.PLAIN, 11f));
        messageArea.setDisabledTextColor(Color.GRAY);
        messageArea.setBackground(Color.WHITE);
        messageArea.setOpaque(true);

        rightTextPanel.setBackground(Color.WHITE);
        copyRightText.setText("Copyright "+'\u00A9'+" 2006-"+I18n.i18n(Application.BUILD_DATE, DateFormatKey.YEAR)+" Examplesoft Ltd.");
        copyRightText.setFont(copyRightText.getFont().deriveFont(Font.PLAIN, 9f));

        URL splashImageUrl = getClass().getResource(Branding.decorateResourceFileName("/si/quasara/blagajna/splash.gif"));
        if (splashImageUrl == null) {
            throw new RuntimeException("Cannot find splash image!");
        }

        ImageIcon icon = new ImageIcon(splashImageUrl) {
            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                super.paintIcon(c, g, x, y);

                Color color = g.getColor();
                Font font = g.getFont();

                g.setColor(new Color(255, 255, 255, 160));
                g.setFont(font.deriveFont(Font.PLAIN, 9.0f));

                int versionWidth = g.getFontMetrics().stringWidth(Application.VERSION.toString());
                g.drawString(Application.VERSION.toString(), getIconWidth()-versionWidth-5, g.getFontMetrics().getHeight());

                String ipString = Configuration.getProperty("database.hostname");
                int ipStringWidth = g.getFontMetrics().stringWidth(ipString);
                g.drawString(ipString, getIconWidth()-ipStringWidth-5, 2*g.getFontMetrics().getHeight()+5);

                String dbString = Configuration.getProperty("database.name");
                int dbStringWidth = g.getFontMetrics().stringWidth(dbString);
                g.drawString(dbString, getIconWidth()-dbStringWidth-5, 3*g.getFontMetrics().getHeight()+10);

                g.setColor(color);
                g.setFont(font);
            }
        };
        iconLabel.setIcon(icon);

        TouchScreenUtils.decorate(iconLabel);

        setName("SplashScreen");
        setUndecorated(true);
        setContentPane(mainPanel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public void showMessage(final String message) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                String currentMsg = messageArea.getText();
                messageArea.setText(currentMsg + (currentMsg.endsWith("\n") ? "" : "\n") + message);
                messageScrollPane.scrollRectToVisible(new
                        Rectangle(0, messageArea.getPreferredSize().height-1, 1, messageArea.getPreferredSize().height));
            }
        });
    }


    @Override
    public JFrame getFrame() {
        return this;
    }

    @Override
    public JComponent getDialogOwner() {
        return iconLabel;
    }

    public void close() {
        dispose();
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
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        iconLabel = new JLabel();
        iconLabel.setIconTextGap(0);
        iconLabel.setText("");
        mainPanel.add(iconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rightTextPanel = new JPanel();
        rightTextPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        rightTextPanel.setFocusable(false);
        mainPanel.add(rightTextPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(240, -1), null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Starting up...");
        mgLabel1.setVerticalAlignment(3);
        mgLabel1.setVerticalTextPosition(3);
        mgLabel1.setZz_i18n("Startup.StartingUp");
        rightTextPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        copyRightText = new MgLabel();
        copyRightText.setText("Copyright \u00a9 2006-{0} Examplesoft Ltd.");
        copyRightText.setVerticalAlignment(1);
        copyRightText.setVerticalTextPosition(1);
        rightTextPanel.add(copyRightText, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 14), null, 0, false));
        messageScrollPane = new JScrollPane();
        messageScrollPane.setBackground(new Color(-1));
        messageScrollPane.setHorizontalScrollBarPolicy(31);
        messageScrollPane.setVerticalScrollBarPolicy(21);
        rightTextPanel.add(messageScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        messageArea = new MgTextArea();
        messageArea.setEnabled(true);
        messageScrollPane.setViewportView(messageArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
