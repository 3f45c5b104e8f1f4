/*
 * Maps a nexo CardAcquisitionResponse onto a CardAcquisitionResult, keeping only the payment token
 * value, which becomes the result's alias.
 */
package si.quasara.adyen.terminal.card.converters;

import com.adyen.model.nexo.CardAcquisitionResponse;

import si.quasara.adyen.terminal.card.CardAcquisitionResult;
import si.quasara.adyen.terminal.transaction.converters.AbstractResponseToResultConverter;
import si.quasara.adyen.terminal.transaction.converters.ResponseToResultConverter;

public class CardAcquisitionResponseToCardAcquisitionResultConverter 
		extends AbstractResponseToResultConverter implements ResponseToResultConverter<CardAcquisitionResponse, CardAcquisitionResult> {

	@Override
	public CardAcquisitionResult convert(CardAcquisitionResponse cardAcquisitionResponse) {
		CardAcquisitionResult cardAcquisitionResult = new CardAcquisitionResult();
		// Goes through payment instrument data, card data and payment token in turn; a null at any
		// step throws NullPointerException, so a response without a token cannot be converted.
		cardAcquisitionResult.setAlias(cardAcquisitionResponse.getPaymentInstrumentData().getCardData().getPaymentToken().getTokenValue());
		return cardAcquisitionResult;
	}

}
