package com.velneria.timapi.constants;

/**
 * Definition of the possible types of receipt items.
 * 
 */
public enum ReceiptItemType {
    
    /**
     * Account identification
     */
    ACT_ID,

    /**
     * Account personalization
     */
    ACC_PER,
    
    /**
     * Acquirer identification
     */
    ACQ_ID,
    
    /**
     * Application identifier
     */
    AID,
    
    /**
     * Amount requested by the cardholder
     */
    AMOUNT,
    
    /**
     * Transaction amount in alternative currency
     */
    AMOUNT_DCC,
    
    /**
     * Cashback amount
     */
    AMOUNT_OTHER,
    
    /**
     * Reservation amount
     */
    AMOUNT_RESERVATION,
    
    /**
     * Amount of human-readable AO in the product entity
     */
    AMOUNT_SALDO,
    
    /**
     * Tip amount
     */
    AMOUNT_TIP,
    
    /**
     * Authorization code is present if transaction was successful
     */
    AUTH_CODE,
    
    /**
     * '00' in case of approved request
     */
    AUTH_RESLT,
    
    /**
     * Host response, Authorization result
     */
    AUTH_RESP_C,
    
    /**
     * Host response, authorization result in text
     */
    AUTH_RESP_TEXT_C,
    
    /**
     * Brand name
     */
    BRAND_NAME,
    
    /**
     * ISO 4217 numeric code of Currency, Facility currency
     */
    CURRENCY,
    
    /**
     * ISO 4217 numeric code of Currency, Alternative DCC currency
     */
    CURRENCY_DCC,
    
    /**
     * DCC disclaimer
     */
    DCC_DISCLAIMER,
    
    /**
     * Normal disclaimer
     */
    DISCLAIMER,
    
    /**
     * Minor units of facility currency
     */
    EXPONENT,

    /**
     * Minor units of transaction currency
     */
    EXPONENT_DCC,
    
    /**
     * Markup in the alternative currency multiplied with exponent-dcc and then by -1. If VAT tag is supported, this markup includes VAT.
     */
    MARKUP_DCC,
    
    /**
     * Exponent in the alternative currency
     */
    MARKUP_EXPONENT_DCC,

    /**
     * Card number
     */
    CARD_NUMBER_PRINTABLE_MERCHANT,

    /**
     * Card number
     */
    CARD_NUMBER_PRINTABLE_CARDHOLDER,

    /**
     * DCC exchange rate MAIN_CURRENCY064/ALTERNATIVE_CURRENCY064, multiplied with exponent-dcc multiplied with -1
     */
    RATE_DCC,
    
    /**
     * Exponent in the alternative currency
     */
    RATE_EXPONENT_DCC,
    
    /**
     * Time stamp - Date
     */
    TIME_STAMP_DATE,
    
    /**
     * Time stamp - Time
     */
    TIME_STAMP_TIME,
    
    /**
     * Terminal identification
     */
    TRM_ID,
    
    /**
     * Transaction reference number (RRN)
     */
    TRX_REF_NUM,

    /**
     * Transaction sequence counter (STAN)
     */
    TRX_SEQ_CNT,
    
    /**
     * POS-Entry-Mode
     */
    POS_ENTRY_MODE,
    
    /**
     * Card Expiry date
     */
    CARD_EXPIRY_DATE,
    
    /**
     * Encrypted card number
     */
    CARD_NUMBER_ENC,
    
    /**
     * ECR reference number
     */
    ECR_SEQ_COUNTER,
    
    /**
     * Contains just plain PAN + Primary account number
     */
    PAN_RECEIPT_DOL,

    /**
     * PAN data (DE35 of authorization response)
     */
    PAN_RECEIPT_DOL_INDEX,

    /**
     * Expiry date contained in DE55 of pre-authorisation
     */
    PRE_AUTHORIZATION_EXP_DATE,

    /**
     * Identifier of payment application on card
     */
    TENDER_NAME,

    /**
     * Number of installment payments agreed with the cardholder
     */
    NUMBER_OF_INSTALLMENTS,

    /**
     * Installment disclaimer
     */
    INSTALLMENT_DISCLAIMER,

    /**
     * Application identifier using original transaction
     */
    ORIGINAL_AID,

    /**
     * Card number using the original transaction, e.g. "400000******0002"
     */
    ORIGINAL_CARD_NUMBER_PRINTABLE,

    /**
     * The payment product brand name from the result of CLF BER-TLV DO 9F29
     */
    ORIGINAL_BRAND_NAME,

    /**
     * The country of the card from the result of QFB BER-TLV DO 5F55
     */
    ORIGINAL_CARD_COUNTRY_CODE,

    /**
     * Identifier of application on card using the original transaction
     */
    ORIGINAL_TENDER_NAME,

    /**
     * Transaction reference number (RRN) using the original transaction
     */
    ORIGINAL_TRANS_REF,

    /**
     * Installment total fee in minor-units
     */
    AMOUNT_INSTALLMENT_FEE,

    /**
     * Installment total amount in minor-units
     */
    AMOUNT_INSTALLMENT_TOTAL,

    /**
     * Installment first amount in minor-units
     */
    AMOUNT_INSTALLMENT_FIRST,

    /**
     * Installment payment amount in minor-units
     */
    AMOUNT_INSTALLMENT_ONE,

    /**
     * If enable, the POI shall display on the receipt percentage related to the interest part of one Installment ELC(European Legal Conditions).
     * This percentage value is used and needs to be displaye when chosen interchage fee is ELC. Format is X.XX
     */
    INTEREST_INSTALLMENT,

    /**
     * ELC (DCC) - Markup of payment currency. Facility specific: markup multiplied with exponent
     */
    MARKUP_DCC_REGULATED,

    /**
     * ELC (DCC) - Exponent of payment currency
     */
    MARKUP_EXPONENT_DCC_REGULATED,

    /**
     * ELC (DCC) - Payment currency exchange rate multiplied with exponent
     */
    RATE_DCC_REGULATED,

    /**
     * ELC (DCC) - Exponent of payment currency
     */
    RATE_EXPONENT_DCC_REGULATED,

    /**
     * Index to find the key-PAN; 0-based
     */
    KEY_PAN_RECEIPT_INDEX,

    /**
     * Additional information set in IA or by IF
     */
    ADDITIONAL_MERCHANT_DATA,

    /**
     * Index of Multi-Account
     */
    MULTI_ACCOUNT_INDEX,

    /**
     * Index of Multi-Contract
     */
    MULTI_CONTRACT_INDEX,

    /**
     * Merchant terminal id
     */
    MERCHANT_TID,

    /**
     * Clerk identifier
     */
    CLERK_IDENTIFIER,

    /**
     * Number of Dispenser
     */
    FUEL_DISPENSER_NUMBER,

    /**
     * POSDNumber is used for Payback
     */
    POSDNUMBER,

    /**
     * Receipt number
     */
    RECEIPT_NUMBER,

    /**
     * Shift number
     */
    SHIFT_NUMBER,
}
