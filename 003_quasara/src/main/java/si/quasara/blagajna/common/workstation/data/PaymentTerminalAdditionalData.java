/*
 * Plain holder for the payment terminal settings that PaymentTerminal keeps as JSON in one column.
 * A new instance has no MAC or security keys, all flags false and LOCAL integration.
 * PaymentTerminal returns these defaults when nothing is stored yet.
 */
package si.quasara.blagajna.common.workstation.data;

public class PaymentTerminalAdditionalData {

    private String macAddress;
    private String securityKeyIdentifier;
    private String securityKeyPassphrase;
    private boolean sameDeviceAsWorkstationItself = false;
    private boolean tipDisabled = false;
    /**
     * PaymentTerminal exposes this flag as isIpLookupDisabled and setIpLookupDisabled.
     */
    private boolean dontFixIp = false;
    /**
     * No PaymentTerminal constructor sets this; only setReachabilityCheckScheduled changes it.
     */
    private boolean reachabilityCheckScheduled = false;
    /**
     * Defaults to LOCAL; the setter accepts null, and getIntegrationType then returns null.
     */
    private PaymentTerminalIntegrationType integrationType = PaymentTerminalIntegrationType.LOCAL;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSecurityKeyIdentifier() {
        return securityKeyIdentifier;
    }

    public void setSecurityKeyIdentifier(String securityKeyIdentifier) {
        this.securityKeyIdentifier = securityKeyIdentifier;
    }

    public String getSecurityKeyPassphrase() {
        return securityKeyPassphrase;
    }

    public void setSecurityKeyPassphrase(String securityKeyPassphrase) {
        this.securityKeyPassphrase = securityKeyPassphrase;
    }

    public boolean isSameDeviceAsWorkstationItself() {
        return sameDeviceAsWorkstationItself;
    }

    public void setSameDeviceAsWorkstationItself(boolean sameDeviceAsWorkstationItself) {
        this.sameDeviceAsWorkstationItself = sameDeviceAsWorkstationItself;
    }

    public boolean isTipDisabled() {
        return tipDisabled;
    }

    public void setTipDisabled(boolean disabled) {
        this.tipDisabled = disabled;
    }

    public boolean isDontFixIp() {
        return dontFixIp;
    }

    public void setDontFixIp(boolean disabled) {
        this.dontFixIp = disabled;
    }

    public boolean isReachabilityCheckScheduled() {
        return reachabilityCheckScheduled;
    }

    public void setReachabilityCheckScheduled(boolean schedule) {
        this.reachabilityCheckScheduled = schedule;
    }

    public PaymentTerminalIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(PaymentTerminalIntegrationType integrationType) {
        this.integrationType = integrationType;
    }
}
