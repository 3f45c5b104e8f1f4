package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The heartbeat only tells that the service answers; its body is not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeartbeatResponse {
}
