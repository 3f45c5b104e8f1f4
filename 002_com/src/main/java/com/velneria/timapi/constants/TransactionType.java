package com.velneria.timapi.constants;

/**
 * Definition of the possible transactions types sent to the drivers
 * 
 */
public enum TransactionType {
    
    /**
     * Simple purchase transaction
     */
    PURCHASE,
    
    /**
     * Simple credit transaction
     */
    CREDIT,
    
    /**
     * Simple reversal transaction
     */
    REVERSAL,
    
    /**
     * Simple pre-authorization transaction
     */
    PRE_AUTHORIZATION,
    
    /**
     * Simple finalize purchase transaction
     */
    FINALIZE_PURCHASE,
    
    /**
     * Simple debt recovery transaction
     */
    DEBT_RECOVERY,
    
    /**
     * Simple cash advance transaction
     */
    CASH_ADVANCE,
    
    /**
     * Simple purchase forced acceptance transaction
     */
    PURCHASE_FORCED_ACCEPTANCE,
    
    /**
     * Simple purchase with cashback transaction
     */
    PURCHASE_WITH_CASHBACK,
    
    /**
     * Simple purchase phone authorized transaction
     */
    PURCHASE_PHONE_AUTHORIZED,
    
    /**
     * Simple purchase phone ordered transaction
     */
    PURCHASE_PHONE_ORDERED,
    
    /**
     * Simple purchase mail ordered transaction
     */
    PURCHASE_MAIL_ORDERED,
    
    /**
     * Simple account verification transaction
     */
    ACCOUNT_VERIFICATION,
    
    /**
     * Simple GIRO transaction
     */
    GIRO,
    
    /**
     * Constants keep their declared order, which ordinal() and values() follow, so inserting one
     * here shifts the ordinal of every constant below it, such as LOAD, UNLOAD and ACTIVATE_CARD.
     */
    COMBINED,
    
    AUTHORIZE_CREDIT,
    
    AUTHORIZE_DEPOSIT,
    
    RESERVATION,
    
    ADJUST_RESERVATION,
    
    CANCEL_RESERVATION,
    
    PURCHASE_RESERVATION,
    
    /**
     * Unlike RESERVATION, ADJUST_RESERVATION, CANCEL_RESERVATION and PURCHASE_RESERVATION, this
     * name has no ReceiptType constant, so ReceiptType.valueOf(name()) throws
     * IllegalArgumentException for it.
     */
    PURCHASE_RESERVATION_PHONE_AUTHORIZED,
    
    LOAD_VOUCHER,
    
    COLLECT_POINTS,
    
    FUNDING,
    
    REFUNDING,
    
    /**
     * Customer load stored value on card
     */
    LOAD,
    
    /**
     * Unload stored value from card
     */
    UNLOAD,
    
    /**
     * Activate a card
     */
    ACTIVATE_CARD;
}
