/*
 * Wraps partners for OpalClient.sendPartners. The list starts empty and is written as the partners
 * array.
 */
package si.quasara.opal.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Partners sent to Opal in one request.
 */
public class PartnerRequest {

    private List<Partner> partners = new ArrayList<>();

    public PartnerRequest() {
    }

    public List<Partner> getPartners() {
        return partners;
    }

    public void setPartners(List<Partner> partners) {
        this.partners = partners;
    }

    /**
     * Adds the given partner to the initial list, so the request is ready to send with one entry.
     */
    public PartnerRequest(Partner partner) {
        partners.add(partner);
    }
}
