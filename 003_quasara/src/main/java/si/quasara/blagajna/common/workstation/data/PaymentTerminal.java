/*
 * JPA entity for a payment terminal assigned to a workstation. Only the terminal id, type, IP and
 * workstation have their own columns. The slip print option is kept as an enum name in the
 * inherited zzString1, and the remaining settings as JSON in zzString2. That JSON is parsed on
 * first access into the transient additionalData cache. Each setter of those settings changes the
 * cache and then rewrites zzString2, so the stored text matches what the getters return.
 */
package si.quasara.blagajna.common.workstation.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.util.StringUtils;

@Entity
public class PaymentTerminal
extends NamedAndDescribedEntity {

    @Id @GeneratedValue(generator="mggenerator")
    private Long id;

    @Basic
    private String terminalId;

    /**
     * Stored by constant name, so reordering PaymentTerminalType does not change saved rows.
     */
    @Enumerated(EnumType.STRING)
    private PaymentTerminalType type;

    @Basic
    private String ip;

    /**
     * Loaded on first access, not together with the terminal.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private Workstation workstation;

    /**
     * Not persisted; getAdditionalData builds it from zzString2, and serializeAdditionalData
     * writes it back.
     */
    private transient PaymentTerminalAdditionalData additionalData;

    public PaymentTerminal() {
    }

    public PaymentTerminal(String terminalId,String name,SlipPrintOption slipPrintOption,PaymentTerminalType type,String description,String ip) {
        // Delegates with no MAC or security keys, all flags false and LOCAL integration.
        this(terminalId,name,slipPrintOption,type,description,ip,null,null,null,false,false,false,PaymentTerminalIntegrationType.LOCAL);
    }

    public PaymentTerminal(String terminalId,String name,SlipPrintOption slipPrintOption,PaymentTerminalType type,String description,String ip,
    String mac,String securityKeyIdentifier,String securityKeyPassphrase,boolean sameDeviceAsWorkstationItself,boolean tipDisabled,boolean dontFixIp,PaymentTerminalIntegrationType integrationType) {
        super(name,description);
        this.terminalId = terminalId;
        this.type = type;
        this.ip = ip;
        // Each of these setters rewrites zzString2 in turn, so after the last one it holds every
        // value passed here.
        setSlipPrintOption(slipPrintOption);
        setMacAddress(mac);
        setSecurityKeyIdentifier(securityKeyIdentifier);
        setSecurityKeyPassphrase(securityKeyPassphrase);
        setSameDeviceAsWorkstationItself(sameDeviceAsWorkstationItself);
        setTipDisabled(tipDisabled);
        setIpLookupDisabled(dontFixIp);
        setIntegrationType(integrationType);
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public PaymentTerminalType getType() {
        return type;
    }

    public void setType(PaymentTerminalType type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * A null or empty IP means no static address is configured.
     */
    public boolean hasStaticIp() {
        return !StringUtils.isEmptyOrNull(ip);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SlipPrintOption getSlipPrintOption() {
        // An empty value, or one that is not a constant name, falls back to BY_ECR; for example, a
        // stored "X" gives BY_ECR.
        if (StringUtils.isEmptyOrNull(zzString1)) return SlipPrintOption.BY_ECR;
        try {
            return SlipPrintOption.valueOf(zzString1);
        } catch(Exception e) {
            return SlipPrintOption.BY_ECR;
        }
    }

    public void setSlipPrintOption(SlipPrintOption option) {
        // A null option leaves the stored one unchanged.
        if (option != null) zzString1 = option.name();
    }

    public void setMacAddress(String macAddress) {
        // Like every setter below, this fetches or builds the cache first, so
        // serializeAdditionalData finds it non-null.
        getAdditionalData().setMacAddress(macAddress);
        serializeAdditionalData();
    }

    public String getMacAddress() {
        return getAdditionalData().getMacAddress();
    }

    public void setSecurityKeyIdentifier(String securityKeyIdentifier) {
        getAdditionalData().setSecurityKeyIdentifier(securityKeyIdentifier);
        serializeAdditionalData();
    }

    public String getSecurityKeyIdentifier() {
        return getAdditionalData().getSecurityKeyIdentifier();
    }

    public void setSecurityKeyPassphrase(String securityKeyPassphrase) {
        getAdditionalData().setSecurityKeyPassphrase(securityKeyPassphrase);
        serializeAdditionalData();
    }

    public String getSecurityKeyPassphrase() {
        return getAdditionalData().getSecurityKeyPassphrase();
    }

    public void setSameDeviceAsWorkstationItself(boolean value) {
        getAdditionalData().setSameDeviceAsWorkstationItself(value);
        serializeAdditionalData();
    }

    public boolean isSameDeviceAsWorkstationItself() {
        return getAdditionalData().isSameDeviceAsWorkstationItself();
    }

    public void setTipDisabled(boolean value) {
        getAdditionalData().setTipDisabled(value);
        serializeAdditionalData();
    }

    public boolean isTipDisabled() {
        return getAdditionalData().isTipDisabled();
    }

    public void setIpLookupDisabled(boolean disabled) {
        getAdditionalData().setDontFixIp(disabled);
        serializeAdditionalData();
    }

    public boolean isIpLookupDisabled() {
        return getAdditionalData().isDontFixIp();
    }

    /**
     * The reachability flag is kept in the JSON as well; no constructor argument sets it.
     */
    public void setReachabilityCheckScheduled(boolean schedule) {
        getAdditionalData().setReachabilityCheckScheduled(schedule);
        serializeAdditionalData();
    }

    public PaymentTerminalIntegrationType getIntegrationType() {
        return getAdditionalData().getIntegrationType();
    }

    public void setIntegrationType(PaymentTerminalIntegrationType integrationType) {
        getAdditionalData().setIntegrationType(integrationType);
        serializeAdditionalData();
    }

    public boolean isReachabilityCheckScheduled() {
        return getAdditionalData().isReachabilityCheckScheduled();
    }

    private PaymentTerminalAdditionalData getAdditionalData() {
        if (additionalData != null) return additionalData;

        // With no stored JSON, defaults are returned; they stay in memory only until a setter
        // serializes them.
        if (StringUtils.isEmptyOrNull(zzString2)) {
            additionalData = new PaymentTerminalAdditionalData();
            return additionalData;
        }

        try {
            // JSON that cannot be read surfaces as a RuntimeException wrapping the IOException.
            additionalData =
                new JsonSerDeserializer<PaymentTerminalAdditionalData>().fromJson(zzString2,PaymentTerminalAdditionalData.class);
            return additionalData;
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void serializeAdditionalData() {
        if (additionalData != null) {
            try {
                zzString2 = new JsonSerDeserializer<>().toJson(additionalData);
            } catch(JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public boolean isS1F2() {
        // Requires a non-null terminalId; matches only ids that start with the exact prefix S1F2.
        return terminalId.startsWith("S1F2");
    }

}
