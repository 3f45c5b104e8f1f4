/*
 * Chooses the discount rule for prepaid cards from the default party, handing it out through one
 * lazily created shared factory instance.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import si.quasara.blagajna.card.plugin.rules.DiscountRule;
import si.quasara.blagajna.card.plugin.rules.DummyDiscountRule;
import si.quasara.blagajna.card.plugin.rules.RudraSimhaDiscountRule;
import si.quasara.blagajna.party.data.common.Party;

public class DiscountRuleFactory {

    private static DiscountRuleFactory instance;

    private DiscountRuleFactory() {}

    public static DiscountRuleFactory getInstance() {
        if(instance == null)
            instance = new DiscountRuleFactory();

        return instance;
    }

    /**
     * Reads the default party on every call and returns a new rule each time, so a changed default
     * party applies on the next call; any party failing the check gets DummyDiscountRule.
     */
    public DiscountRule getDiscountRule() {
        if(Party.defaultParty().isRudraSimha()) {
            return new RudraSimhaDiscountRule();
        }

        return new DummyDiscountRule();
    }
}
