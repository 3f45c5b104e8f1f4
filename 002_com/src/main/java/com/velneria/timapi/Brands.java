/*
 * Immutable description of one brand supported by the terminal. It holds a name, DCC availability,
 * payment protocol, acquirer id, last init time, and the brand's applications and currencies. The
 * constructor wraps both lists in unmodifiable views, so the getters hand out read-only lists.
 * Those views still reflect later changes the caller makes to the lists it passed in.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PaymentProtocol;
import com.velneria.timapi.protocol.TimeDate;

import java.util.Collections;
import java.util.List;

/**
 * Terminal-supported brands.
 */
public class Brands {
    private final String name;
    private final boolean dccAvailable;
    private final PaymentProtocol paymentProtocol;
    /**
     * A primitive int, so an absent acquirer id can't be stored as null.
     */
    private final int acqId;
    private final TimeDate lastInitDate;
    private final List<Application> applications;
    private final List<CurrencyItem> currencies;

    /**
     * @param name            brand name of application or cards
     * @param dccAvailable    currency conversion available
     * @param acqId           id of the acquirer
     * @param lastInitDate    date-time of the last brand init
     * @param applications    terminal supported brand applications
     * @param currencies      supported currencies
     */
    public Brands(String name, boolean dccAvailable, PaymentProtocol paymentProtocol, int acqId, TimeDate lastInitDate, List<Application> applications, List<CurrencyItem> currencies) {
        this.name = name;
        this.dccAvailable = dccAvailable;
        this.paymentProtocol = paymentProtocol;
        this.acqId = acqId;
        this.lastInitDate = lastInitDate;
        // Collections.unmodifiableList throws NullPointerException on null, so both lists must be
        // non-null, though they may be empty. Calling add or remove on the returned list throws
        // UnsupportedOperationException.
        this.applications = Collections.unmodifiableList(applications);
        this.currencies = Collections.unmodifiableList(currencies);
    }

    public String getName() {
        return name;
    }

    public boolean isDccAvailable() {
        return dccAvailable;
    }

    public PaymentProtocol getPaymentProtocol() {
        return paymentProtocol;
    }

    public int getAcqId() {
        return acqId;
    }

    public TimeDate getLastInitDate() {
        return lastInitDate;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public List<CurrencyItem> getCurrencies() {
        return currencies;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("name='").append(name).append('\'');
        sb.append(" dccAvailable=").append(dccAvailable);
        sb.append(" paymentProtocol=").append(paymentProtocol);
        sb.append(" acqId=").append(acqId);
        sb.append(" lastInitDate=").append(lastInitDate);
        // Lists print through their elements' toString. For example, one application with aid A
        // and label L appears as [com.velneria.timapi.Application(aid='A' label='L')].
        sb.append(" applications=").append(applications);
        sb.append(" currencies=").append(currencies);
        sb.append(')');
        return sb.toString();
    }
}
