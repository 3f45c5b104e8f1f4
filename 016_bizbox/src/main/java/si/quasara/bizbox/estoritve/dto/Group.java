package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Posted group of a location. The program reads none of its data.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {
}
