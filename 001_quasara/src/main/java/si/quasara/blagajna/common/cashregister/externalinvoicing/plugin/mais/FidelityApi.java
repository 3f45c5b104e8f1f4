/*
 * Sends point-of-sale data to an external guest service and reads guest lists back from it. A
 * guest lookup sends one RoomInfoRequest, keyed by guest id or by room number, and turns the XML
 * reply into a GuestListResponse. Posting a dispatch document, voiding one, or posting a finished
 * sales interval each builds an ordered list of requests and hands the whole list to one
 * RequestsExecutor. Each list opens with a header request, follows with article requests (and
 * payment requests for intervals), and ends with OK requests that are built from the header they
 * close. Header book data comes either from the order document plus the current user, workstation
 * and organization unit, or from the interval's revenue totals.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.User;

public class FidelityApi {

    /**
     * Written into every book header built here as its settlement type.
     */
    public static final String SETTLEMENT_TYPE = "13";

    /**
     * A null or empty id sends nothing and returns false. Otherwise the guest is present when the
     * response lists a guest for the id.
     */
    public boolean isGuestPresent(String guestId) {
        if (guestId != null && !guestId.isEmpty()) {
            RoomInfoRequest roomInfoRequest = new RoomInfoRequest();
            roomInfoRequest.setGuestId(guestId);
            // Guest lookups always send terminal number 1, whatever the workstation code used in
            // book data.
            roomInfoRequest.setTerminalNumber(1);
            GuestListResponse guestListResponse = requestGuestList(roomInfoRequest);
            return guestListResponse.getGuests() != null && !guestListResponse.getGuests().isEmpty();
        }

        return false;
    }

    /**
     * Looks up guests by room number; unlike isGuestPresent it does not check the argument, so a
     * null or empty room number is still sent.
     */
    public GuestListResponse getRoomInfo(String roomNumber) {
        RoomInfoRequest roomInfoRequest = new RoomInfoRequest();
        roomInfoRequest.setRoomNumber(roomNumber);
        roomInfoRequest.setTerminalNumber(1);
        return requestGuestList(roomInfoRequest);
    }

    /**
     * Runs one room-info request and turns the reply into a GuestListResponse. JAXB and parser
     * errors come back wrapped in RuntimeException, so callers handle no checked exceptions.
     */
    private GuestListResponse requestGuestList(RoomInfoRequest roomInfoRequest) {
        RequestsExecutor requestsExecutor = new RequestsExecutor(roomInfoRequest);
        String responseXml = requestsExecutor.execute();
        // A bare '&' in the response would stop the parser. Every '&' that does not start a
        // predefined entity or a character reference is escaped, so "A & B" becomes "A &amp; B".
        responseXml = fixUnescapedCharacters(responseXml);

        JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext.newInstance(GuestListResponse.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // parse without resolving external entities
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            SAXSource source = new SAXSource(xmlReader, new InputSource(new StringReader(responseXml)));
            GuestListResponse guestListResponse = (GuestListResponse) jaxbUnmarshaller.unmarshal(source);
            // The parsed response is checked against its request through RequestsExecutor before
            // it is returned.
            RequestsExecutor.validateTransactionCounter(roomInfoRequest, guestListResponse);
            return guestListResponse;
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private String fixUnescapedCharacters(String xml) {
        // The lookahead leaves the five named XML entities and decimal or hex references
        // untouched: "&lt;" and "&#38;" stay, while "&nbsp;" becomes "&amp;nbsp;" and "&#;"
        // becomes "&amp;#;" because a numeric reference needs at least one digit.
        return xml.replaceAll("&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
    }

    /**
     * Builds the void sequence: a VoidRequest header, one article request per order line with
     * non-zero quantity, then a VoidOkRequest built from that header.
     */
    public void voidDispatchDocument(DispatchDocument dispatchDocument, DispatchDocumentDescription dispatchDocumentDescription) {
        List<FidelityRequest> requests = new ArrayList<>();
        // The guest id from the description goes into the header's reservation-number field.
        VoidRequest bookRequest = createVoidRequest(dispatchDocument, dispatchDocumentDescription);
        requests.add(bookRequest);
        requests.addAll(createArticleRequestsFromOrderLines(bookRequest, dispatchDocument));
        requests.add(new VoidOkRequest(bookRequest));
        RequestsExecutor requestsExecutor = new RequestsExecutor(requests);
        requestsExecutor.execute();
    }

    /**
     * Builds the posting sequence for one document: a BookRequest header carrying the guest's
     * reservation number, one article request per order line with non-zero quantity, then a
     * BookOkRequest built from that header.
     */
    public void transferDispatchDocument(DispatchDocument dispatchDocument,
            si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest guest) {
        List<FidelityRequest> requests = new ArrayList<>();
        BookRequest bookRequest = createBookRequest(dispatchDocument, guest);
        requests.add(bookRequest);
        requests.addAll(createArticleRequestsFromOrderLines(bookRequest, dispatchDocument));
        requests.add(new BookOkRequest(bookRequest));
        RequestsExecutor requestsExecutor = new RequestsExecutor(requests);
        requestsExecutor.execute();
    }

    public void transferSalesInterval(Session session, SalesInterval salesInterval) {
        if (!salesInterval.isFinished()) {
            // Thrown explicitly, so it fires even when JVM assertions are disabled.
            throw new AssertionError("Sales interval should be finished");
        }

        // An interval already marked as transferred sends nothing.
        if (!salesInterval.isTransferredToFidelity()) {
            List<FidelityRequest> requests = new ArrayList<>();
            RevenueData data = new RevenueData(session, salesInterval);

            // An interval with no revenue data sends nothing, not even the revenue header.
            if (data.isEmpty()) {
                return;
            }

            // The revenue request is created first because the book header is constructed from it.
            // The list then nests as revenue, book, articles, payments, book OK, revenue OK, so
            // each OK request closes the header opened most recently.
            RevenueRequest revenueRequest = getRevenueRequest(salesInterval);
            BookRequest bookRequest = createBookRequest(salesInterval, data, revenueRequest);
            requests.add(revenueRequest);
            requests.add(bookRequest);
            // With the setting on, each product is sent as its own article; otherwise
            // mergeArticles collapses the articles to one per product group.
            boolean transferProductTypes = OrganizationUnitSettings.getInstance().isPmsServiceProductTransfer();
            List<Article> articles = data.getArticles();
            requests.addAll(createArticleRequests(bookRequest, transferProductTypes ? articles : mergeArticles(articles)));
            requests.addAll(createPaymentRequests(bookRequest, data.getPayments()));
            requests.add(new BookOkRequest(bookRequest));
            requests.add(new RevenueOkRequest(revenueRequest));
            RequestsExecutor requestsExecutor = new RequestsExecutor(requests);
            requestsExecutor.execute();
        }
    }

    private Collection<? extends FidelityRequest> createPaymentRequests(BookRequest bookRequest,
            List<Payment> payments) {
        // One PaymentRequest per payment, each bound to the book header, in the order the payments
        // are listed.
        List<PaymentRequest> requests = new ArrayList<>();

        for (Payment payment : payments) {
            PaymentRequest paymentRequest = new PaymentRequest(bookRequest);
            paymentRequest.setPayment(payment);
            requests.add(paymentRequest);
        }

        return requests;
    }

    @NotNull
    private RevenueRequest getRevenueRequest(SalesInterval salesInterval) {
        // The revenue header carries only the interval's begin timestamp as its date.
        RevenueRequest revenueRequest = new RevenueRequest();
        Revenue revenue = new Revenue();
        revenue.setDate(salesInterval.getBeginTimestamp());
        revenueRequest.setRevenue(revenue);
        return revenueRequest;
    }

    private List<FidelityRequest> createArticleRequestsFromOrderLines(ReferenceHolderRequest bookRequest,
            DispatchDocument dispatchDocument) {
        // A document-level discount is passed to every line. Each article then switches to the
        // quantity-1, line-total form in Article.from, even when the line itself has no discount.
        boolean documentHasDiscount = dispatchDocument.getDiscount() != null
                && dispatchDocument.getDiscount().isNotZero();

        List<Article> articles = new ArrayList<>();
        for (OrderLine orderLine : dispatchDocument.getOrderLines()) {
            Article article = Article.from(orderLine, documentHasDiscount);
            articles.add(article);
        }
        
        return createArticleRequests(bookRequest, articles);
    }

    private List<FidelityRequest> createArticleRequests(ReferenceHolderRequest bookRequest,
            Collection<Article> articles) {
        List<FidelityRequest> requests = new ArrayList<>();
        for (Article article : articles) {
           // compareTo rather than equals, so 0 and 0.00 both count as zero and are skipped.
           // Merged articles always have quantity 1 and are never skipped.
           if (article.getQuantityAmount().compareTo(BigDecimal.ZERO) != 0) {
               ArticleRequest articleRequest = new ArticleRequest(bookRequest);
               articleRequest.setArticle(article);
               requests.add(articleRequest);
           }
        }
        return requests;
    }

    @NotNull
    private Collection<Article> mergeArticles(List<Article> articles) {
        Map<String, Article> mergedArticles = new HashMap<>();

        for (Article article : articles) {
            String group1Code = article.getProductGroup1Code();
            if (!mergedArticles.containsKey(group1Code)) {

                // The first article stands for the whole group. Its product fields and
                // second-group fields take the first group's code and description.
                article.setProductGroup2Code(group1Code);
                article.setProductGroup2Description(article.getProductGroup1Description());

                article.setProductName(article.getProductGroup1Description());
                article.setProductCode(group1Code);

                // These read the original quantity through getGrossTotal and getNetTotal, so they
                // must run before quantity is reset. For example, 2 units at gross 5.00 become
                // price 10.00 with qty 1. A later article of 3 units at 4.00 then adds 12.00
                // through add(Article), giving 22.00.
                article.setGrossUnitPriceAmount(article.getGrossTotal());
                article.setNetUnitPriceAmount(article.getNetTotal());
                // Per-unit VAT is scaled to the whole line here, because add(Article) treats this
                // value as a total.
                article.setVatAmount(article.getVatAmount().multiply(article.getQuantityAmount()));
                article.setQuantityAmount(BigDecimal.ONE);
                
                mergedArticles.put(group1Code, article);
            } else {
                mergedArticles.get(group1Code).add(article);
            }
        }
        
        return mergedArticles.values();
    }

    @NotNull
    private BookRequest createBookRequest(OrderDocument dispatchDocument,
            si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest guest) {
        BookRequest bookRequest = new BookRequest();
        BookData book = createBookData(dispatchDocument, guest.getReservationNumber());
        bookRequest.setBook(book);
        return bookRequest;
    }

    @NotNull
    private BookRequest createBookRequest(SalesInterval salesInterval, RevenueData data, RevenueRequest revenueRequest){
        BookRequest bookRequest = new BookRequest(revenueRequest);
        BookData book = createBookData(salesInterval, data);
        bookRequest.setBook(book);
        return bookRequest;
    }

    private VoidRequest createVoidRequest(OrderDocument dispatchDocument,
            DispatchDocumentDescription dispatchDocumentDescription) {
        VoidRequest bookRequest = new VoidRequest();
        BookData book = createBookData(dispatchDocument, dispatchDocumentDescription.getGuestId());
        bookRequest.setBook(book);
        return bookRequest;
    }

    @NotNull
    private BookData createBookData(SalesInterval salesInterval, RevenueData revenueData){
        BookData data = new BookData();
        String orgUnitCode = salesInterval.getOrganizationUnit().getCode();
        // The organization unit code must be numeric; parseInt throws NumberFormatException
        // otherwise.
        data.setShopCode(Integer.parseInt(orgUnitCode));
        String salesIntervalNumber = String.valueOf(salesInterval.getNumber());
        data.setDocumentId(salesIntervalNumber);
        // The interval number serves as both the document id and the serving period.
        data.setServingPeriod(salesIntervalNumber);
        data.setPosNumber(1);
        data.setSettlementType(SETTLEMENT_TYPE);
        // The unpaid amount is rounded to cents half-up, so 12.345 becomes 12.35. It is sent both
        // as the sum to pay and as the control total, while the paid amount is sent unrounded.
        BigDecimal unpaidAmount = revenueData.getUnpaidAmount().setScale(2, RoundingMode.HALF_UP);
        data.setSumToBePaid(unpaidAmount);
        data.setTotalSumControl(unpaidAmount);
        data.setAmountAllreadyPaid(revenueData.getPaidAmount());
        data.setDiscountTotal(revenueData.getDiscountTotal());
        data.setVatTotal(revenueData.getTaxTotal());
        data.setTip(BigDecimal.ZERO);
        data.setTipVat(BigDecimal.ZERO);
        return data;
    }

    @NotNull
    private BookData createBookData(OrderDocument dispatchDocument, String reservationNumber) {
        return getBookData(dispatchDocument, reservationNumber);
    }

    @NotNull
    private BookData getBookData(OrderDocument dispatchDocument, String reservationNumber) {
        BookData data = new BookData();
        data.setDocumentId(String.valueOf(dispatchDocument.getId()));
        data.setCheckNumber(String.valueOf(dispatchDocument.getNumber().getNumber()));
        data.setOperatorId(User.currentUser().getUsername());
        data.setTerminalNumber(Integer.parseInt(Workstation.currentWorkstation().getCode()));
        data.setReservationNumber(reservationNumber);
        data.setPosNumber(1);
        data.setSettlementType(SETTLEMENT_TYPE);
        data.setShopCode(Integer.parseInt(Party.currentOrganizationUnit().getCode()));
        data.setSumToBePaid(dispatchDocument.getGrossTotal().getAmount());
        data.setTotalSumControl(dispatchDocument.getGrossTotal().getAmount());
        data.setAmountAllreadyPaid(BigDecimal.ZERO);

        BigDecimal taxTotal = BigDecimal.ZERO;
        // The VAT total is the sum of each tax line's VAT amount.
        for (TaxLine taxLine : dispatchDocument.getOrder().getTaxLines()) {
            taxTotal = taxTotal.add(taxLine.getVatTax().getAmount());
        }

        data.setVatTotal(taxTotal);

        // The discount total is what both discounts took off the gross: 100.00 without discounts
        // and 85.00 with both gives 15.00.
        BigDecimal discount = dispatchDocument.getOrder().getGrossTotalWithoutDiscounts()
                .subtract(dispatchDocument.getOrder().getGrossTotalWithBothDiscounts()).getAmount();
        data.setDiscountTotal(discount);
        data.setTip(BigDecimal.ZERO);
        data.setTipVat(BigDecimal.ZERO);
        return data;
    }
    
    /**
     * Manual entry point that looks up room 109 and prints the parsed response.
     */
    public static void main(String[] args) {
        FidelityApi fidelityApi = new FidelityApi();
        GuestListResponse guestListResponse = fidelityApi.getRoomInfo("109");
        System.out.println(guestListResponse);
    }
}
