package com.velneria.timapi.constants;

/**
 * Definition of the possible resouce Ids which could be shown within a dialog
 * event.
 * 
 */
public enum ResourceId {

    /**
     * Enter mileage
     */
    ENTER_MILEAGE,
    
    /**
     * Enter car number
     */
    ENTER_CAR_NUMBER,
    
    /**
     * Enter driver code
     */
    ENTER_DRIVER_CODE,
    
    /**
     * Enter fleet Id
     */
    ENTER_FLEET_ID,
    
    /**
     * Select pump
     */
    SELECT_PUMP,
    
    /**
     * Select washing station
     */
    SELECT_WASHING_STATION,
    
    /**
     * Select program
     */
    SELECT_PROGRAM,
    
    /**
     * Select product
     */
    SELECT_PRODUCT,
    
    /**
     * Load card
     */
    LOAD_CARD,
    
    /**
     * Read code
     */
    READ_CODE,
    
    /**
     * Check code
     */
    CHECK_CODE,
    
    /**
     * Enter addition information
     */
    ENTER_ADDITIONAL_INFORMATION,
    
    /**
     * Enter cost center
     */
    ENTER_COST_CENTER,
    
    /**
     * Enter employee number
     */
    ENTER_EMPLOYEE_NUMBER,
    
    /**
     * Enter license plate
     */
    ENTER_LICENSE_PLATE,
    
    /**
     * Enter a project number
     */
    ENTER_PROJECT_NUMBER,

    /**
     * Petrol - CheckPrintDialog
     */
    PETROL_PRINT_RECEIPT,

    /**
     * Petrol - CheckRemoveCardDialog
     */
    PETROL_REMOVE_CARD,

    /**
     * Petrol - CheckBeverageDispenserDialog
     */
    PETROL_OUT_OF_ORDER,

    /**
     * Petrol - CheckBeverageDispenserDialog
     */
    PETROL_INVALID_ENTRY,

    /**
     * Petrol - CheckBeverageDispenserDialog
     */
    PETROL_REFUEL_AT_PUMP,

    /**
     * Petrol - CheckDisplayInUseDialog
     */
    PETROL_SEE_OTHER_SCREEN,

    /**
     * Petrol - CheckDispenserReady
     */
    PETROL_PLEASE_REFUEL,

    /**
     * Petrol - CheckPayAmountDialog
     */
    PETROL_PLEASE_REFUEL_FOR_AMT,

    /**
     * Petrol - CheckWarningEnterCardDialog
     */
    PETROL_INSERT_CARD,

    /**
     * Petrol - CheckWarningEnterCardDialog
     */
    PETROL_PLEASE_WAIT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_LAST_CODE_TRY,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_CODE_TRIES_LEFT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_NO_CODE_TRIES_LEFT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_CODE_INCORRECT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_LAST_TANKCODE_TRY,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_TANKCODE_TRIES_LEFT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_NO_TANKCODE_TRIES_LEFT,

    /**
     * Petrol - CheckDisplayTriesLeftDialog
     */
    PETROL_TANKCODE_INCORRECT,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_INVERTED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_OUT_OF_ORDER,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_NOT_AUTHORISED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_UNKNOWN,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_EXPIRED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_BLOCKED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_REFUSED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_REFUSED_BY_HOST,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_WITHOUT_PAYMENT_FUNCTION,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_OPERATION_ABORTED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_PRODUCT_NOT_ALLOWED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_PRODUCT_NOT_AVAILABLE,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_AMOUNT_TOO_LOW,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_TRANSCTION_STILL_IN_PROGRESS,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_LIMIT_REACHED,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_PERSONALISATION_CARD,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_DUAL_CARD_SYSTEM,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_INSERT_SECOND_CARD,

    /**
     * Petrol - CheckCardErrorDialog
     */
    PETROL_CARD_DUAL_CARD_SYSTEM_INSERT_SECOND_CARD,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_NOT_AVAILABLE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_NO_PUMP_FREE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_STOPPED_REFUELING,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_REFUELING_IN_PROGRESS,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_PRODUCT_NOT_AVAILABLE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_REFUELING_ABORTED,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_PUMP_PRESS_OK,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_WELCOME_CLOSED,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_WELCOME,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_WELCOME_SHOP_OPEN,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_INSERT_BANKNOTE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_CREDIT_AMOUNT,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_CREDIT_AMOUNT_INSERT_BANKNOTE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_NO_CREDIT,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_OR_CARDS,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_ONLY,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_CARDS_ONLY,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_BANKNOTE_CREDIT_AMOUNT_PUMP_PRESS_OK,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_TRX_BANKNOTE_RECEIPT_LANGUAGE,

    /**
     * Petrol - ProceedPumpMessageDialog
     */
    PETROL_TRX_RECEIPT_LANGUAGE,

    /**
     * Petrol - ProceedShopMessageDialog
     */
    PETROL_PAYMENT_IN_SHOP,

    /**
     * Petrol - ProceedShopMessageDialog
     */
    PETROL_PAYMENT_IN_SHOP_PRESS_BTN,

    /**
     * Petrol - ProceedShopMessageDialog
     */
    PETROL_PAYMENT_AT_PUMP_PRESS_BTN,

    /**
     * Petrol - ProceedShopMessageDialog
     */
    PETROL_PAYMEN_SELECT_SHOP_PUMP,

    /**
     * Petrol - ProceedShopMessageDialog
     */
    PETROL_PAYMEN_SEE_OTHER_DISPLAY,

    /**
     * Petrol - ProceedPrintWarningDialog
     */
    PETROL_PRINT_RECEIPT_NOT_AVAILABLE,

    /**
     * Petrol - ProceedPrintWarningDialog
     */
    PETROL_PRINT_PRESS_KEY_FOR_SAFE_RECEIPT,

    /**
     * Petrol - ProceedPrintWarningDialog
     */
    PETROL_PRINT_OUT_OF_ORDER,

    /**
     * Petrol - ProceedPrintWarningDialog
     */
    PETROL_PRINT_RECEIPT_IN_PRINT,

    /**
     * Petrol - Value added dialog (generic)
     */
    PETROL_VAS,

    /**
     * Petrol - VAS Amount was checked with a scan code (dynamic text)
     */
    PETROL_VAS_AMOUNT_CHECKING_SCANCODE,

    /**
     * Petrol - VAS Wait for checking scan code
     */
    PETROL_VAS_WAIT_CHECKING_SCANCODE,

    /**
     * Petrol - VAS Voucher already used (scan code)
     */
    PETROL_VAS_VOUCHER_USED_UP,

    /**
     * Petrol - VAS invalid voucher (scan code)
     */
    PETROL_VAS_VOUCHER_INVALID_BLOCKED,

    /**
     * Petrol - VAS voucher expired (scan code)
     */
    PETROL_VAS_VOUCHER_EXPIRED,

    /**
     * Petrol - VAS scan code could not be determined
     */
    PETROL_VAS_VOUCHER_CANNOT_BE_EVALUATED,

    /**
     * Petrol - VAS Cumulus scan code was scanned
     */
    PETROL_VAS_CUMULUS_SCANNED,

    /**
     * Petrol - VAS Discount voucher scan code was scanned
     */
    PETROL_VAS_DISCOUNT_BON_SCANNED,

    /**
     * Petrol - VAS Enter scan code
     */
    PETROL_VAS_ENTER_SCANCODE,

    /**
     * Petrol - VAS Discount voucher not active (scan code)
     */
    PETROL_VAS_DISCOUNT_VOUCHER_NOT_ACTIVE,

    /**
     * Petrol - VAS ClubSmart scan code was scanned
     */
    PETROL_VAS_CLUBSMART_SCANNED,

    /**
     * Petrol - VAS Gift card is already active, enter new tank code
     */
    PETROL_VAS_GIFTCARD_ALREADY_ACTIVE,

    /**
     * Petrol - VAS Giftcards are not allowed for manual entry
     */
    PETROL_VAS_GIFTCARD_NOT_POSSIBLE,

    /**
     * Petrol - service required
     */
    PETROL_MAINTENANCE_SERVICE_REQUIRED,

    /**
     * Petrol - technical problem
     */
    PETROL_MAINTENANCE_TECHNICAL_PROBLEM,

    /**
     * Petrol - CAT door open
     */
    PETROL_MAINTENANCE_DOOR_OPEN,

    /**
     * Petrol - communication failure
     */
    PETROL_MAINTENANCE_COMM_FAILURE,

    /**
     * Petrol - host not available
     */
    PETROL_MAINTENANCE_HOST_OUT_OF_ORDER,

    /**
     * Post - EmptyDialog
     */
    POST_NO_RECHARGE_CARD,

    /**
     * Post - EmptyDialog
     */
    POST_SHOW_PHONE_NUMBER_WITH_AMOUNT,

    /**
     * Post - EmptyDialog
     */
    POST_ENTER_PHONE_OR_PREPAID_NUMBER,

    /**
     * Post - EmptyDialog
     */
    POST_PHONE_NUMBER_TOO_LONG,

    /**
     * Post - EmptyDialog
     */
    POST_PHONE_NUMBER_TOO_SHORT,

    /**
     * Post - EmptyDialog
     */
    POST_ENTER_PHONE_NUMBER,

    /**
     * PostPlease - PlzDialog
     */
    POST_PLEASE_WAIT,

    /**
     * Post - MessageDialog
     */
    POST_PROCESSING_DECLINED,

    /**
     * Post - MessageDialog
     */
    POST_PROCESSING_OK,

    /**
     * Post - CheckRegisterCard
     */
    POST_REGISTER_CARD,

    /**
     * Post - WelcomeDialog
     */
    POST_WELCOME_CARD,

    /**
     * Post - FreeDialog
     */
    POST_SHOW_PHONE_NUMBER,

    /**
     * Post - FreeDialog
     */
    POST_INTER_ACCOUNT_TRANSFER,

    /**
     * Post - FreeDialog
     */
    POST_INTER_ACCOUNT_TRANSFER_CONFIRMATION,

    /**
     * Post - FreeDialog
     */
    POST_DISBURSEMENT_FROM_ACCOUNT,

    /**
     * Post - FreeDialog
     */
    POST_DEPOSIT_OWN_ACCOUNT,

    /**
     * Post - EmptyDialog
     */
    POST_EMPTY_DIALOG,

    /**
     * Post - FreeDialog
     */
    POST_PACKET_ACKNOWLEDGEMENT,

    /**
     * Post - FreeDialog
     */
    POST_PIN_ENTRY,

    /**
     * Banking - CheckInsertCard
     */
    BANKING_INSERT_CARD,

    /**
     * Banking - CheckDeviceBusyDialog
     */
    BANKING_PIN_CHECK,

    /**
     * Banking - ProceedDisplaySaldo
     */
    BANKING_SHOW_SALDO,

    /**
     * Banking - CheckConfirmAmount
     */
    BANKING_CONFIRM_AMOUNT,

    /**
     * Banking - CheckRemoveCardBankingDialog
     */
    BANKING_REMOVE_CARD,

    /**
     * Banking -WelcomeDialog
     */
    BANKING_WELCOME,

    /**
     * Common - Ok
     */
    COMMON_REGULAR,

    /**
     * Common - PleaseWaitDialog
     */
    COMMON_PLEASE_WAIT,

    /**
     * Common - MessageDialog
     */
    COMMON_DATA_SAVED,

    /**
     * Common - MessageDialog
     */
    COMMON_CARD_INITIALIZED,

    /**
     * Common - MessageDialog
     */
    COMMON_CARD_DEINITIALIZED,

    /**
     * Common - CheckRemoveCardDialog
     */
    COMMON_REMOVE_CARD,

    /**
     * Migros - CheckEnterGKK/PIN
     */
    MIGROS_GKKPIN_CHECK,

    /**
     * Payback - ProceedReadCodeDialog
     */
    PAYBACK_READ_CODE,

    /**
     * Payback - ProceedShowBalanceDialog
     */
    PAYBACK_SHOW_BALANCE,

    /**
     * Payback - ProceedSpendPointsDialog
     */
    PAYBACK_SPEND_POINTS;
}
