/*
 * Picks the discount rule set for the running installation from flags on the default party,
 * checking them in a fixed order and falling back to a shared default. Every call except the
 * fallback builds a new rule set object.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import si.quasara.blagajna.common.cashregister.coupons.hilbi.HilbiDiscountRuleSet;
import si.quasara.blagajna.common.cashregister.coupons.imperio.ImperioDiscountRuleSet;
import si.quasara.blagajna.common.cashregister.coupons.linsi.LinSiDiscountRuleSet;
import si.quasara.blagajna.common.cashregister.coupons.reservoirdogs.ReservoirDogsDiscountRuleSet;
import si.quasara.blagajna.party.data.common.Party;

public class DiscountRuleSetFactory {

    public static final DiscountRuleSet DEFAULT_RULE_SET = new ImperioDiscountRuleSet();

    public static DiscountRuleSet getRuleSet() {
        if (Party.defaultParty().isLinSi()) {
            Party organizationUnit = Party.currentOrganizationUnit();
            // The first flag alone is not enough: the current organization unit must also exist
            // and its name must contain the token in any letter case. Otherwise the checks
            // continue below.
            if(organizationUnit != null && organizationUnit.getName().toUpperCase().contains("BANGKOK")){
                return new LinSiDiscountRuleSet();
            }
        }
        if (Party.defaultParty().isImperio()) {
            return new ImperioDiscountRuleSet();
        }
        if (Party.defaultParty().isHilbi()) {
            return new HilbiDiscountRuleSet();
        }
        if (Party.defaultParty().isReservoirDogs()) {
            return new ReservoirDogsDiscountRuleSet();
        }
        // Reached when no flag matches.
        return DEFAULT_RULE_SET;
    }

}
