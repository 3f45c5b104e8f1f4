/*
 * Returns the current user's employment type and working-time obligation. FULL_TIME is used when
 * the user has no employment or the employment has no type.
 */
package si.quasara.timeandattendance.handlers;

import org.hibernate.Session;

import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.ObjectUtils;
import si.quasara.timeandattendance.dto.EmploymentResponse;
import si.quasara.timeandattendance.dto.EmploymentType;

public class GetEmploymentHandler extends AbstractHandler<Void, EmploymentResponse> {

    public final static Employment.EmploymentType DEFAULT_TYPE = Employment.EmploymentType.FULL_TIME;

    public GetEmploymentHandler(Session session) {
        super(session, null, Void.class, EmploymentResponse.class);
    }

    @Override
    public String handle() {
        // The domain type is mapped to the DTO enum by constant name. Each
        // Employment.EmploymentType constant therefore needs a same-named EmploymentType constant,
        // or valueOf throws IllegalArgumentException.
        return serialize(new EmploymentResponse(EmploymentType.valueOf(getEmployment().name()),
                User.currentUser().getWorkingTimeObligation()));
    }

    private Employment.EmploymentType getEmployment() {
        Employment employment = User.currentUser().getEmployment();
        if (employment == null) {
            return DEFAULT_TYPE;
        }
        // This covers an employment whose type is null, just as the check above covers a missing
        // employment.
        return ObjectUtils.coalesce(employment.getType(), DEFAULT_TYPE);
    }

}
