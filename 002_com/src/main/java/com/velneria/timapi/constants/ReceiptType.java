package com.velneria.timapi.constants;

/**
 * Definition of the possible type of receipts.
 * 
 */
public enum ReceiptType {
    
    /**
     * Receipt for an activate card transaction
     */
    ACTIVATE_CARD,
    
    /**
     * Receipt for an adjust reservation transaction
     */
    ADJUST_RESERVATION,
    
    /**
     * Receipt for a balance inquiry transaction
     */
    BALANCE_INQUIRY,
    
    /**
     * Receipt for a cash advance transaction
     */
    CASH_ADVANCE,
    
    /**
     * Receipt for a cancel reservation transaction
     */
    CANCEL_RESERVATION,
    
    /**
     * Receipt for a credit transaction
     */
    CREDIT,
    
    /**
     * Receipt for a confirm reservation transaction
     */
    CONFIRM_RESERVATION,
    
    /**
     * Receipt for a finalize purchase transaction
     */
    FINALIZE_PURCHASE,
    
    /**
     * Receipt for a load transaction
     */
    LOAD,
    
    /**
     * Receipt for a pre authorization transaction
     */
    PRE_AUTHORIZATION,
    
    /**
     * Receipt for a purchase transaction
     */
    PURCHASE,
    
    /**
     * Receipt for a forced acceptance purchase transaction
     */
    PURCHASE_FORCED_ACCEPTANCE,
    
    /**
     * Receipt for a mail ordered purchase transaction
     */
    PURCHASE_MAIL_ORDERED,
    
    /**
     * Receipt for a phone authorized purchase transaction
     */
    PURCHASE_PHONE_AUTHORIZED,
    
    /**
     * Receipt for a phone ordered purchase transaction
     */
    PURCHASE_PHONE_ORDERED,
    
    /**
     * Receipt for a purchase reservation transaction
     */
    PURCHASE_RESERVATION,
    
    /**
     * Receipt for a purchase with cashback transaction
     */
    PURCHASE_WITH_CASHBACK,
    
    /**
     * Receipt for a reservation transaction
     */
    RESERVATION,
    
    /**
     * Receipt for a reversal transaction
     */
    REVERSAL;
}
