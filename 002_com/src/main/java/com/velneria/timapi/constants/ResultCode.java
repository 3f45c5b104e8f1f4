package com.velneria.timapi.constants;

/**
 * Possible result codes send within notifications
 * 
 */
public enum ResultCode {
    
    /**
     * No error
     */
    OK,
    
    /**
     * The workflow has been canceled via API. The application must act as if the cancel action was triggered on the ECR
     */
    API_CANCEL_ECR,
    
    /**
     * The driver receives an XML message that it cannot parse
     */
    API_INVALID_ANSWER,
    
    /**
     * Feature is disabled on the MPOS-Server
     */
    API_DISABLED_FEATURE,
    
    /**
     * Communication to MPOS-Server is not allowed because of missing transaction data if
     * another ECR has sent transaction data 
     */
    API_FUNCTION_DISALLOWED,
    
    /**
     * A persistency problem has occurred on the API
     */
    API_PERSISTENCY_PROBLEM,
    
    /**
     * Connection could not be established with the MPOS-Server
     */
    API_CONNECT_FAIL_SERVER,
    
    /**
     * Connection could not be established with the terminal
     */
    API_CONNECT_FAIL_TERMINAL,
    
    /**
     * Connection to MPOS-Server was lost
     */
    API_CONNECTION_LOST_SERVER,
    
    /**
     * Connection to terminal was lost
     */
    API_CONNECTION_LOST_TERMINAL,
    
    /**
     * Ethernet only: The Ethernet connection has been reset. Web Service Driver must reestablish the desired connection
     */
    ETHERNET_DISCONNECTED,
    
    /**
     * RS232 only: Terminal has been forcefully disconnected from the RS232 interface
     */
    RS232_DISCONNECTED,
    
    /**
     * Timeout error during communication with MPOS-Server
     */
    API_TIMEOUT_SERVER,
    
    /**
     * Timeout error during communication with the terminal
     */
    API_TIMEOUT_TERMINAL,
    
    /**
     * The MPOS-Server receives an XML message that it cannot parse.
     */
    SERVER_INVALID_ANSWER,
    
    /**
     * The request initiated by the user is not allowed in this state of the workflow. 
     * E.g. The EMV card has been removed from the CardReader and a user wants to stop the active transaction.
     */
    SERVER_INVALID_REQUEST,
    
    /**
     * This feature is disabled on the MPOS-Server
     */
    SERVER_DISABLED_FEATURE,
    
    /**
     * A problem has occurred on MPOS-Server during persistency
     */
    SERVER_PERSISTENCY_PROBLEM,
    
    /**
     * Connection could not be established with the terminal
     */
    SERVER_CONNECT_FAIL_TERMINAL,
    
    /**
     * Connection to terminal was lost
     */
    SERVER_CONNECTION_LOST_TERMINAL,
    
    /**
     * Timeout error during communication with the terminal
     */
    SERVER_TIMEOUT_TERMINAL,
    
    /**
     * Does not support the CCR device
     */
    CCR_UNAVAILABLE,
    
    /**
     * Does not support the MCR device
     */
    MCR_UNAVAILABLE,
    
    /**
     * Does not support the NFC device
     */
    NFC_UNAVAILABLE,
    
    /**
     * Does not support the display device
     */
    DISPLAY_UNAVAILABLE,
    
    /**
     * Does not support the pin pad device
     */
    PIN_PAD_UNAVAILABLE,
    
    /**
     * Terminal does not support RS232 for this context
     */
    RS232_UNAVAILABLE,
    
    /**
     * RS232 not defined in the configuration 
     */
    RS232_NOT_CONFIGURED,
    
    /**
     * Error during software update installation
     */
    SW_INSTALLATION_FAILED,
    
    /**
     * Error during the installation of a software package because a dependent package is not available in the requested version
     */
    SW_VERSION_NOT_SUITABLE,
    
    /**
     * Authentication on the Gateway portal or an intermediate Gateway failed because the signature of the software package is not valid
     */
    SW_AUTHENTICATION_FAILED,
    
    /**
     * An error has been detected on the CCR reader
     */
    CARD_READER_ERROR_CCR,
    
    /**
     * An error has been detected on the MCR reader
     */
    CARD_READER_ERROR_MCR,
    
    /**
     * An error has been detected on the NFC reader
     */
    CARD_READER_ERROR_NFC,
    
    /**
     * An error: "XXX" has been detected with the inserted contact card
     */
    CARD_ERROR_CCR,
    
    /**
     * An error: "XXX" has been detected with the inserted magnetic stripe card
     */
    CARD_ERROR_MCR,

    /**
     * An error: "XXX" has been detected with the contactless interface
     */
    CARD_ERROR_NFC,
    
    /**
     * The magnetic card is badly read
     */
    CARD_READ_ERROR,
    
    /**
     * Reading card has timed out
     */
    CARD_READ_TIMEOUT,
    
    /**
     * The insertion of the card has timed out
     */
    CARD_INSERTION_TIMEOUT,
    
    /**
     * The card reader does not have the PIN decryption keys anymore, PIN has not been entered
     */
    CARD_READER_KEYS_LOST,
    
    /**
     * The encrypting card reader has detected a security issue, PIN has not been entered
     */
    CARD_READER_SECURITY_ERROR,
    
    /**
     * No card was presented before the timeout expired
     */
    CARD_TIMEOUT,
    
    /**
     * Card exception during card recognition or process
     */
    CARD_NOT_READABLE,
    
    /**
     * A card data record is delivered but invalid
     */
    CARD_INVALID_DATA,
    
    /**
     * Card error: "FUNCTION" is referenced in an unknown file or field on the EMV payment card
     */
    CARD_FUNCTION_NOT_FOUND,
    
    /**
     * Card error: EMV card responded with an invalid return code to the "read record" command
     */
    CARD_FUNCTION_NOT_ALLOWED,
    
    /**
     * A contactless card remains in the antenna area
     */
    CARD_UNEXPECTEDLY_PRESENT_IN_READER,
    
    /**
     * The encrypting PIN pad has detected a security issue, PIN has not been entered
     */
    PIN_PAD_SECURITY_ERROR,
    
    /**
     * The PIN pad has been tampered, PIN has not been entered
     */
    PIN_PAD_TAMPERED,
    
    /**
     * The PIN pad does not have the PIN decryption keys anymore, PIN has not been entered
     */
    PIN_PAD_KEYS_LOST,
    
    /**
     * Cardholder has canceled the operation
     */
    CARDHOLDER_STOP,
    
    /**
     * Cardholder has not entered data within a given timeout (for example PIN)
     */
    CARDHOLDER_TIMEOUT,
    
    /**
     * Card was removed.
     * This code occurs whenever the card is removed during a state the card shouldn't be removed
     */
    CARD_REMOVED,
    
    /**
     * ECR application timeout error (ECR application has not triggered a message in time)
     */
    TIM_TIMEOUT_ECR,
    
    /**
     * Connection or authentication problem to payment host
     */
    TIM_CONNECT_FAIL_PAYMENT_HOST,
    
    /**
     * Connection to payment host was lost
     */
    TIM_CONNECTION_LOST_PAYMENT_HOST,
    
    /**
     * Timeout error during RS232 communication with the terminal
     */
    TIM_TIMEOUT_ANSWER_RS232,
    
    /**
     * Communication error has occurred between the terminal and the Application on the terminal (TimActivator)
     */
    TIM_COMMUNICATION_FAILURE,
    
    /**
     * A problem on the API has occurred during configuration (e.g. Initiator deviceId was not found or the Application is not logged on)
     */
    TIM_CONFIG_FAILURE,
    
    /**
     * This Initiator is already used by another Controller
     */
    TIM_INIT_FAILURE,
    
    /**
     * An unknown or not implemented error has occurred
     */
    SIXML_GENERAL_ERROR,
    
    /**
     * The request has a wrong format, filter data or cancelReason or reference
     */
    SIXML_INVALID_REQUEST,
    
    /**
     * The Controller has made a request with a reference number that does not exist, or for a cashierId that is not logged on
     */
    SIXML_WRONG_CASHIER,
    
    /**
     * The EcrId used by the Controller in the request was not accepted (e.g. EcrId was not supplied
     * or a different EcrId is available, but that other EcrId is not logged on at the moment)
     */
    SIXML_WRONG_ECR_ID,
    
    /**
     * The reference number in the request is unknown
     */
    SIXML_UNKNOWN_REFERENCE_NUMBER,
    
    /**
     * The request is not applicable in the current state of the Server or a Controller is addressed that was not logged on
     */
    SIXML_WRONG_STATE,
    
    /**
     * The Server already applies control for another Controller
     */
    BUSY_OTHER_CONTROLLER,
    
    /**
     * The Server is not ready for controlling but is running some application (e.g. an Activator functionality)
     */
    BUSY_MAINTENANCE,
    
    /**
     * The Server is busy handling a different connection or disconnection request
     */
    REQUEST_PENDING,
    
    /**
     * This Server implementation does not support this request or not with the given parameters (e.g. currency, exponent, externalTId)
     */
    SIXML_UNSUPPORTED_REQUEST,
    
    /**
     * Not a single application found on card
     */
    TRX_NO_COMMON_APPLICATIONS,
    
    /**
     * The transaction amount is outside the limit of the current application on the card
     */
    TRX_LIMIT_EXCEEDED,
    
    /**
     * Cardholder Verification method (CVM) not supported (signature or no CVM)
     */
    TRX_NO_COMMON_CVM,
    
    /**
     * There were three consecutive unsuccessful Cardholder Verification attempts
     */
    DECLINED_CVM_FAILED,
    
    /**
     * A referral type 1, 2 or 3 HOST response is received and performed
     */
    TRX_REFERRAL,
    
    /**
     * A type of TVM-PAN result code was received that is not defined by neither online nor offline mode
     * in the kernel count parameter-IssuerPolicyHandling
     */
    TRX_INVALID_AUTH_RESPONSE,
    
    /**
     * Generic decline occurred
     */
    DECLINED_GENERIC,
    
    /**
     * Functions of the chip card are not available because the wallet amount or the maximum number of loads is exceeded
     */
    DECLINED_SALDO_TOO_LOW,
    
    /**
     * Cardholder entered three times a wrong PIN or a wrong go online PIN
     */
    DECLINED_WRONG_PIN,
    
    /**
     * Emv card is blocked
     */
    DECLINED_CARD_BLOCKED,
    
    /**
     * Cryptographic card image could be compromised
     */
    DECLINED_SECURITY_ISSUE,
    
    /**
     * Card functionality restricted to certain goods or is expired
     */
    DECLINED_USAGE_CONTROL,
    
    /**
     * This transaction was performed already with the same transaction data
     */
    DECLINED_DOUBLE_TRANSACTION,
    
    /**
     * Executed where no other specific reason code is defined
     */
    DECLINED_GENERIC_FIRST_AC,
    
    /**
     * Executed where no other specific reason code is defined
     */
    DECLINED_GENERIC_SECOND_AC,
    
    /**
     * A client process has sent a Commit request and did not receive a Commit response within the time frame defined by the appropriate configuration parameter
     */
    TRX_COMMIT_TIMEOUT,
    
    /**
     * Transaction rollback is impossible because the rollback-trx is not allowed by the facility,
     * because the commit request was not received for this transaction, or because the appropriate configuration parameter is set to 0.
     */
    TRX_ROLLBACK_IMPOSSIBLE,
    
    /**
     * Cash withdrawal is not possible because the entered amount has fallen short of the minimum
     */
    CASHBACK_AMOUNT_TOO_LOW,
    
    /**
     * Cash withdrawal is not possible because the entered amount has exceeded the maximum
     */
    CASHBACK_AMOUNT_TOO_HIGH,
    
    /**
     * Transaction for this basket was declined
     */
    BASKET_DECLINED,
    
    /**
     * Number of allowed transactions exceeded
     */
    NO_TRX_IN_GROUP_EXCEEDED,
    
    /**
     * A string in the response message contains one or more characters that cannot be digested by the controller.
     * Depending the type of string, addData has been added (example LoyaltyCheckItems
     */
    UNSUPPORTED_CHARACTERS_IN_MESSAGE,
    
    /**
     * Loyalty check in is pending
     */
    LOYALTY_CHECK_IN_PENDING,
    
    /**
     * Card errors occurred
     */
    DECLINED_CARD_ERROR,
    
    /**
     * Card date expired or used date unknown
     */
    DECLINED_CARD_EXPIRED,
    
    /**
     * Invalid merchant or card, turnover limit exceeded, general for card expected, invalid expire date or issuer does not allow transaction
     */
    DECLINED_TRX_INVALID,
    
    /**
     * Retry POS date or hour, receipt identification not unambiguous
     */
    DECLINED_TRY_LATER,
    
    /**
     * Try another interface
     */
    DECLINED_TRY_ANOTHER_INTERFACE,
    
    /**
     * No post VTA merchant by its number or invalid merchant number or contract
     */
    DECLINED_INVALID_MERCHANT,
    
    /**
     * Transaction not permitted. General for card or merchant; fraud or risk management
     */
    DECLINED_RESTRICTION_DECLINED,
    
    /**
     * The currency of the transaction is not supported
     */
    DECLINED_WRONG_CURRENCY,
    
    /**
     * An auto reversal transaction is pending. The transaction should be performed later
     */
    DECLINED_AUTOREVERSAL_PENDING,
    
    /**
     * The number on card could not be recognised
     */
    DECLINED_WRONG_CARD_NUMBER,
    
    /**
     * The expiry date of the card is wrong
     */
    DECLINED_WRONG_CARD_EXPIRY_DATE,

    /**
     * Functionality not active now, e.g. cut-off in case of POS reasons, LP (logon running) in case of system-logon
     */
    DECLINED_RETRY_TEMPORARY_UNAVAILABLE,
    
    /**
     * Usage of card outside Switzerland not allowed, e.g. Maestro, ATM or MoneXX card used for purchase
     */
    DECLINED_SERVICE_NOT_ALLOWED,
    
    /**
     * Could not be determined who has issued the card, or card deleted in blocklist, or search in blocklist not possible or not requested with matchcode
     */
    DECLINED_CARDHOLDER_INFORMATION_ISSUE,
    
    /**
     * Issuer does not grant approval in case of referral +WrongAuthCode
     */
    DECLINED_REFERRAL_WRONG_AUTH_CODE,
    
    /**
     * Issuer does not grant approval in case of referral +WrongAmount
     */
    DECLINED_REFERRAL_WRONG_AMOUNT,
    
    /**
     * Issuer does not grant approval in case of referral +other reason
     */
    DECLINED_REFERRAL_OTHER_REASON,
    
    /**
     * Card capture requested, generic reason
     */
    DECLINED_CAPTURE_CARD_GENERIC,
    
    /**
     * Card capture requested; card deleted in blocklist and info to client
     */
    DECLINED_CAPTURE_CARD_INFO_TO_CLIENT,
    
    /**
     * Card capture requested; card deleted in blocklist and order to client
     */
    DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT,
    
    /**
     * Card capture requested; card captured but timeout for removing card expired
     */
    DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD,
    
    /**
     * Function not supported
     */
    DECLINED_NOT_SUPPORTED,
    
    /**
     * Value out of range in this context
     */
    VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT,
    
    /**
     * Voucher type not available
     */
    VOUCHER_TYPE_NOT_AVAILABLE,
    
    /**
     * The commit does not match the current transaction
     */
    TRANSACTION_MISMATCH,
    
    /**
     * The voucher cannot be reversed
     */
    VOUCHER_CANNOT_BE_REVERSED_;
}
