/*
 * Checks a membership rule set against one context and signals the result by throwing an
 * exception, not by returning a value.
 */
package si.quasara.blagajna.card;

import si.quasara.blagajna.card.data.MembershipProductRuleSet;

public class MembershipRuleSetEvaluator {

	public MembershipRuleSetEvaluator(MembershipProductRuleSet membershipProductRuleSet, MembershipRuleContext ruleContext) {
		this.membershipProductRuleSet = membershipProductRuleSet;
		this.ruleContext = ruleContext;
	}
	
	private MembershipProductRuleSet membershipProductRuleSet;
	private MembershipRuleContext ruleContext;
	
	/**
	 * The checks run in order and the first one to fail decides the result. An invalid date or a
	 * reached total count throws the checked MembershipConsumedException. A time of day outside
	 * the allowed range throws the unchecked MembershipInvalidException.
	 */
	public void evaluate() throws MembershipInvalidException, MembershipConsumedException {
		if (membershipProductRuleSet.isInvalidDate(ruleContext.getTimestamp(), ruleContext.getPurchasedTimestamp())) {
			throw new MembershipConsumedException();
		}
		if (membershipProductRuleSet.isMaxTotalCountReached(ruleContext.getNoOfConsumptions())) {
			throw new MembershipConsumedException();
		}
		if (membershipProductRuleSet.isInvalidTimeOfDay(ruleContext.getTimestamp())) {
			throw new MembershipInvalidException();
		}
	}

}
