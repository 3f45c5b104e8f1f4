/*
 * Singleton provider of the hardcoded Wolt delivery-and-fee product at the high VAT rate. The
 * instance is created on the first getInstance call. When the default party is not VAT liable it
 * reports no tax type.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.TaxType;

public class DeliveryAndFeeHiVatWoltProductProvider extends AbstractWoltProductProvider {

	private static DeliveryAndFeeHiVatWoltProductProvider instance;

	private DeliveryAndFeeHiVatWoltProductProvider() {
	}

	public static DeliveryAndFeeHiVatWoltProductProvider getInstance() {
		if (instance == null) {
			instance = new DeliveryAndFeeHiVatWoltProductProvider();
		}
		return instance;
	}

	@Override
	protected void additionalProductInit(Session session, CatalogProduct catalogProduct) {
	}

	@Override
	protected TaxType getTaxType(Session session) {
		// The check uses the default party as it is at the time of the call, so the result follows
		// the current VAT status.
		if (Party.defaultParty().isVatLiable()) {
			// getHiTaxType is inherited, so the lookup uses the caller's Hibernate session.
			return getHiTaxType(session);
		} else {
			return null;
		}
	}

	@Override
	protected HardcodedProduct getHardcodedProduct() {
		return HardcodedProductsManager.WOLT_DELIVERY_AND_FEE_PRODUCT_HI_VAT;
	}
}
