/*
 * Recognizes the two Komunika voucher products by product code, matched case-insensitively against
 * fixed sale and redeemed codes. It also looks those products up by code through ProductTypeDAO
 * within a caller's session. One lazily created instance is shared by all callers.
 */
package si.quasara.blagajna.common.cashregister.vouchers.komunika;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.StringUtils;

public class KomunikaVoucherProductResolver {
	private static final String SALE_PRODUCT_CODE = "KomunikaSaleVoucher";
    private static final String RETURN_PRODUCT_CODE = "KomunikaRedeemedVoucher";

    private static KomunikaVoucherProductResolver instance;

	private KomunikaVoucherProductResolver() {
	}

	public static KomunikaVoucherProductResolver getInstance() {
		if (instance == null) {
			instance = new KomunikaVoucherProductResolver();
		}
		return instance;
	}

	public boolean isSaleVoucherProduct(ProductType product) {
		// A null product or an empty code returns false; otherwise "komunikasalevoucher" matches
		// as well as the exact constant.
		return product != null && !StringUtils.isEmptyOrNull(product.getCode()) && product.getCode().equalsIgnoreCase(SALE_PRODUCT_CODE);
	}

    public boolean isReturnVoucherProduct(ProductType product) {
        return product != null && !StringUtils.isEmptyOrNull(product.getCode()) && product.getCode().equalsIgnoreCase(RETURN_PRODUCT_CODE);
    }

	public ProductType getSaleVoucherProduct(Session session) {
		return getProductType(session, SALE_PRODUCT_CODE);
	}

    public ProductType getReturnVoucherProduct(Session session) {
        return getProductType(session, RETURN_PRODUCT_CODE);
    }

    private ProductType getProductType(Session session, String saleProductCode) {
        return ProductTypeDAO.getInstance(session).findByCode(saleProductCode);
    }
}
