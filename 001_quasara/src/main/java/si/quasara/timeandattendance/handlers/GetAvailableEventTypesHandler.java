/*
 * Lists the event types the current user may submit. External employees under a default party
 * flagged isQuasara get only the two work-from-home types. Everyone else gets the EventType
 * values, but the special-work pair and the work-from-home pair are each included only when their
 * organization-unit setting is in use.
 */
package si.quasara.timeandattendance.handlers;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.timeandattendance.dto.AvailableEventTypesResponse;
import si.quasara.timeandattendance.dto.EventType;

public class GetAvailableEventTypesHandler extends AbstractHandler<Void, AvailableEventTypesResponse> {

    public GetAvailableEventTypesHandler(Session session) {
        super(session, null, Void.class, AvailableEventTypesResponse.class);
    }

    @Override
    public String handle() {
        AvailableEventTypesResponse response = new AvailableEventTypesResponse();
        // External employees of a default party that is isQuasara get only the two
        // work-from-home events. A null employment falls through to the full list.
        if (Party.defaultParty().isQuasara() && User.currentUser().getEmployment() != null
                && User.currentUser().getEmployment().getType() == Employment.EmploymentType.EXTERNAL) {
            // In this branch the two types are added without checking the work-from-home setting
            // that the else branch consults.
            response.addType(EventType.START_WORKING_FROM_HOME);
            response.addType(EventType.END_WORKING_FROM_HOME);
        } else {
            // Types are added in the enum's declaration order.
            for (EventType type : EventType.values()) {
                if (type == EventType.SPECIAL_WORK_BEGIN || type == EventType.SPECIAL_WORK_END) {
                    // One setting gates both the begin and end types, so the pair is offered
                    // together or not at all.
                    if (OrganizationUnitSettings.getInstance().isWorkLogTypeAtSpecialWorkInUse()) {
                        response.addType(type);
                    }
                } else if (type == EventType.START_WORKING_FROM_HOME || type == EventType.END_WORKING_FROM_HOME) {
                    // Same pairing rule as above, under the work-from-home setting.
                    if (OrganizationUnitSettings.getInstance().isWorkLogTypeWorkFromHomeInUse()) {
                        response.addType(type);
                    }
                } else {
                    // Any type outside the two gated pairs is added with no setting check.
                    response.addType(type);
                }
            }
        }
        return serialize(response);
    }

}
