/*
 * Multi-selection combo box over DailyOfferType entities, passing that entity class to the shared
 * EntityMultiComboBox base.
 */
package si.quasara.blagajna.product.catalog.gui;

import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;

public class DailyOfferTypeMultiComboBox extends EntityMultiComboBox<DailyOfferType> {

	public DailyOfferTypeMultiComboBox() {
		super(DailyOfferType.class);
	}
}
