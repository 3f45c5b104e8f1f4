/*
 * Builds the XML data packet a fiscal printer reads for one invoice. getXml assembles a DATAPACKET
 * root with two children. METADATA holds the declared column layout and a PARAMS element. ROWDATA
 * holds ROW elements in a fixed order: one per order line, an END_OF_SALE marker, one per payment,
 * an END_OF_PAY marker, then footer rows with the current user and fixed address lines. Each ROW
 * stores its values as attributes named after the declared fields. Invoice and user data are read
 * at build time.
 */
package si.quasara.blagajna.printer.fiscal.galeb;

import java.math.BigDecimal;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.user.data.User;

public class GalebFiscalPrintXmlBuilder {

    public static final String CHARSET = "UTF-8";
    /**
     * Supplies the order lines, discounts and order payments for the rows; it is read only when
     * getXml runs, not at construction.
     */
    private Invoice invoice;

    public GalebFiscalPrintXmlBuilder(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
     * The marker rows separate sales, payments and footer only by their position inside ROWDATA,
     * so the create calls must run in this order.
     */
    private Document getDocument() {
        Document document = DocumentHelper.createDocument();

        Element dataPacketEl = createRootElement();
        Element metaDataEl = createMetaDataElement();

        Element paramsEl = createParamsElement();
        Element fieldsEl = createFieldsElement();

        Element rowDataEl = createRowDataElement();
        rowDataEl = createRowElements(rowDataEl);
        rowDataEl = createPaymentElements(rowDataEl);
        rowDataEl = createFooter(rowDataEl);

        createFieldElements(fieldsEl);

        // FIELDS is added before PARAMS, so the field list comes first inside METADATA.
        metaDataEl.add(fieldsEl);
        metaDataEl.add(paramsEl);

        dataPacketEl.add(metaDataEl);
        dataPacketEl.add(rowDataEl);

        document.add(dataPacketEl);
        return document;
    }

    /**
     * Each call rebuilds the whole document, so repeated calls read the invoice and the current
     * user again.
     */
    public String getXml() {
        return getDocument().asXML();
    }

    /**
     * Appends six rows that use ART_ID as a label and ART_DESC as the value: the current user's id
     * and username, then four fixed address lines.
     */
    private Element createFooter(Element rowDataElement) {
        Element footerRowEl;

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "USER_ID").addAttribute("ART_DESC", User.currentUser().getId().toString());
        rowDataElement.add(footerRowEl);

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "USER_NAME").addAttribute("ART_DESC", User.currentUser().getUsername());
        rowDataElement.add(footerRowEl);

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "FOOTER_1").addAttribute("ART_DESC", "Example Company d.o.o.");
        rowDataElement.add(footerRowEl);

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "FOOTER_2").addAttribute("ART_DESC", "Example Street 1");
        rowDataElement.add(footerRowEl);

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "FOOTER_3").addAttribute("ART_DESC", "0000 Example City");
        rowDataElement.add(footerRowEl);

        footerRowEl = createRowElement();
        footerRowEl.addAttribute("ART_ID", "FOOTER_4").addAttribute("ART_DESC", "SLOVENIJA");
        rowDataElement.add(footerRowEl);

        return rowDataElement;
    }

    /**
     * Numbers payments from 1 in the order the order returns them. Two payments give ART_DESC
     * values 1. placanje and 2. placanje, each with the method name as ART_ID and the amount in
     * order currency as SALE_PRICE.
     */
    private Element createPaymentElements(Element rowDataElement) {
        int paymentIndex = 0;
        for (Payment payment : invoice.getOrder().getPayments()) {
            paymentIndex++;
            Element paymentEl = createRowElement();
            paymentEl.addAttribute("ART_ID", payment.getPaymentMethod().getName())
                    .addAttribute("ART_DESC", paymentIndex + ". placanje")
                    .addAttribute("SALE_PRICE", payment.getMoneyPaidInOrderCurrency().getAmount().toString());
            rowDataElement.add(paymentEl);
        }
        // marks the end of the payment rows
        Element endOfSale = createRowElement();
        endOfSale.addAttribute("ART_ID", "END_OF_PAY");
        rowDataElement.add(endOfSale);
        return rowDataElement;
    }

    /**
     * Writes one ROW per invoice order line with product id, tax type id, name, gross unit price
     * and quantity, followed by the END_OF_SALE marker.
     */
    private Element createRowElements(Element rowDataElement) {
        for (OrderLine orderLine : invoice.getOrderLines()) {
            ProductType productType = orderLine.getProductType();
            String productTypeName = productType.getName();

            Long productTypeId = productType.getId();

            // line discount and invoice discount are summed up
            BigDecimal discount = BigDecimal.ZERO;
            // A null discount counts as zero. For example, a line discount of 10 plus an invoice
            // discount of 5 yields DISC_PERC 15.
            if (orderLine.getDiscount() != null) {
                discount = orderLine.getDiscount().getPercentage();
            }
            if (invoice.getDiscount() != null) {
                discount = discount.add(invoice.getDiscount().getPercentage());
            }

            Element productRowEl = createRowElement();
            // SALE_QTY is set to scale 3 with no rounding mode: 2 becomes 2.000, while a quantity
            // that would need rounding, such as 1.2345, throws ArithmeticException.
            productRowEl.addAttribute("ART_ID", productTypeId.toString())
                    .addAttribute("TAX_ID", orderLine.getTaxOnLine().getTaxType().getId().toString())
                    .addAttribute("ART_DESC", productTypeName)
                    .addAttribute("SALE_PRICE", orderLine.getGrossUnitPrice().getAmount().toString())
                    .addAttribute("SALE_QTY", orderLine.getQuantity().getAmount().setScale(3).toString());
            // BigDecimal.equals also compares scale, so only a zero of scale 0 skips DISC_PERC; a
            // discount of 0.00 is still written.
            if (!discount.equals(BigDecimal.ZERO)) {
                productRowEl.addAttribute("DISC_PERC", discount.toString());
            }
            rowDataElement.add(productRowEl);
        }

        // marks the end of the sale rows
        Element endOfSale = createRowElement();
        endOfSale.addAttribute("ART_ID", "END_OF_SALE");
        rowDataElement.add(endOfSale);
        return rowDataElement;
    }

    /**
     * Every order line, payment, marker and footer row uses this bare ROW element, with all
     * content in attributes.
     */
    private Element createRowElement() {
        return DocumentHelper.createElement("ROW");
    }

    private Element createRowDataElement() {
        return DocumentHelper.createElement("ROWDATA");
    }

    private Element createParamsElement() {
        return DocumentHelper.createElement("PARAMS").addAttribute("LCID", "0");
    }

    /**
     * Declares each column with attrname, fieldtype and WIDTH, plus DECIMALS for fixedFMT numbers;
     * SALE_QTY's three decimals match the scale used for row quantities.
     */
    private void createFieldElements(Element fieldsEl) {
        Element fieldEL = createFieldElement();
        fieldEL.addAttribute("attrname", "ART_ID").addAttribute("fieldtype", "string").addAttribute("WIDTH", "20");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("attrname", "TAX_ID").addAttribute("fieldtype", "string").addAttribute("WIDTH", "1");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("attrname", "ART_DESC").addAttribute("fieldtype", "string")
                .addAttribute("WIDTH", "50");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("DECIMALS", "2").addAttribute("attrname", "SALE_PRICE").addAttribute("fieldtype",
                "fixedFMT").addAttribute("WIDTH", "10");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("DECIMALS", "3").addAttribute("attrname", "SALE_QTY").addAttribute("fieldtype",
                "fixedFMT").addAttribute("WIDTH", "10");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("DECIMALS", "2").addAttribute("attrname", "DISC_PERC").addAttribute("fieldtype",
                "fixedFMT").addAttribute("WIDTH", "10");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("DECIMALS", "2").addAttribute("attrname", "DISC_ABS").addAttribute("fieldtype",
                "fixedFMT").addAttribute("WIDTH", "10");
        fieldsEl.add(fieldEL);

        fieldEL = createFieldElement();
        fieldEL.addAttribute("attrname", "IND_SALE").addAttribute("fieldtype", "string")
                .addAttribute("WIDTH", "10");
        fieldsEl.add(fieldEL);
    }

    private Element createFieldElement() {
        return DocumentHelper.createElement("FIELD");
    }

    private Element createFieldsElement() {
        return DocumentHelper.createElement("FIELDS");
    }

    private Element createMetaDataElement() {
        return DocumentHelper.createElement("METADATA");
    }

    private Element createRootElement() {
        Element rootElement = DocumentHelper.createElement("DATAPACKET");
        rootElement.addAttribute("Version", "2.0");
        return rootElement;
    }
}
