/*
 * A card error saying that the balance is too low. It has one constructor for money and one for
 * points, and each builds a localized message that shows the amount available.
 */
package si.quasara.blagajna.card;

import java.math.BigDecimal;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;

public class InsufficientCreditException extends CardException {
	
	public InsufficientCreditException(BigDecimal currentPointBalance, BigDecimal reservedPoints, BigDecimal requestedPoints) {
		// The amount shown is the point balance minus the reserved points. A balance of 100 with
		// 30 reserved shows 70, and a null reservation shows the full balance.
		super(I18n.i18n("InsufficientCreditException.PointsMessage",
			"The card's point balance, which is currently {0}, is insufficient.",
			I18n.i18n(reservedPoints == null ? currentPointBalance : currentPointBalance.subtract(reservedPoints))));
	}
	
	public InsufficientCreditException(Money currentBalance) {
		super(I18n.i18n("InsufficientCreditException.Message", "The card's balance, which is currently {0}, is insufficient.", I18n.i18n(currentBalance)));
	}
	
}
