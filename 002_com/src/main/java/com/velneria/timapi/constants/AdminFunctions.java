package com.velneria.timapi.constants;

/**
 * Definition of the administrative functions a terminal offers
 * 
 */
public enum AdminFunctions {
    
    /**
     * Log in
     */
    LOGIN,
    
    /**
     * Log out
     */
    LOGOUT,
    
    /**
     * Reload the configuration
     */
    RECONFIG,
    
    /**
     * Restart the terminal
     */
    REBOOT,
    
    /**
     * Update the software
     */
    SOFTWARE_UPDATE,
    
    /**
     * Open the shift
     */
    ACTIVATE,
    
    /**
     * Close the shift
     */
    DEACTIVATE,
    
    /**
     * Read the counters
     */
    COUNTER_REQUEST,
    
    /**
     * Close the day with the acquirers
     */
    RECONCILIATION,
    
    /**
     * Balance
     */
    BALANCE,
    
    /**
     * Open the dialog mode
     */
    OPEN_DIALOG_MODE,
    
    /**
     * Close the dialog mode
     */
    CLOSE_DIALOG_MODE,
    
    /**
     * Transmit the log
     */
    TRANSMIT_LOG,
    
    /**
     * Start cleaning the card reader
     */
    START_READER_CLEANING,
    
    /**
     * Load the currency conversion rates
     */
    DCC_RATES,
    
    /**
     * Change the settings
     */
    CHANGE_SETTINGS,
    
    /**
     * Print a receipt again
     */
    RECEIPT_REQUEST,
    
    /**
     * Close the card reader
     */
    CLOSE_READER,
    
    /**
     * Open the card reader
     */
    OPEN_READER,
    
    /**
     * Eject the card
     */
    EJECT_CARD,
    
    /**
     * Open the maintenance window
     */
    OPEN_MAINTENANCE_WINDOW,
    
    /**
     * Close the maintenance window
     */
    CLOSE_MAINTENANCE_WINDOW,
    
    /**
     * Open the service menu
     */
    ACTIVATE_SERVICE_MENU,
    
    /**
     * Read the mobile top-up issuers
     */
    MOBILE_TOPUP_ISSUER_INFO
}
