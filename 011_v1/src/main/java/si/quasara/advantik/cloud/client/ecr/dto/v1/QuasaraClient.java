package si.quasara.advantik.cloud.client.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The client record the service keeps for a tax number. The program reads none of its data, so
 * unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuasaraClient {
}
