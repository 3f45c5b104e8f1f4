/*
 * Builds the marshallable SOAP envelopes for the AddAdditionalService and GetGuests calls from
 * plain strings and order data. For AddAdditionalService, each order line of a DispatchDocument
 * becomes one service with a running id. These services go into an AddAdditionalServiceBody, and
 * the request header is then attached to it so that its href items share the body's list.
 * GetGuests only wraps three strings. A mock builder produces a one-line AddAdditionalService
 * envelope from fixed literals.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;

public class ObjectFactory {

    public AddAdditionalServiceEnvelope getAddAdditionalServiceEnvelope(
            DispatchDocument dispatchDocument,
            String taskToken,
            String guestRegistrationCode,
            String userCode,
            String sellingPoint) {
        AddAdditionalServiceBody request = new AddAdditionalServiceBody();
        // Running id of each service, starting at "1" and rising by one per line. The href items
        // in the request point back to the services through these ids.
        int i = 1;
        for (OrderLine orderLine : dispatchDocument.getOrderLines()) {
            ProductType productType = orderLine.getProductType();
            // Money amounts and the tax rate are converted to double. For example, the second
            // order line with quantity 2, a unit price of 10, a total of 20 and a rate of 22
            // becomes id "2", Quantity 2.0, Price 10.0, Value 20.0 and TaxRate 22.0. An empty
            // order line list yields a body with no services.
            request.addAdditionalService(getAdditionalService(
                    productType.getCode(),
                    productType.getName(),
                    String.valueOf(i),
                    toDouble(orderLine.getQuantity().getAmount()),
                    toDouble(orderLine.getGrossUnitPrice()),
                    toDouble(orderLine.getGrossTotalWithBothDiscounts()),
                    toDouble(orderLine.getTaxOnLine().getPercentage()),
                    toDouble(orderLine.getTaxTotal())

            ));
            i++;
        }
        // getNumber() and getDocumentTimestamp() are read here, so a document without a number
        // fails with a NullPointerException on toString().
        AddAdditionalService addAdditionalService = getAddAdditionalService(
                userCode,
                taskToken,
                dispatchDocument.getNumber().toString(),
                dispatchDocument.getDocumentTimestamp(),
                guestRegistrationCode,
                sellingPoint);
        // Links the request to the body's shared service list. Because the list is shared, this
        // call could come before the loop and the same services would still be referenced.
        request.setAddAdditionalService(addAdditionalService);
        return new AddAdditionalServiceEnvelope(request);
    }

    /**
     * Converts a Money value through its amount. Very long or high-precision amounts can lose
     * digits in the conversion to double.
     */
    private double toDouble(Money grossUnitPrice) {
        return grossUnitPrice.getAmount().doubleValue();
    }

    /**
     * Same conversion for BigDecimal values such as quantities and tax percentages.
     */
    private double toDouble(BigDecimal bigDecimal) {
        return bigDecimal.doubleValue();
    }

    private AddAdditionalService getAddAdditionalService(
            String userCode,
            String taskToken,
            String documentNumber,
            Date documentDate,
            String guestRegistrationCode,
            String sellingPoint) {
        AddAdditionalService addAdditionalService = new AddAdditionalService();
        addAdditionalService.setDocumentDateTime(new DocumentDateTime(documentDate));
        addAdditionalService.setDocumentNr(new DocumentNr(documentNumber));
        addAdditionalService.setTaskToken(new TaskToken(taskToken));
        addAdditionalService.setGuestRegistrationCode(new GuestRegistrationCode(guestRegistrationCode));
        addAdditionalService.setSellingPoint(new SellingPoint(sellingPoint));
        addAdditionalService.setUserCode(new UserCode(userCode));
        return addAdditionalService;
    }

    /**
     * The line total is stored as Value, using the gross total with both discounts supplied by the
     * caller, while the unit price is stored as Price without discounts.
     */
    private AdditionalService getAdditionalService(
            String productCode,
            String productName,
            String id,
            double quantity,
            double price,
            double totalValue,
            double taxRate,
            double taxValue) {
        AdditionalService additionalService = new AdditionalService();
        additionalService.setArticleCode(new ArticleCode(productCode));
        additionalService.setArticleName(new ArticleName(productName));
        additionalService.setId(id);
        additionalService.setPrice(new Price(price));
        additionalService.setTaxRate(new TaxRate(taxRate));
        additionalService.setTaxValue(new TaxValue(taxValue));
        additionalService.setQuantity(new Quantity(quantity));
        additionalService.setValue(new Value(totalValue));
        return additionalService;
    }

    /**
     * Wraps each string in its typed field.
     */
    private GetGuests getGetGuests(String taskToken, String objectCode, String userCode) {
        GetGuests getGuests = new GetGuests();
        getGuests.setTaskToken(new TaskToken(taskToken));
        getGuests.setUserCode(new UserCode(userCode));
        getGuests.setObjectCode(new ObjectCode(objectCode));
        return getGuests;
    }

    /**
     * Returns an envelope whose body carries only the GetGuests request.
     */
    public GetGuestsEnvelope getGetGuestsEnvelope(String taskToken, String objectCode, String userCode) {
        GetGuestsBody body = new GetGuestsBody();
        body.setGetGuests(getGetGuests(taskToken, objectCode, userCode));
        return new GetGuestsEnvelope(body);
    }

    /**
     * Builds one service with id "1" from fixed literal values and stamps it with the current
     * time. It needs no DispatchDocument.
     */
    public AddAdditionalServiceEnvelope getMockAddAdditionalServiceEnvelope() {
        AddAdditionalServiceBody request = new AddAdditionalServiceBody();
        request.addAdditionalService(getAdditionalService(
                "code",
                "name",
                "1",
                1,
                122,
                122,
                22,
                22
        ));
        AddAdditionalService addAdditionalService = getAddAdditionalService(
                "userToken",
                "taskToken",
                "1-1-10",
                new Date(),
                "guestRegistrationCode",
                "todo");
        request.setAddAdditionalService(addAdditionalService);
        return new AddAdditionalServiceEnvelope(request);
    }
}
