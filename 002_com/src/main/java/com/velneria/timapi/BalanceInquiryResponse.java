package com.velneria.timapi;

/**
 * Result of a balance inquiry.
 */
public class BalanceInquiryResponse {
    /**
     * All fields are final and stored as given, without null checks; amount may be any Amount
     * subclass.
     */
    private final Amount amount;
    private final PrintData printData;
    private final CardData cardData;
    private final String disclaimer;
    private final TransactionInformation transactionInformation;

    /**
     * Result of a balance inquiry.
     *
     * @param amount                  amount that is on the card (finalized amount)
     * @param printData               receipt and protocol data
     * @param cardData                protocol data
     * @param disclaimer              information from terminal for customer for more details regarding the balance-on-card information
     * @param transactionInformation  transaction information
     */
    public BalanceInquiryResponse(Amount amount, PrintData printData, CardData cardData, String disclaimer, TransactionInformation transactionInformation) {
        // Objects are referenced, not copied; Amount is mutable, so later changes by the caller
        // show through this response.
        this.amount = amount;
        this.printData = printData;
        this.cardData = cardData;
        this.disclaimer = disclaimer;
        this.transactionInformation = transactionInformation;
    }

    public Amount getAmount() {
        return amount;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public CardData getCardData() {
        return cardData;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }

    /**
     * Nested values print through their own toString, so an AmountDcc amount also lists its rate
     * and markup fields.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("amount=").append(amount);
        sb.append(" printData=").append(printData);
        sb.append(" cardData=").append(cardData);
        sb.append(" disclaimer=").append(disclaimer);
        sb.append(" transactionInformation=").append(transactionInformation);
        sb.append(')');
        return sb.toString();
    }
}
