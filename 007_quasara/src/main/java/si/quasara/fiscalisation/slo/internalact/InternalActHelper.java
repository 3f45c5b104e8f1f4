/*
 * Collects the workstations of the current organization unit that the internal act lists, and
 * builds the sample invoice numbers printed for each of them. getWorkstations loads, filters,
 * sorts and validates the list in one call, and generateNumber joins the unit's business unit code
 * with a workstation prefix and a sequence part.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class InternalActHelper {
    private final OrganizationUnitSettings unitSettings = OrganizationUnitSettings.getInstance();
    
    /**
     * generate invoice number
     * @return invoice number
     */
    public String generateNumber(String workstationsPrefix, String number) {
        return unitSettings.getFiscalizationBusinessUnitCode() + "-" +
                workstationsPrefix + "-" + number;
    }

    public List<Workstation> getWorkstations() {
        List<Workstation> workstations = new ArrayList<>();
        Session session = HibernateUtils.createSession();
        try {
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
                // A workstation is kept only if it is neither deleted nor disabled, can issue
                // receipts and has DPR enabled. The finally block closes the session even when the
                // query throws.
                if (!workstation.isDeleted() && !workstation.isDisabled() && workstation.isReceiptIssuePossible() && workstation.isDprEnabled()) {
                    workstations.add(workstation);
                }
            }
        } finally {
            session.close();
        }
        // Natural ordering of Workstation fixes the order numbers the print classes show.
        // Validation runs after the session is closed and rejects the whole list if any kept
        // workstation has no type.
        Collections.sort(workstations);
        validateWorkstations(workstations);
        return workstations;
    }
    private void validateWorkstations(List<Workstation> workstations) {
        for (Workstation workstation : workstations) {
            if (workstation.getWorkstationType() == null) {
                throw new UserException("Blagajni oz. pisarni " + workstation.getCode() + " morate dolo\u010diti tip.");
            }
        }
    }
}
