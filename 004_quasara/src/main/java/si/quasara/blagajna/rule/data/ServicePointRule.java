/*
 * Persisted rule that matches when the context includes at least one of a chosen set of service
 * points, linked through a many-to-many join table. evaluate, the description and createCopy all
 * work on the same servicePoints set, which the default constructor starts empty.
 */
package si.quasara.blagajna.rule.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("ServicePoint")
public class ServicePointRule extends Rule {

    @ManyToMany
    @JoinTable(name = "service_point_rule_service_points",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "service_point_id"))
    private Set<ServicePoint> servicePoints = new HashSet<ServicePoint>();

    public ServicePointRule() {

    }

    /**
     * Keeps the given set itself rather than a copy, so later changes to that set change this
     * rule.
     */
    public ServicePointRule(Set<ServicePoint> servicePoints) {
        this.servicePoints = servicePoints;
    }

    @Override
    public boolean evaluate(RuleContext context) {
        // Returns on the first shared service point; a rule with no service points never matches.
        for (ServicePoint servicePoint : servicePoints) {
            if (context.getServicePoints().contains(servicePoint)) {
                return true;
            }
        }

        return false;
    }

    public Set<ServicePoint> getServicePoints() {
        return servicePoints;
    }

    public void setServicePoints(Set<ServicePoint> servicePoints) {
        this.servicePoints = servicePoints;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        final List<String> servicePointNames = new ArrayList<String>();
        for (ServicePoint servicePoint : servicePoints) {
            servicePointNames.add(servicePoint.getName());
        }

        // Names are joined by passing ", " and a localized " or " to StringUtils.build, behind a
        // localized prefix.
        return I18n.i18n("ServicePointRule.Prefix", "When the service point is ") + " " +
                StringUtils.build(servicePointNames, ", ",
                        " " + I18n.i18n("ServicePointRule.Or", "or") + " ");
    }

    @Override
    public Rule createCopy() {
        // The copy gets its own HashSet holding the same ServicePoint objects, so adding to one
        // rule's set does not change the other.
        final ServicePointRule rule = new ServicePointRule();
        rule.getServicePoints().addAll(servicePoints);
        return rule;
    }

}
