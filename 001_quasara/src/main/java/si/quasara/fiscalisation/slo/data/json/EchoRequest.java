/*
 * JSON body that wraps a text under the EchoRequest property.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EchoRequest {
	@JsonProperty("EchoRequest")
	private String echo;

	public EchoRequest(String echo) {
		this.echo = echo;
	}
}
