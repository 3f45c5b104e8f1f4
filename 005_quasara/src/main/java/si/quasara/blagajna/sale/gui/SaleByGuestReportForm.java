/*
 * Builds the parameter form for the sale-by-guest report: a date-interval field with its
 * organization-unit filter hidden, plus a multi-select of workstations in the bottom panel. On
 * request, the chosen workstations are loaded in a short-lived Hibernate session and passed with
 * the interval to a new SaleByGuestReport. Construction fails with a UserException when the
 * number-of-guests button is not visible in the organization unit settings.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class SaleByGuestReportForm extends DateIntervalAndOrgUnitReportForm {

    private EntityMultiComboBox<Workstation> workstationsComboBox = new EntityMultiComboBox<>();

    public SaleByGuestReportForm() {
        putClientProperty("title", I18n.i18n("SaleByGuestReportForm.Title", "Sale by guest report"));

        // Checked before any component is set up, so the form is never built without the
        // number-of-guests button.
        if(!OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
            throw new UserException(I18n.i18n("MenuBar.Statistics.SaleByGuestReportUserException", "You must use number of guest function to see this report"));
        }

        workstationsComboBox.setEntityClass(Workstation.class);
        dateIntervalAndOrgUnitField.setOrganizationUnitFilterVisible(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(workstationsComboBox);

        setBottomPanel(panel);
    }

    @Override
    protected ReportData getReportData() {
        // This session only resolves the selected workstations and is closed in finally even if
        // that lookup throws; the report runs its own query later through getSession.
        Session session = HibernateUtils.createSession();
        try {
            Set<Workstation> selectedWorkstations = workstationsComboBox.getSelectedEntities(session);
            return new SaleByGuestReport(dateIntervalAndOrgUnitField.getDateInterval(), selectedWorkstations);
        } finally {
            session.close();
        }
    }
}
