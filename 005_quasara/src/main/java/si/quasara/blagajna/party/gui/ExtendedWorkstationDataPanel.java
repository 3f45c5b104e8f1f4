/*
 * Shows one snapshot of workstation data as a grid of translated labels beside their values, above
 * a right-aligned close button. Values are read once in the constructor, so later changes to the
 * data object do not show.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.advantik.proxy.data.DisplayingWorkstationData;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Read-only view of the data a workstation last reported to the proxy server, with a close
 * button whose listeners the caller adds.
 */
public class ExtendedWorkstationDataPanel extends JPanel {

    private final MgButton closeButton = new MgButton(I18n.widgetI18n("ExtendedWorkstationDataPanel.CloseButton", "Close"));

    public ExtendedWorkstationDataPanel(DisplayingWorkstationData data) {
        super(new BorderLayout(5, 5));
        // Zero rows with two columns lets GridLayout add rows as needed, each label followed by
        // its value, in the order of the addRow calls.
        JPanel valuesPanel = new JPanel(new GridLayout(0, 2, 10, 3));
        addRow(valuesPanel, "Name", "Name", data.getName());
        addRow(valuesPanel, "Code", "Code", data.getCode());
        addRow(valuesPanel, "OrganizationUnit", "Organization unit", data.getOrganizationUnit());
        addRow(valuesPanel, "TaxNumber", "Tax number", data.getTaxNumber());
        addRow(valuesPanel, "Type", "Type", data.getType());
        addRow(valuesPanel, "AppVersion", "Version", data.getAppVersion());
        addRow(valuesPanel, "PostgresqlVersion", "PostgreSQL version", data.getPostgresqlVersion());
        addRow(valuesPanel, "OperatingSystem", "Operating system", data.getOperatingSystem());
        addRow(valuesPanel, "JavaVersion", "Java version", data.getJavaVersion());
        addRow(valuesPanel, "FreeSpace", "Free space", data.getFreeSpace());
        addRow(valuesPanel, "FreeSpacePercentage", "Free space (%)", data.getFreeSpacePercentage());
        addRow(valuesPanel, "UptimeMinutes", "Uptime (minutes)", data.getUptimeMinutes());
        addRow(valuesPanel, "VpnIp", "VPN IP", data.getVpnIp());
        addRow(valuesPanel, "Last30DaysReceiptCount", "Receipts in last 30 days", data.getLast30DaysReceiptCount());
        addRow(valuesPanel, "UpdatedTimestamp", "Reported", data.getUpdatedTimestamp());
        add(valuesPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(closeButton);
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * The translation key is the panel name plus key, so key FreeSpace looks up
     * ExtendedWorkstationDataPanel.FreeSpace, with label given as the English text.
     */
    private static void addRow(JPanel panel, String key, String label, Object value) {
        panel.add(new MgLabel(I18n.i18n("ExtendedWorkstationDataPanel." + key, label)));
        // A null value prints as an empty cell, keeping labels and values paired; any other value
        // prints through toString.
        panel.add(new MgLabel(value == null ? "" : value.toString()));
    }

    /**
     * Listeners are added to the close button only; the panel itself does nothing on close.
     */
    public void addActionListener(ActionListener listener) {
        closeButton.addActionListener(listener);
    }
}
