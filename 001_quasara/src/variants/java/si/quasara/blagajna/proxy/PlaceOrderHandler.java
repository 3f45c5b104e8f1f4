/*
 * Handles HTTP order requests: it reads the JSON body, builds an open sale order for the purchaser
 * found by VAT number, adds one line per requested catalogue product priced for that purchaser,
 * and saves the order in one transaction. Delivery goes to the purchaser's organisation unit whose
 * name shares the most words with the requested unit name. The response carries the new order's id
 * and full number. Any exception, including an unknown purchaser, is logged and answered with
 * status 500 and the exception's message.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.proxy.data.PlaceOrderRequest;
import si.quasara.advantik.proxy.data.PlaceOrderRequestLine;
import si.quasara.advantik.proxy.data.PlaceOrderResponse;
import si.quasara.advantik.proxy.data.Product;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.rest.AbstractJsonHandler;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class PlaceOrderHandler extends AbstractJsonHandler<PlaceOrderResponse> {

    /**
     * Uses the service's logger category, so these messages appear under ProxyIntegrationService.
     */
    private final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

    @Override
    protected SimpleDateFormat getDateFormat() {
        return null;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {

        LOG.info("Received place order request.");
        try {
            InputStream requestBody = httpExchange.getRequestBody();
            StringWriter writer = new StringWriter();
            // The body is decoded as UTF-8 and logged in full before parsing.
            IOUtils.copy(requestBody, writer, "UTF-8");
            String jsonData = writer.toString();

            LOG.info(jsonData);

            PlaceOrderRequest placedOrderRequest = new JsonSerDeserializer().fromJson(jsonData, PlaceOrderRequest.class);

            Session session = HibernateUtils.createSession();
            try {
                // Nothing is committed unless every step through saving succeeds; an exception
                // skips the commit, and the session is closed in finally.
                Transaction tx = session.beginTransaction();
                InventoryUtils.disableInventoryTriggers(session);

                Party vendor = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
                // The current user's party acts as the sales agent and is also recorded as the
                // order initiator.
                Party salesAgent = User.currentUser().getParty();

                SalesOrder salesOrder = new SalesOrder(SalesOrderType.SALE, PartySummary.create(vendor), salesAgent);
                salesOrder.open();

                // Only the digits of the VAT id are used for this lookup, so "SI12345678" becomes
                // "12345678". The pricing call below receives the unmodified VAT id.
                String vatNumber = StringUtils.extractDigits(placedOrderRequest.getVatId());
                Party purchaser = PartyDAO.getInstance(session).findByTaxNumber(vatNumber);
                if (purchaser == null) {
                    // The message becomes the body of the 500 response sent from the catch block.
                    throw new UserException("Vaše podjetje z davčno številko " + vatNumber + " ne obstaja v naročniški bazi.");
                }
                salesOrder.setPurchaser(PartySummary.create(purchaser));
                salesOrder.setOrderInitiator(PartySummary.create(salesAgent));
                configureDeliveryReceiver(salesOrder, purchaser, placedOrderRequest.getOrgUnitName());
                salesOrder.setComment(getComment(placedOrderRequest));

                OrderLineList originalList = salesOrder.getOrderLines();
                // Lines are collected in a copy list and then swapped into the order in one step.
                OrderLineCopyList lineCopies = originalList.createCopies();

                CatalogProductDAO catalogProductDAO = CatalogProductDAO.getInstance(session);
                GetProductsHandler productsHandler = new GetProductsHandler();
                for (PlaceOrderRequestLine line : placedOrderRequest.getLines()) {
                    Product product = line.getProduct();
                    CatalogProduct catalogProduct = catalogProductDAO.findById(product.getCatalogProductId(), false);
                    TaxType taxType = catalogProduct.getTaxType();
                    Money netPrice = productsHandler.getPriceAccordingToPurchaser(placedOrderRequest.getVatId(), catalogProduct.getProductType(),
                            catalogProduct.getActivePrice(new RuleContext()).getNetPrice(), session);
                    // Each line's gross price is derived from the purchaser-specific net price
                    // using the product's own tax type.
                    lineCopies.add(new OrderLine(catalogProduct, line.getQuantity().getAmount(),
                            PriceUtils.convertToGross(netPrice, taxType), taxType));
                }
                lineCopies.replaceOriginalsWithCopies(originalList);

                salesOrder.prepare(session);
                salesOrder.save(session);

                tx.commit();
                // The id and number are read only after commit, from the saved order.
                PlaceOrderResponse response = new PlaceOrderResponse(salesOrder.getId(), salesOrder.getNumber().getFullNumber());
                send(httpExchange, response);
            } finally {
                session.close();
            }
        } catch (Exception e) {
            LOG.error("Error while placing order", e);
            sendResponse(httpExchange, 500, e.getMessage());
        }
    }

    private void configureDeliveryReceiver(SalesOrder salesOrder, Party purchaser, String orgUnitName) {
        Set<Party> organizationUnits = purchaser.getOrganizationUnits();
        // A purchaser with no organisation units receives the delivery itself.
        if (organizationUnits.isEmpty()) {
            salesOrder.setDeliveryReceiver(PartySummary.create(purchaser));
        } else {
            Party deliveryReceiver = null;
            long highestScore = -1;
            for (Party organizationUnit : organizationUnits) {
                long matchScore = calculateMatchScore(organizationUnit, orgUnitName);
                // The first unit is always taken, and later units replace it only on a strictly
                // higher score. For the request name "Shop Center North", a unit "Center" scores 1
                // and a unit "Shop Center" scores 2, so "Shop Center" wins; ties keep the unit
                // reached first in the set's iteration order.
                if (deliveryReceiver == null || highestScore < matchScore) {
                    deliveryReceiver = organizationUnit;
                    highestScore = matchScore;
                }
            }
            salesOrder.setDeliveryReceiver(PartySummary.create(deliveryReceiver));
        }
    }

    private long calculateMatchScore(Party organizationUnit, String orgUnitName) {
        // Both names have carons removed, are upper-cased and are split on single spaces. The
        // score counts unit-name words found among the request words, so a repeated word counts
        // each time: "Center Center" against "CENTER" scores 2.
        List<String> headerWords = new ArrayList<String>(Arrays.asList(StringUtils.removeCarons(orgUnitName).toUpperCase().split(" ")));
        String[] orgUnitNameWords = StringUtils.removeCarons(organizationUnit.getName()).toUpperCase().split(" ");
        long score = 0;
        for (String orgUnitNameWord : orgUnitNameWords) {
            if (headerWords.contains(orgUnitNameWord)) {
                score++;
            }
        }
        return score;
    }

    @NotNull
    private static String getComment(PlaceOrderRequest placedOrderRequest) {
        String userComment = placedOrderRequest.getComment();
        // The comment is built as the unit name, then the user comment on its own line if it is
        // non-empty, then the initiator line. For unit "Shop", no comment and initiator "X", it
        // gives "Shop\nNaročil: X"; trim removes only surrounding whitespace.
        String comment = placedOrderRequest.getOrgUnitName() +
                (userComment != null && !userComment.isEmpty() ? "\n" + userComment : "") +
                "\nNaročil: " + placedOrderRequest.getInitiator();
        return comment.trim();
    }
}
