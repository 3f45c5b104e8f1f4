package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Posted physical address of an e-location. The program reads none of its data.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhysicalAddress {
}
