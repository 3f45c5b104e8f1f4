/*
 * Turns one order line of an issued dispatch document, charged to a reservation, into a row of
 * thirteen fields for the Hs3 file. The constructor reads each needed value once, from the
 * selected reservation row, the order line and the dispatch document. getValues lays them out in a
 * fixed column order, and the inherited toHs3String quotes and joins them. cancel negates quantity
 * and gross total in place, so it must run before toHs3String for the written row to carry the
 * reversed amounts.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;

public class Hs3CashIn extends Hs3Row {

    private String reservationNumber;
    private DocumentNumber documentNumber;
    private Date documentTimestamp;
    private Quantity quantity;
    private String productCode;
    private String productName;
    private TaxOnLine taxOnLine;
    private Money grossTotal;
    private Party salesAgent;
    
    private static final int NUMBER_OF_FIELDS = 13;

    /**
     * All values are read here, so later changes to the order line or document do not reach this
     * row; the dispatch document must have a sales agent, or getParty is called on null.
     */
    public Hs3CashIn(Hs3CashOut selectedReservation, OrderLine orderLine, DispatchDocument dispatchDocument) {
        this.reservationNumber = selectedReservation.getReservationNumber();
        this.documentNumber = dispatchDocument.getNumber();
        this.documentTimestamp = dispatchDocument.getDocumentTimestamp();
        this.quantity = orderLine.getQuantity();
        this.productCode = orderLine.getProductType().getCode();
        this.productName = orderLine.getProductName();
        this.taxOnLine = orderLine.getTaxOnLine();
        this.grossTotal = orderLine.getGrossTotalWithBothDiscounts();
        this.salesAgent = dispatchDocument.getSalesAgent().getParty();
    }

    @Override
    List<String> getValues() {
        // The column order is fixed and its length, thirteen, must equal NUMBER_OF_FIELDS; date
        // and time both come from the one document timestamp, using the shared dd.MM.yyyy and
        // HH:mm formats.
        List<String> values = new ArrayList<String>();
        values.add(this.reservationNumber);
        values.add(documentNumber.getFullNumber());
        values.add(DATE_FORMAT.format(documentTimestamp));
        values.add(TIME_FORMAT.format(documentTimestamp));
        values.add(formatNumber(quantity.getAmount()));
        values.add(productCode);
        values.add(productName);
        values.add(formatNumber(taxOnLine.getPercentage()));
        values.add(formatNumber(getPricePerUnit()));
        values.add(formatNumber(grossTotal.getAmount()));
        values.add(grossTotal.getCurrency().getCode());
        values.add(salesAgent.getCode());
        values.add(salesAgent.getName());
        return values;
    }

    @Override
    protected int getNumberOfFields() {
        return NUMBER_OF_FIELDS;
    }

    /**
     * Divides the gross total by the quantity, rounding half up to two decimals: a total of 10.00
     * over a quantity of 3 gives 3.33. A zero quantity returns zero instead of dividing.
     */
    private BigDecimal getPricePerUnit() {
        return quantity.getAmount().signum() != 0 ?
                grossTotal.getAmount().divide(quantity.getAmount(), 2, BigDecimal.ROUND_HALF_UP) :
                BigDecimal.ZERO;
    }
    
    /**
     * The quantity and the gross total are both negated, so the written quantity and total change
     * sign while the unit price does not.
     */
    public void cancel() {
        this.quantity = this.quantity.negate();
        this.grossTotal = this.grossTotal.negate();
    }
}
