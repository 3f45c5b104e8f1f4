package com.velneria.timapi.constants;

/**
 * Definition of the possible requests for drivers.
 * 
 */
public enum RequestType {
    
    /**
     * Connect to driver request
     */
    CONNECT,
    
    /**
     * Payment product activation request
     */
    ACTIVATE,
    
    /**
     * Application information request
     */
    APPLICATION_INFORMATION,
    
    /**
     * Balance request
     */
    BALANCE,

    /**
     * Change settings for driver request
     */
    CHANGE_SETTINGS,
    
    /**
     * Commit request
     */
    COMMIT,
    
    /**
     * Counter request
     */
    COUNTER_REQUEST,
    
    /**
     * Payment product deactivation request
     */
    DEACTIVATE,
    
    /**
     * DCC Rates request
     */
    DCC_RATES,
    
    /**
     * Hardware information request
     */
    HARDWARE_INFORMATION,
    
    /**
     * Transaction initialization request
     */
    INIT_TRANSACTION,
    
    /**
     * Transaction with dialog mode initialization request
     */
    INIT_TRANSACTION_WITH_DIALOG,
    
    /**
     * Login request
     */
    LOGIN,
    
    /**
     * Logout request
     */
    LOGOUT,
    
    /**
     * Payment device reboot request
     */
    REBOOT,

    /**
     * Reconciliation request
     */
    RECONCILIATION,
    
    /**
     * Receipt request
     */
    RECEIPT_REQUEST,
    
    /**
     * Reconfig request
     */
    RECONFIG,
    
    /**
     * Rollback request
     */
    ROLLBACK,
    
    /**
     * System information request
     */
    SYSTEM_INFORMATION,
    
    /**
     * Start software update request
     */
    SOFTWARE_UPDATE,
    
    /**
     * Transaction request
     */
    TRANSACTION,
    
    /**
     * Close electronic payment media reader request
     */
    CLOSE_READER,
    
    /**
     * Open electronic payment media reader request
     */
    OPEN_READER,

    /**
     * Request to eject the card out of the card reader
     */
    EJECT_CARD,

    /**
     * Open maintenance window request
     */
    OPEN_MAINTENANCE_WINDOW,

    /**
     * Close maintenance window request
     */
    CLOSE_MAINTENANCE_WINDOW,

    /**
     * Activate service menu request
     */
    ACTIVATE_SERVICE_MENU,

    /**
     * Open dialog mode request
     */
    OPEN_DIALOG_MODE,
    
    /**
     * Close dialog mode request
     */
    CLOSE_DIALOG_MODE,

    /**
     * Show signature capture request
     */
    SHOW_SIGNATURE_CAPTURE,
    
    /**
     * Show dialog request
     */
    SHOW_DIALOG,
    
    /**
     * Send card command request
     */
    SEND_CARD_COMMAND,

    /**
     * Request for the processing of LoyaltyData.
     * Request the processing of LoyaltyData incl. the identification of the card
     */
    LOYALTY_DATA,

    /**
     * Start checkout data
     */
    START_CHECKOUT,

    /**
     * Finish checkout data
     */
    FINISH_CHECKOUT,

    /**
     * ProvideDataType is set to BASKET
     */
    PROVIDE_LOYALTY_BASKET,

    /**
     * Provide vas result
     */
    PROVIDE_VAS_RESULT,

    /**
     * Request synchronous balance inquiry of the card into the POI
     */
    BALANCE_INQUIRY,

    /**
     * Provide Alias data
     */
    REQUEST_ALIAS,

    /**
     * Request at printer
     */
    PRINT_ON_TERMINAL,

    /**
     * Device maintenance
     */
    DEVICE_MAINTENANCE;
}
