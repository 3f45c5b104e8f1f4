/*
 * Base wallboard panel with a title at the top, the workstation name over a clock at the bottom
 * left, and an upgrade button at the bottom right. The constructor builds the panels that create
 * the label fields before setWorkstation and the timer use them. Subclasses put their content in
 * the CENTER area and set the heading through setTitle, and the timer callback rewrites the time
 * label on each tick.
 */
package si.quasara.blagajna.wallboard;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import si.quasara.blagajna.common.EverySecondTimer;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.mainwindow.StatusBar;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.DateFormatKey;

public class WallboardForm extends JPanel {

    private MgLabel titleLabel;
    private MgIconButton newVersionButton;
    private MgLabel timeLabel;
    private MgLabel workstationLabel;

    public WallboardForm() {
        super(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        JPanel northPanel = new JPanel();
        northPanel.add(createTitlesPanel());
        add(northPanel, BorderLayout.PAGE_START);

        JPanel bottomPanel = new JPanel(new BorderLayout(8, 8));
        bottomPanel.add(createWorkstationPanel(), BorderLayout.WEST);
        createNewVersionButton();
        bottomPanel.add(newVersionButton, BorderLayout.EAST);
        add(bottomPanel, BorderLayout.PAGE_END);

        // Must run after createWorkstationPanel, because workstationLabel is created there.
        setWorkstation(Workstation.currentWorkstation());

        EverySecondTimer.getInstance().addRunnable(new Runnable() {

            // Created once per form and then reused on every tick.
            private DateFormat onlyTimeFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD);

            @Override
            public void run() {
                setTime(onlyTimeFormat.format(new Date()));
            }
        });
    }

    private JPanel createTitlesPanel() {

        JPanel titles = new JPanel();
        titleLabel = new MgLabel("");
        titleLabel.setFontSizeFactor(1.5f);
        titles.add(titleLabel);
        return titles;
    }

    private JPanel createWorkstationPanel() {
        JPanel workstation = new JPanel();
        workstation.setLayout(new BoxLayout(workstation, BoxLayout.Y_AXIS));
        workstationLabel = new MgLabel("");
        workstationLabel.setFontSizeFactor(1.2f);
        timeLabel = new MgLabel("");
        timeLabel.setFontSizeFactor(1.2f);
        // BoxLayout ignores the BorderLayout constraints, so the two labels stack top to bottom in
        // the order they are added.
        workstation.add(workstationLabel, BorderLayout.NORTH);
        workstation.add(timeLabel, BorderLayout.SOUTH);
        return workstation;
    }

    /**
     * Stores the button in newVersionButton, which the constructor reads right after this call.
     */
    private void createNewVersionButton() {
        newVersionButton = new MgIconButton();
        newVersionButton.setActionCommand("Upgrade");
        newVersionButton.setFocusPainted(true);
        newVersionButton.setMargin(new Insets(0, 0, 0, 0));
        newVersionButton.setRequestFocusEnabled(false);
        newVersionButton.setToolTipText(I18n.i18n("FullScreenStatusBar.NewVersionButton.ToolTipText", "There is a new version available for download."));

        newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
        StatusBar.decorateUpgradeIconButton(newVersionButton);
    }

    private void setTime(String time) {
        timeLabel.setText(time);
    }

    private void setWorkstation(Workstation workstation) {
        workstationLabel.setText(workstation.getName());
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }
}
