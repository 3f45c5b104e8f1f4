package si.quasara.blagajna.card.plugin.membershipcard;

import si.quasara.blagajna.card.MembershipRuleContext;
import si.quasara.blagajna.card.data.MembershipProductRuleSet;
import si.quasara.blagajna.card.data.MembershipProductRuleSet.EvaluationStatus;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;

/**
 * A membership bought on an order line, with the number of times it was used, evaluated against
 * its product's membership rules at the time the summary is made.
 */
public class MembershipSummary {
	private final OrderLine orderLine;
	private final long consumptions;
	private final EvaluationStatus status;

	public MembershipSummary(OrderLine orderLine, Long consumptions) {
		this.orderLine = orderLine;
		this.consumptions = consumptions;
		MembershipProductRuleSet ruleSet = orderLine.getProductType().getMembershipProductRuleSet();
		this.status = ruleSet.evaluate(new MembershipRuleContext(orderLine.getCreatedTimestamp(), consumptions));
	}

	public OrderLine getOrderLine() {
		return orderLine;
	}

	public String getProductName() {
		return orderLine.getProductName();
	}

	public boolean isValid() {
		return status == EvaluationStatus.VALID;
	}

	public boolean isConsumed() {
		return status == EvaluationStatus.CONSUMED;
	}

	/**
	 * Whether the membership can be used now, with the number of uses so far.
	 */
	public String getValidityDescription() {
		String state = isValid()
				? I18n.i18n("MembershipSummary.Valid", "Valid")
				: isConsumed()
						? I18n.i18n("MembershipSummary.Consumed", "Used up")
						: I18n.i18n("MembershipSummary.NotValid", "Not valid now");
		return state + " (" + I18n.i18n("MembershipSummary.Consumptions", "used {0}x", consumptions) + ")";
	}
}
