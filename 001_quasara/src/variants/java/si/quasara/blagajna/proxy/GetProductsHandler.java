/*
 * Answers an HTTP request with a JSON list of the catalog products that have a positive store
 * multiplier, priced for the purchaser named by the last path segment as a VAT id. For each
 * product, the active net price is compared with the newest matching non-cancelled sales order
 * line after a fixed cutoff, and the lower of the two is sent. Any failure produces a 500 response
 * carrying the exception message.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.advantik.proxy.data.Product;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.rest.AbstractJsonHandler;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class GetProductsHandler extends AbstractJsonHandler {

	/**
	 * Logs under the ProxyIntegrationService category rather than this class.
	 */
	private final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

	/**
	 * Only sales orders created after the end of this day count toward purchaser prices.
	 */
	public static final Date SALES_ORDERS_HISTORY_FROM_TIMESTAMP = DateUtils.getEndOfTheDay(DateUtils.createDate(2022, 9, 5));
	

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		LOG.info("Received get products request.");

		try {
			final URI uri = httpExchange.getRequestURI();
			final String [] uriParts = uri.getPath().split("/");
			// For example, the path "/products/SI12345678" yields "SI12345678".
			final String vatId = uriParts[uriParts.length - 1];
			if (vatId == null || vatId.isEmpty()) {
				throw new IllegalStateException("VatId not provided");
			}
			final Session session = HibernateUtils.createSession();
			try {				
				final List<Product> products = new ArrayList<>();
				// The fetch join loads each product's type in the same query, since its metric and
				// id are read for every product.
				final Query query = session.createQuery("SELECT cp FROM CatalogProduct cp JOIN FETCH cp.productType pt WHERE cp.advantikStoreMultiplier > 0");
				List<CatalogProduct> list = query.list();
				for (CatalogProduct catalogProduct: list) {

					// A fresh, empty context is used for each product, so no purchaser-specific
					// rules affect the active price.
					final RuleContext ruleContext = new RuleContext();
					final CatalogProductPrice price = catalogProduct.getActivePrice(ruleContext);

					Money netPrice = price.getNetPrice(); 
					final ProductType productType = catalogProduct.getProductType();
					
					products.add(new Product(
							catalogProduct.getId().longValue(),
							catalogProduct.getName(),
							catalogProduct.getDescription(),
							productType.getMetric().getName(),
							getPriceAccordingToPurchaser(vatId, productType, netPrice, session).getAmount(),
							catalogProduct.getAdvantikStoreMultiplier().longValue()));
				}
				final String responseJson = new JsonSerDeserializer().toJson(products);
				LOG.info("PRODUCTS: " + responseJson);
				sendResponse(httpExchange, 200, responseJson);
				httpExchange.close();
			} finally {
				session.close();
			}
		} catch(Exception e) {
			LOG.error("Error while getting products", e);
			sendResponse(httpExchange, 500, e.getMessage());
		}

	}

	/**
	 * Finds the newest order line, by descending creation time, for this product type sold to a
	 * matching VAT number, and returns the smaller of the two prices. For example, a net price of
	 * 10.00 with a last price of 9.50 gives 9.50, while a last price of 11.00 keeps 10.00.
	 */
	Money getPriceAccordingToPurchaser(final String vatId, final ProductType productType, final Money netPrice, final Session session) throws SQLException {
		final Query query = session.createQuery("SELECT ol FROM SalesOrder so JOIN so.orderLines ol JOIN so.purchaserParty pp WHERE pp.vatNumber LIKE :vatNumber AND ol.productType.id = :productTypeId AND so.status != 'CANCELLED' AND so.createdTimestamp > :fromTimestamp ORDER BY so.createdTimestamp DESC");
		// Limiting to one row lets uniqueResult return just the newest line, or null when none
		// exists.
		query.setMaxResults(1);
		// Only the digits are matched, so "SI12345678" becomes "%12345678%" and matches stored
		// numbers with or without a prefix. A VAT id with no digits gives "%%", which matches any
		// non-null number.
		query.setParameter("vatNumber", "%" + StringUtils.extractDigits(vatId) + "%");
		query.setParameter("productTypeId", productType.getId());
		query.setParameter("fromTimestamp", SALES_ORDERS_HISTORY_FROM_TIMESTAMP);
		final OrderLine orderLine = (OrderLine)query.uniqueResult();
		if (orderLine == null) {
			return netPrice;
		}
		final Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();
		LOG.info("Selected latest price for customer with tax number " + vatId + ", product: " + productType.getName() + " = " + orderLineNetUnitPrice);
		if (netPrice.compareTo(orderLineNetUnitPrice) > 0) {
			LOG.info("Price updated for product " + productType.getName() + " for tax number " +	vatId);
			return orderLineNetUnitPrice;
		}
		return netPrice;
	}

	@Override
	protected SimpleDateFormat getDateFormat() {
		return null;
	}
}
