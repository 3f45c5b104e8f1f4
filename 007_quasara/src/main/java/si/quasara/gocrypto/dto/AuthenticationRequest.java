/*
 * Request body for the payment service's authentication call, carrying the username, password and
 * authentication type; all three are set only through the constructor.
 */
package si.quasara.gocrypto.dto;

public class AuthenticationRequest {
	private String username;
	private String password;
	private AuthenticationType type;

	public AuthenticationRequest(String username, String password, AuthenticationType type) {
		this.username = username;
		this.password = password;
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public AuthenticationType getType() {
		return type;
	}
}
