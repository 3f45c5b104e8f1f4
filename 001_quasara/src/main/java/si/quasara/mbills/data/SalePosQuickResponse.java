/*
 * Adds nothing to StatusResponse, and unknown response properties are ignored.
 */
package si.quasara.mbills.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalePosQuickResponse extends StatusResponse {
}
