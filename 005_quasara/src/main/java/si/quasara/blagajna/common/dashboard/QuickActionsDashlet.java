/*
 * Transparent panel that lists quick actions as HTML labels under a heading label, one per row, so
 * the parent's background shows through.
 */
package si.quasara.blagajna.common.dashboard;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgLabel;

public class QuickActionsDashlet extends JPanel {
    private JPanel panel;

    public QuickActionsDashlet() {
        super(new BorderLayout());
        this.setOpaque(false);

        // Zero rows with one column lets the grid take any number of labels, stacked with 3-pixel
        // gaps.
        this.panel = new JPanel(new GridLayout(0,1,3,3));
        this.panel.setOpaque(false);

        // Placed at NORTH so the labels keep their preferred height at the top instead of
        // stretching over the whole area.
        this.add(this.panel, BorderLayout.NORTH);

        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.WhatDoYouWantToDoLabel", "What would you like to do?")));
        // Each action text comes from its widget key, with the given HTML list item as the
        // fallback.
        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.AddSalesOrder", "<html><li>add a <a href>new sales order</a> or <a href>find an existing one</a>")));
        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.AddPurchaseOrder", "<html><li>add a <a href>new purchase order</a> or <a href>find an existing one</a>")));
        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.AddPerson", "<html><li>add a <a href>new person</a> or <a href>find an existing one</a>")));
        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.AddOrganization", "<html><li>add a <a href>new organization</a> or <a href>find an existing one</a>")));
        this.panel.add(new MgLabel(I18n.widgetI18n("QuickActionsDashlet.SwitchToPOS", "<html><li>switch to <a href>POS mode</a>")));
    }
}
