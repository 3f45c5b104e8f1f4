/*
 * White dashboard panel whose title is stored as a client property and whose BorderLayout center
 * holds the quick-actions dashlet.
 */
package si.quasara.blagajna.common.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;

public class Dashboard extends JPanel {

    public Dashboard() {
        super(new BorderLayout());
        this.setBackground(Color.WHITE);
        this.putClientProperty("title", I18n.i18n("Dashboard.Title", "Dashboard"));

        this.add(new QuickActionsDashlet());
    }
}
