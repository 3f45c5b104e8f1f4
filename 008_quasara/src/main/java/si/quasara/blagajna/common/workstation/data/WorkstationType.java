/*
 * Enumerates the kinds of workstation, each fixed with three flags that the getters read back:
 * whether it is a mobile device, whether it issues receipts and whether a cash register is
 * available. The localized label is looked up under the key "WorkstationType." followed by the
 * constant's name.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkstationType implements Localized {

    /**
     * Constructor arguments are, in order, mobile device, receipt issuing and cash register
     * available, so PC issues receipts and has a register but is not mobile.
     */
    PC(false, true, true),
    KIOSK(false, false, false),
    ORDERMAN(true, true, false),
    ANDROID(true, true, false),
    OFFICE(false, true, true),
    BACKEND(false, false, false),
    OFFICE_WITHOUT_FISCALISATION(false, true, false),
    WALLBOARD(false, false, false)
    ;
    
    private boolean mobileDevice;
    private boolean receiptIssuingWorkstation;
    private boolean cashRegisterAvailable;

    WorkstationType(boolean mobileDevice, boolean receiptIssuingWorkStation, boolean cashRegisterAvailable) {
        this.mobileDevice = mobileDevice;
        this.receiptIssuingWorkstation = receiptIssuingWorkStation;
        this.cashRegisterAvailable = cashRegisterAvailable; 
    }


    public boolean isMobileDevice() {
        return mobileDevice;
    }
    
    public boolean isReceiptIssuingWorkstation() {
        return receiptIssuingWorkstation;
    }
    
    public boolean isCashRegisterAvailable() {
        return cashRegisterAvailable;
    }


    public String toLocalizedString() {
        return I18n.i18n("WorkstationType." + name());
    }
    
}
