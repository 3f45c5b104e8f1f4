/*
 * Callback through which a caller asks for a party's meal consumption preview to be shown.
 */
package si.quasara.blagajna.mealregistration;

import si.quasara.blagajna.party.data.common.Party;

public interface MealConsumptionPreviewListener
{
	void showPreview(Party party);
}
