package si.quasara.blagajna.statistics;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.user.data.User;

/**
 * One row of shared-tip statistics per user. The constructor takes only the input figures:
 * payments, earned tips and time at work. The own, shared and simple tip fields are results that
 * callers fill in through the setters.
 */
public class SharedTipStatisticRow {

    /**
     * The user is the only field fixed at construction and has no setter.
     */
    private final User user;
    private Money paymentsTotal;
    private Money earnedTipTotal;
    private BigDecimal ownTipPercentage;
    private Money ownTipTotal;
    /**
     * Time at work is whole minutes. Time with tip sharing on is a BigDecimal, so it can hold
     * fractional minutes.
     */
    private Long minutesAtWork;
    private BigDecimal minutesAtWorkForSharedTip;
    private Money sharedTipTotal;
    private BigDecimal sharedTipPercentage;
    private BigDecimal simpleTipPercentage1;
    private Money simpleTipTotal1;
    private BigDecimal simpleTipPercentage2;
    private Money simpleTipTotal2;

    /**
     * Statistic row constructor with all data needed for calculating tips...
     * 
     * @param user user for which to calculate values
     * @param paymentsTotal Total payments value
     * @param earnedTipTotal TipTotals of value.
     * @param minutesAtWork How many minutes the user was logged in.
     * @param minutesAtWorkForSharedTip How many minutes the user had turned on tip sharing.
     */
    public SharedTipStatisticRow(User user,
            Money paymentsTotal,
            Money earnedTipTotal,
            Long minutesAtWork,
            BigDecimal minutesAtWorkForSharedTip) {
        this.user = user;
        this.paymentsTotal = paymentsTotal;
        this.earnedTipTotal = earnedTipTotal;
        this.minutesAtWork = minutesAtWork;
        this.minutesAtWorkForSharedTip = minutesAtWorkForSharedTip;
        // InitDefaults...
        this.ownTipTotal = Money.ZERO;
        this.ownTipPercentage = BigDecimal.ZERO;
        this.sharedTipTotal = Money.ZERO;
        this.sharedTipPercentage = BigDecimal.ZERO;
        // The simple tip figures come in two independent percentage/total pairs, numbered 1 and 2.
        // Each total is stored separately from its percentage and is not derived from it here.
        this.simpleTipPercentage1 = BigDecimal.ZERO;
        this.simpleTipTotal1 = Money.ZERO;
        this.simpleTipPercentage2 = BigDecimal.ZERO;
        this.simpleTipTotal2 = Money.ZERO;
    }


    /**
     * Getter for the field {@code user}.
     * 
     * @return user
     */
    public User getUser() {
        return user;
    }


    /**
     * Getter for the field {@code paymentsTotal}.
     * 
     * @return paymentsTotal
     */
    public Money getPaymentsTotal() {
        return paymentsTotal;
    }


    /**
     * Setter for the field {@code paymentsTotal}.
     * 
     * @param paymentsTotal paymentsTotal to set
     */
    public void setPaymentsTotal(Money paymentsTotal) {
        this.paymentsTotal = paymentsTotal;
    }


    /**
     * Getter for the field {@code earnedTipTotal}.
     * 
     * @return earnedTipTotal
     */
    public Money getEarnedTipTotal() {
        return earnedTipTotal;
    }


    /**
     * Setter for the field {@code earnedTipTotal}.
     * 
     * @param earnedTipTotal earnedTipTotal to set
     */
    public void setEarnedTipTotal(Money earnedTipTotal) {
        this.earnedTipTotal = earnedTipTotal;
    }


    /**
     * Getter for the field {@code ownTipTotal}.
     * 
     * @return ownTipTotal
     */
    public Money getOwnTipTotal() {
        return ownTipTotal;
    }


    /**
     * Setter for the field {@code ownTipTotal}.
     * 
     * @param ownTipTotal ownTipTotal to set
     */
    public void setOwnTipTotal(Money ownTipTotal) {
        this.ownTipTotal = ownTipTotal;
    }


    /**
     * Getter for the field {@code ownTipPercentage}.
     * 
     * @return ownTipPercentage
     */
    public BigDecimal getOwnTipPercentage() {
        return ownTipPercentage;
    }


    /**
     * Setter for the field {@code ownTipPercentage}.
     * 
     * @param ownTipPercentage ownTipPercentage to set
     */
    public void setOwnTipPercentage(BigDecimal ownTipPercentage) {
        this.ownTipPercentage = ownTipPercentage;
    }


    /**
     * Getter for the field {@code minutesAtWork}.
     * 
     * @return minutesAtWork
     */
    public Long getMinutesAtWork() {
        return minutesAtWork;
    }


    /**
     * Setter for the field {@code minutesAtWork}.
     * 
     * @param minutesAtWork minutesAtWork to set
     */
    public void setMinutesAtWork(Long minutesAtWork) {
        this.minutesAtWork = minutesAtWork;
    }


    /**
     * Getter for the field {@code minutesAtWorkForSharedTip}.
     * 
     * @return minutesAtWorkForSharedTip
     */
    public BigDecimal getMinutesAtWorkForSharedTip() {
        return minutesAtWorkForSharedTip;
    }


    /**
     * Setter for the field {@code minutesAtWorkForSharedTip}.
     * 
     * @param minutesAtWorkForSharedTip minutesAtWorkForSharedTip to set
     */
    public void setMinutesAtWorkForSharedTip(BigDecimal minutesAtWorkForSharedTip) {
        this.minutesAtWorkForSharedTip = minutesAtWorkForSharedTip;
    }


    /**
     * Getter for the field {@code sharedTipTotal}.
     * 
     * @return sharedTipTotal
     */
    public Money getSharedTipTotal() {
        return sharedTipTotal;
    }


    /**
     * Setter for the field {@code sharedTipTotal}.
     * 
     * @param sharedTipTotal sharedTipTotal to set
     */
    public void setSharedTipTotal(Money sharedTipTotal) {
        this.sharedTipTotal = sharedTipTotal;
    }


    /**
     * Getter for the field {@code sharedTipPercentage}.
     * 
     * @return sharedTipPercentage
     */
    public BigDecimal getSharedTipPercentage() {
        return sharedTipPercentage;
    }


    /**
     * Setter for the field {@code sharedTipPercentage}.
     * 
     * @param sharedTipPercentage sharedTipPercentage to set
     */
    public void setSharedTipPercentage(BigDecimal sharedTipPercentage) {
        this.sharedTipPercentage = sharedTipPercentage;
    }


    /**
     * Getter for the field {@code simpleTipPercentage1}.
     * 
     * @return simpleTipPercentage1
     */
    public BigDecimal getSimpleTipPercentage1() {
        return simpleTipPercentage1;
    }


    /**
     * Setter for the field {@code simpleTipPercentage1}.
     * 
     * @param simpleTipPercentage1 simpleTipPercentage1 to set
     */
    public void setSimpleTipPercentage1(BigDecimal simpleTipPercentage1) {
        this.simpleTipPercentage1 = simpleTipPercentage1;
    }


    /**
     * Getter for the field {@code simpleTipTotal1}.
     * 
     * @return simpleTipTotal1
     */
    public Money getSimpleTipTotal1() {
        return simpleTipTotal1;
    }


    /**
     * Setter for the field {@code simpleTipTotal1}.
     * 
     * @param simpleTipTotal1 simpleTipTotal1 to set
     */
    public void setSimpleTipTotal1(Money simpleTipTotal1) {
        this.simpleTipTotal1 = simpleTipTotal1;
    }


    /**
     * Getter for the field {@code simpleTipPercentage2}.
     * 
     * @return simpleTipPercentage2
     */
    public BigDecimal getSimpleTipPercentage2() {
        return simpleTipPercentage2;
    }


    /**
     * Setter for the field {@code simpleTipPercentage2}.
     * 
     * @param simpleTipPercentage2 simpleTipPercentage2 to set
     */
    public void setSimpleTipPercentage2(BigDecimal simpleTipPercentage2) {
        this.simpleTipPercentage2 = simpleTipPercentage2;
    }


    /**
     * Getter for the field {@code simpleTipTotal2}.
     * 
     * @return simpleTipTotal2
     */
    public Money getSimpleTipTotal2() {
        return simpleTipTotal2;
    }


    /**
     * Setter for the field {@code simpleTipTotal2}.
     * 
     * @param simpleTipTotal2 simpleTipTotal2 to set
     */
    public void setSimpleTipTotal2(Money simpleTipTotal2) {
        this.simpleTipTotal2 = simpleTipTotal2;
    }




}
