package com.velneria.timapi.constants;

/**
 * Definition of the possible resouce parameters which could be used within a
 * dialog event.
 * 
 */
public enum ResourceParameterType {
    
    /**
     * Bit mask expressed in the form 0x00. All the 1 bits provide the code
     * types which could be used
     */
    CODE_CHECK_TYPE,
    
    /**
     * Expressed in the form 0x00 if CodeCheckType is not 0
     */
    CODE_CHECK_KEY_ID,
    
    /**
     * Only interpreted if CodeCheckType is bit 7 is set to 1 (= hashed code)
     * Expressed in the form :CODE_CHECK_DATA = 0xWW …0xFF
     */
    CODE_CHECK_DATA,
    
    /**
     * 0 = All, 1 = Read and modify calling shell data (clerk Id, TID/MID,
     * ...)
     * <p>
     * 2 = Read calling shell transaction data (mail ordered, with
     * sales/switch), encrypted e.g. Magnetic stripe
     */
    REGULAR_DATA_QUERY_TYPE,
    
    /**
     * used to define accepted order types.
     */
    REGULAR_DATA,
    
    /**
     * Data from chip card context
     */
    PETROL_CARD_DATA1,
    
    /**
     * Data from chip card context, e.g.. restricted to certain goods
     */
    PETROL_CARD_DATA2,
    
    /**
     * Card product number from chip card
     */
    PETROL_CARD_DATA3,
    
    /**
     * Active card readers as bit mask. Bit 0: contact; Bit 1: transponder; Bit 2: mag
     * stripe; Bit 3: MIFARE
     */
    ACTIVE_READERS,
    
    /**
     * Number of the required decimal place(s) (‘0’ to ‘3’)
     */
    EXPONENT,
    
    /**
     * Text for the first function key
     */
    KEY_MODE_F1,
    
    /**
     * Text for the second function key
     */
    KEY_MODE_F2,
    
    /**
     * Text for the third function key
     */
    KEY_MODE_F3;
}
