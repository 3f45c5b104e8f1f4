package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Posted provider of a location. The program reads none of its data.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Provider {
}
