package si.quasara.myworld.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of a MyWorld call; result code 0 means accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {

	public int resultCode;

	public String resultDescription;
}
