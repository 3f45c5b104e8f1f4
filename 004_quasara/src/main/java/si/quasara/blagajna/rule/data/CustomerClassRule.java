/*
 * Matches when the customer in the context belongs to one stored customer class. The class is held
 * as an optional many-to-one reference in column customer_class_id. The setter asserts that it is
 * non-null, and evaluation, description and copying all read it through getCustomerClass.
 */
package si.quasara.blagajna.rule.data;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.CustomerClass;

@Entity
@DiscriminatorValue("CustomerClass")
public class CustomerClassRule extends Rule {

    @ManyToOne(optional = true)
    @JoinColumn(name = "customer_class_id")
    private CustomerClass customerClass;

    public CustomerClassRule() {
        super();
    }

    public CustomerClassRule(final CustomerClass customerClass) {
        super();
        setCustomerClass(customerClass);
    }

    public CustomerClass getCustomerClass() {
        return customerClass;
    }

    public void setCustomerClass(final CustomerClass customerClass) {
        // This is checked only when assertions are enabled.
        assert customerClass != null : "customerClass should not be null";
        this.customerClass = customerClass;
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        // A context without a customer fails the rule instead of throwing. Equality is decided by
        // equals on the stored class.
        return context.getCustomer() != null && getCustomerClass().equals(context.getCustomer().getCustomerClass());
    }

    @Override
    public String getHumanReadableActivityDescription() {
        return I18n.i18n("CustomerClassRule", "When the customer's class is {0}", getCustomerClass().getName());
    }

    @Override
    public Rule createCopy() {
        // The copy references the same CustomerClass entity rather than a duplicate.
        return new CustomerClassRule(getCustomerClass());
    }

}
