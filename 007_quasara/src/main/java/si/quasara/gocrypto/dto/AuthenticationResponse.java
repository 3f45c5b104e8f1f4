/*
 * Holds the authentication result, the access token and its expiry time. Unknown JSON properties
 * are ignored, so extra response fields do not break parsing.
 */
package si.quasara.gocrypto.dto;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse {
	private String token;
	private Date expires;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}
}
