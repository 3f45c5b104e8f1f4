package si.quasara.fiscalisation.aut.dep;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data collection protocol (DEP) export of a cash register: its signed receipts in compact
 * JWS form, in one group.
 */
public class DepExport {
    @JsonProperty("Belege-Gruppe")
    private final List<ReceiptGroup> receiptGroups;

    public DepExport(List<String> jwsSignatures) {
        this.receiptGroups = Collections.singletonList(new ReceiptGroup(jwsSignatures));
    }

    public List<ReceiptGroup> getReceiptGroups() {
        return receiptGroups;
    }

    public static class ReceiptGroup {
        @JsonProperty("Signaturzertifikat")
        private final String signatureCertificate = "";
        @JsonProperty("Zertifizierungsstellen")
        private final List<String> certificateAuthorities = Collections.emptyList();
        @JsonProperty("Belege-kompakt")
        private final List<String> receipts;

        public ReceiptGroup(List<String> receipts) {
            this.receipts = receipts;
        }
    }
}
