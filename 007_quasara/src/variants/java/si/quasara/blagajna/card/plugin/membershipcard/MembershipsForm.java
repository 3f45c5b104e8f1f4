/*
 * Shows a table of membership summaries, with product name and validity description columns,
 * behind a membership filter form. Rows whose summary is not valid are drawn grey. The Tag row
 * action is offered for a single valid row. It saves a MembershipProductConsumption for that row's
 * order line in its own session and transaction, then fires a "Close" action. No edit form is
 * supplied.
 */
package si.quasara.blagajna.card.plugin.membershipcard;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.MembershipProductConsumption;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.common.hibernate.HibernateUtils;

public class MembershipsForm extends JTableAndEditForm<DummyForm<MembershipSummary>, MembershipSummary> {
    /**
     * Black is used for valid rows and grey for rows that are not valid. Both colors are read by
     * the row decorator below.
     */
    private Color normalColor = new Color(0x00, 0x00, 0x00);
    private Color pendingColor = new Color(0x80, 0x80, 0x80);

    public MembershipsForm() {
        super(I18n.i18n("MembershipsForm.Title", "Members form"),
                new JSuperTable(getTableColumnProviders()), new MembershipsFilterForm(),
                false, false, false, false);
        disableExportingAndPrinting();
        setNavigationPanelVisible(false);
        // The Tag action adds its own condition: it is enabled only when a single row is selected
        // and that row's summary is valid.
        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("MembershipsForm.Tag", "Tag", null, "Create tag for selected membership."),
                true, false, false) {
            @Override
            public boolean isEnabledWhenSingleRowSelected() {
                return super.isEnabledWhenSingleRowSelected() && MembershipsForm.this.getSelectedData().isValid();
            }

            @Override
            public void performAction(ActionEvent e) {
                MembershipSummary selectedMembershipSummary = MembershipsForm.this.getSelectedData();
                // The consumption record is tied to the selected summary's order line.
                MembershipProductConsumption consumption = new MembershipProductConsumption(selectedMembershipSummary.getOrderLine());
                // The session is opened for this action alone and closed in the finally block. If
                // save or commit throws, nothing is committed, the session still closes, and the
                // exception propagates, so "Close" is not fired.
                Session session = HibernateUtils.createSession();
                try {
                    session.beginTransaction();
                    consumption.save(session);
                    session.getTransaction().commit();
                } finally {
                    session.close();
                }
                // "Close" is fired only after the commit has succeeded.
                MembershipsForm.this.fireActionPerformed("Close");
            }
        });
        getSuperTable().addActionListener(new ForwardingActionListener(this));

        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                // Every table row is a MembershipSummary, and the text color follows its isValid
                // flag.
                MembershipSummary summary = (MembershipSummary) rowData;
                return summary.isValid() ? normalColor : pendingColor;
            }
        });
    }

    @Override
    protected DummyForm<MembershipSummary> createEditForm() {
        return null;
    }

    /**
     * This is static because it is called inside the super(...) arguments, before the instance
     * exists. Each column reads the named property path from the row object.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("MembershipsForm.ProductNameColumn", "Product name"),
                        String.class, "productName"),
                new PropertyPathTableColumnProvider(I18n.i18n("MembershipsForm.ValidityDescriptionColumn", "Validity description"),
                        String.class, "validityDescription")
        );
    }
}
