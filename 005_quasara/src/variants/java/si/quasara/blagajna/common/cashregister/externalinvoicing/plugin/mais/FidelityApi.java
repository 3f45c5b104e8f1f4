/*
 * Builds packet sequences for an external system and hands them to RequestsExecutor: guest lookups
 * by guest id or room number, booking or voiding a dispatch document, and transferring a finished
 * sales interval's revenue. Each write sequence starts with a header request, then adds article
 * requests (and, for revenue, payment requests) built from that header, and ends with matching OK
 * requests. The whole list goes to one execute call. Lookup replies are unmarshalled into
 * GuestListResponse and checked against the request's transaction counter. Dispatch-document
 * bookings read the current user, workstation and organization unit.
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

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.DispatchDocumentDescription;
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
     * Settlement type code written into every BookData built in this class.
     */
    public static final String SETTLEMENT_TYPE = "13";

    public boolean isGuestPresent(String guestId) {
        // A null or empty id returns false without contacting the server; otherwise a guest counts
        // as present when the lookup returns a non-null, non-empty guest list.
        if (null == guestId || guestId.isEmpty()) return false;
        RoomInfoRequest request = new RoomInfoRequest();
        request.setGuestId(guestId);
        request.setTerminalNumber(1);
        GuestListResponse guestListResponse = requestGuestList(request);
        return guestListResponse.getGuests() != null && !guestListResponse.getGuests().isEmpty();
    }

    public GuestListResponse getRoomInfo(String roomNumber) {
        RoomInfoRequest request = new RoomInfoRequest();
        request.setRoomNumber(roomNumber);
        request.setTerminalNumber(1);
        return requestGuestList(request);
    }

    /**
     * Sends a single request, parses the XML reply as GuestListResponse and checks it against the
     * request. JAXB failures are rethrown wrapped in an unchecked RuntimeException.
     */
    private GuestListResponse requestGuestList(RoomInfoRequest request) {
        RequestsExecutor requestExecutor = new RequestsExecutor(request);
        String responseXml = requestExecutor.execute();
        try {
            JAXBContext context = JAXBContext.newInstance(GuestListResponse.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            GuestListResponse guestListResponse =
                    (GuestListResponse) unmarshaller.unmarshal(
                            new StringReader(responseXml));
            // The reply's transaction counter is checked against the request before the reply is
            // returned.
            RequestsExecutor.validateTransactionCounter(request, guestListResponse);
            return guestListResponse;
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends Void, then one Article per order line with a nonzero quantity, then VoidOk, all in one
     * batch. The void's BookData puts the description's guest id into the reservation field.
     */
    public void voidDispatchDocument(DispatchDocument dispatchDocument,
                              DispatchDocumentDescription dispatchDocumentDescription) {
        List<FidelityRequest> requests = new ArrayList<>();
        VoidRequest voidRequest = createVoidRequest(dispatchDocument, dispatchDocumentDescription);
        requests.add(voidRequest);
        requests.addAll(
                createArticleRequestsFromOrderLines(voidRequest, dispatchDocument.getOrderLines()));
        // The acknowledgement is appended after all the articles.
        requests.add(new VoidOkRequest(voidRequest));
        new RequestsExecutor(requests).execute();
    }

    /**
     * Same shape as a void: Book, then articles from the order lines, then BookOk, with the
     * guest's reservation number in the BookData.
     */
    public void transferDispatchDocument(DispatchDocument dispatchDocument, Guest guest) {
        List<FidelityRequest> requests = new ArrayList<>();
        BookRequest bookRequest = createBookRequest(dispatchDocument, guest);
        requests.add(bookRequest);
        requests.addAll(
                createArticleRequestsFromOrderLines(bookRequest, dispatchDocument.getOrderLines()));
        requests.add(new BookOkRequest(bookRequest));
        new RequestsExecutor(requests).execute();
    }

    public void transferSalesInterval(Session session, SalesInterval salesInterval) {
        // An unfinished interval throws AssertionError. An interval already marked transferred, or
        // one with empty revenue data, returns without sending anything.
        if (!salesInterval.isFinished()) throw new AssertionError("Sales interval should be finished");
        if (salesInterval.isTransferredToFidelity()) return;
        List<FidelityRequest> requests = new ArrayList<>();
        RevenueData revenueData = new RevenueData(session, salesInterval);
        if (revenueData.isEmpty()) return;
        RevenueRequest revenueRequest = getRevenueRequest(salesInterval);
        // The booking is built from the revenue request, which chains it to that request. The list
        // order is Revenue, Book, articles, payments, BookOk, RevenueOk.
        BookRequest bookRequest = createBookRequest(salesInterval, revenueData, revenueRequest);
        requests.add(revenueRequest);
        requests.add(bookRequest);
        // The property defaults to true. When it is false, articles are first merged into one line
        // per product group 1 code.
        boolean transferProductTypes =
                Configuration.getBooleanProperty("FidelityTransferProductTypes", true);
        List<Article> articles = revenueData.getArticles();
        requests.addAll(createArticleRequests(bookRequest,
                transferProductTypes ? articles : mergeArticles(articles)));
        requests.addAll(createPaymentRequests(bookRequest, revenueData.getPayments()));
        requests.add(new BookOkRequest(bookRequest));
        requests.add(new RevenueOkRequest(revenueRequest));
        new RequestsExecutor(requests).execute();
    }

    /**
     * Builds one PaymentRequest per payment, each from the booking request; an empty list yields
     * no payment packets.
     */
    private Collection<? extends FidelityRequest> createPaymentRequests(BookRequest bookRequest,
                                                                        List<Payment> payments) {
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
        RevenueRequest revenueRequest = new RevenueRequest();
        Revenue revenue = new Revenue();
        revenue.setDate(salesInterval.getBeginTimestamp());
        revenueRequest.setRevenue(revenue);
        return revenueRequest;
    }

    /**
     * Converts each order line with Article.from, so zero-quantity lines are dropped later in
     * createArticleRequests.
     */
    private List<FidelityRequest> createArticleRequestsFromOrderLines(
            ReferenceHolderRequest referenceHolderRequest, List<OrderLine> orderLines) {
        List<Article> articles = new ArrayList<>();
        for (OrderLine line : orderLines) {
            articles.add(Article.from(line));
        }
        return createArticleRequests(referenceHolderRequest, articles);
    }

    private List<FidelityRequest> createArticleRequests(ReferenceHolderRequest referenceHolderRequest,
                                                        Collection<Article> articles) {
        List<FidelityRequest> requests = new ArrayList<>();
        for (Article article : articles) {
            // compareTo is used rather than equals, so 0 and 0.00 both count as zero and are
            // skipped.
            if (article.getQuantityAmount().compareTo(BigDecimal.ZERO) != 0) {
                ArticleRequest articleRequest = new ArticleRequest(referenceHolderRequest);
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
                article.setProductGroup2Code(group1Code);
                article.setProductGroup2Description(article.getProductGroup1Description());
                article.setProductName(article.getProductGroup1Description());
                article.setProductCode(group1Code);
                article.setGrossUnitPriceAmount(article.getGrossTotal());
                article.setNetUnitPriceAmount(
                        article.getNetUnitPriceAmount().multiply(article.getQuantityAmount()));
                article.setQuantityAmount(BigDecimal.ONE);
                mergedArticles.put(group1Code, article);
            } else {
                mergedArticles.get(group1Code).add(article);
            }
        }
        return mergedArticles.values();
    }

    @NotNull
    private BookRequest createBookRequest(OrderDocument dispatchDocument, Guest guest) {
        BookRequest bookRequest = new BookRequest();
        bookRequest.setBook(createBookData(dispatchDocument, guest.getReservationNumber()));
        return bookRequest;
    }

    @NotNull
    private BookRequest createBookRequest(SalesInterval salesInterval,
                                          RevenueData revenueData,
                                          RevenueRequest revenueRequest) {
        BookRequest bookRequest = new BookRequest(revenueRequest);
        bookRequest.setBook(createBookData(salesInterval, revenueData));
        return bookRequest;
    }

    private VoidRequest createVoidRequest(
            OrderDocument dispatchDocument, DispatchDocumentDescription description) {
        VoidRequest voidRequest = new VoidRequest();
        voidRequest.setBook(createBookData(dispatchDocument, description.getGuestId()));
        return voidRequest;
    }

    @NotNull
    private BookData createBookData(SalesInterval salesInterval, RevenueData revenueData) {
        BookData data = new BookData();
        String orgUnitCode = salesInterval.getOrganizationUnit().getCode();
        data.setShopCode(Integer.parseInt(orgUnitCode));
        String salesIntervalNumber = String.valueOf(salesInterval.getNumber());
        data.setDocumentId(salesIntervalNumber);
        data.setServingPeriod(salesIntervalNumber);
        data.setPosNumber(1);
        data.setSettlementType(SETTLEMENT_TYPE);
        // Rounds to two decimals, HALF_UP, so 12.345 becomes 12.35. The paid, discount and tax
        // totals below are used unrounded.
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
    private BookData createBookData(OrderDocument dispatchDocument,
                                    String reservationNumber) {
        // Only delegates to getBookData.
        BookData data = getBookData(dispatchDocument, reservationNumber);
        return data;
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
        // Adds up the VAT amount of every tax line on the order; with no tax lines the total stays
        // zero.
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (TaxLine taxLine : dispatchDocument.getOrder().getTaxLines()) {
            taxTotal = taxTotal.add(taxLine.getVatTax().getAmount());
        }
        data.setVatTotal(taxTotal);
        // Discount is the gross total without discounts minus the gross total with both discounts,
        // so 50.00 minus 45.00 gives 5.00.
        BigDecimal discount =
                dispatchDocument.getOrder().getGrossTotalWithoutDiscounts()
                        .subtract(dispatchDocument.getOrder().getGrossTotalWithBothDiscounts())
                        .getAmount();
        data.setDiscountTotal(discount);
        data.setTip(BigDecimal.ZERO);
        data.setTipVat(BigDecimal.ZERO);
        return data;
    }

    /**
     * Manual check that looks up room 109 and prints the reply.
     */
    public static void main(String[] args) {
        GuestListResponse guestListResponse = new FidelityApi().getRoomInfo("109");
        System.out.println(guestListResponse);
    }
}
