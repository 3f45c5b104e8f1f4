/*
 * Reads the EchoResponse text; ignoreUnknown skips any other properties in the reply instead of
 * failing.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EchoResponse {
	@JsonProperty("EchoResponse")
	private String echo;

	public String getEcho() {
		return echo;
	}
}
