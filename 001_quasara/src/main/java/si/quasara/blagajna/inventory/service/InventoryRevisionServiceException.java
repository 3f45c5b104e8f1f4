/*
 * Wraps any failure of a revision service request. For bad requests the server's response body
 * becomes the message, and callers can ask whether the cause was an HTTP client error.
 */
package si.quasara.blagajna.inventory.service;

import java.io.InputStream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;

import si.quasara.common.util.StreamUtils;

public class InventoryRevisionServiceException extends Throwable {
	
	public InventoryRevisionServiceException(Exception ex) {
		super(getDetailedMessage(ex), ex);
	}
	
	private static String getDetailedMessage(Exception ex) {
		if (ex instanceof BadRequestException) {
			try {
				// Uses the line StreamUtils.readLine returns from the response entity. Any
				// failure, including an entity that is not an InputStream, drops to the
				// exception's own message.
				return StreamUtils.readLine((InputStream) ((BadRequestException) ex).getResponse().getEntity());
			} catch (Exception e) {
				// fall back to the exception message
			}
		}
		return ex.getMessage();
	}
	
	public boolean isClientError() {
		// True for any JAX-RS 4xx client error, BadRequestException included.
		return getCause() instanceof ClientErrorException;
	}
}
