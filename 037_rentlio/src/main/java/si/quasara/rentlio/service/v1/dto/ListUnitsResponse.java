/*
 * Reads a list of Unit entries through AbstractResponseWithListData's data-list handling.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListUnitsResponse extends AbstractResponseWithListData<Unit> {
}
