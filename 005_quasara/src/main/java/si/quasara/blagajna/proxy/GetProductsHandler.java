/*
 * Serves the product list for one purchaser, identified by the last segment of the request path.
 * The handler loads the flagged catalog products and computes each one's active net price. It
 * lowers that price to the purchaser's most recent order price when the latter is cheaper, then
 * returns the list as JSON. PlaceOrderHandler reuses getPriceAccordingToPurchaser, so orders are
 * priced the same way the list shows them.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.advantik.proxy.data.Product;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class GetProductsHandler extends AbstractHandler {

    /**
     * Only orders created after this instant count as price history.
     */
    public static final Date SALES_ORDERS_HISTORY_FROM_TIMESTAMP = DateUtils.getEndOfTheDay(DateUtils.createDate(2017, 10, 30));

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        LOG.info("Received get products request.");

        try {
            URI uri = httpExchange.getRequestURI();
            String[] uriParts = uri.getPath().split("/");
            // The VAT id is the last path segment. For example, "/products/SI12345678" gives
            // "SI12345678".
            String vatId = uriParts[uriParts.length - 1];
            if (vatId == null || vatId.isEmpty()) {
                throw new IllegalStateException("VatId not provided");
            }

            Session session = HibernateUtils.createSession();
            try {
                List<Product> products = new ArrayList<>();
                // Only products with zzLong1 > 0 are listed. JOIN FETCH loads each product type in
                // the same query, so the loop below reads it without further queries.
                Query query = session.createQuery("SELECT cp FROM CatalogProduct cp JOIN FETCH cp.productType pt WHERE cp.zzLong1 > 0");
                List<CatalogProduct> list = query.list();
                for (CatalogProduct catalogProduct : list) {
                    // The active price is evaluated with an empty rule context, so it reflects no
                    // purchaser-specific rules.
                    CatalogProductPrice price = catalogProduct.getActivePrice(new RuleContext());
                    Money netPrice = price.getNetPrice();

                    ProductType productType = catalogProduct.getProductType();
                    products.add(new Product(catalogProduct.getId(),
                            catalogProduct.getName(),
                            catalogProduct.getDescription(),
                            productType.getMetric().getName(),
                            getPriceAccordingToPurchaser(vatId, productType, netPrice, session).getAmount(),
                            catalogProduct.getAdvantikStoreMultiplier()));
                }

                String responseJson = new JsonSerDeserializer().toJson(products);
                LOG.info("PRODUCTS: " + responseJson);
                sendResponse(httpExchange, HttpURLConnection.HTTP_OK, responseJson);

                httpExchange.close();
            } finally {
                // The session is closed after the response is sent, and also when any step fails.
                session.close();
            }
        } catch (Exception e) {
            LOG.error("Error while getting products", e);
            sendResponse(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the lower of the catalog net price and the net unit price, after discounts and
     * charges, on the newest non-cancelled order line for this product type since the cutoff. That
     * line must come from a purchaser whose VAT number contains the digits of vatId. For example,
     * catalog 10.00 and last order 8.50 give 8.50, while a last order at 12.00 gives 10.00.
     */
    Money getPriceAccordingToPurchaser(String vatId, ProductType productType, Money netPrice, Session session) throws SQLException {
        Query query = session.createQuery(
                "SELECT ol FROM SalesOrder so JOIN so.orderLines ol JOIN so.purchaserParty pp" +
                        " WHERE pp.vatNumber LIKE :vatNumber" +
                        " AND ol.productType.id = :productTypeId" +
                        " AND so.status != 'CANCELLED'" +
                        " AND so.createdTimestamp > :fromTimestamp" +
                        " ORDER BY so.createdTimestamp DESC");
        // The descending order plus a limit of one makes uniqueResult return just the newest line
        // instead of failing when there are several.
        query.setMaxResults(1);
        // The extracted digits are wrapped in wildcards, so a stored number containing them with a
        // prefix or other characters still matches.
        query.setParameter("vatNumber", "%" + StringUtils.extractDigits(vatId) + "%");
        query.setParameter("productTypeId", productType.getId());
        query.setParameter("fromTimestamp", SALES_ORDERS_HISTORY_FROM_TIMESTAMP);
        OrderLine orderLine = (OrderLine) query.uniqueResult();

        if (orderLine != null) {
            Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();
            LOG.info("Selected latest price for customer with tax number "
                    + vatId + ", product: " + productType.getName() + " = " + orderLineNetUnitPrice);
            if (netPrice.compareTo(orderLineNetUnitPrice) > 0) {
                LOG.info("Price updated for product " + productType.getName() + " for tax number " + vatId);
                return orderLineNetUnitPrice;
            }
        }

        return netPrice;
    }
}
