package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Posted e-archive (eHramba) of a location. The program reads none of its data.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EHramba {
}
