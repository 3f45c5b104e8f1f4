/*
 * Supplies the next decoded Response from some input on each call.
 */
package si.quasara.roomster.model.device.casi;

import java.io.IOException;

import si.quasara.roomster.model.device.casi.response.Response;

public interface ResponseSource {
	Response readResponse() throws IOException;
}
