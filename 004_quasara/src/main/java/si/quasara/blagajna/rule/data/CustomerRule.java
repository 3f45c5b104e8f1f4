/*
 * Matches when the customer in the context equals one stored customer, held as an optional
 * many-to-one reference.
 */
package si.quasara.blagajna.rule.data;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Customer;

@Entity
@DiscriminatorValue("Customer")
public class CustomerRule extends Rule {

    @ManyToOne(optional = true)
    private Customer customer;

    public CustomerRule() {
        super();
    }

    public CustomerRule(final Customer customer) {
        super();
        setCustomer(customer);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(final Customer customer) {
        assert customer != null : "customer should not be null";
        this.customer = customer;
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        // A null customer in the context gives false, because equals is called on the stored
        // customer. The stored customer itself must be set.
        return getCustomer().equals(context.getCustomer());
    }

    @Override
    public String getHumanReadableActivityDescription() {
        // The description uses the name of the customer's party.
        return I18n.i18n("CustomerRule", "When the customer is {0}", getCustomer().getParty().getName());
    }

    @Override
    public Rule createCopy() {
        // The copy shares the same Customer entity.
        return new CustomerRule(getCustomer());
    }

}
