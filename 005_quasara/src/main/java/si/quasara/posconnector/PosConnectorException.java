/*
 * A runtime exception sent to web-service clients as a SOAP fault, tagged with an ExceptionType
 * that names the failing input. Both constructors log the new exception at error level. So each
 * exception is logged once, when it is created, even if callers rethrow it.
 */
package si.quasara.posconnector;

import javax.xml.ws.WebFault;

import org.apache.log4j.Logger;

@WebFault
public class PosConnectorException extends RuntimeException {

	private ExceptionType type;
	public static final Logger LOG = Logger
			.getLogger(PosConnectorException.class);

	public PosConnectorException(String message, ExceptionType type) {
		super(message);
		this.type = type;
		LOG.error("Caught PosConnectorException", this);
	}

	public PosConnectorException(Throwable cause, ExceptionType type) {
		super(cause);
		this.type = type;
		LOG.error("Caught PosConnectorException", this);
	}

	public ExceptionType getType() {
		return type;
	}

	public void setType(ExceptionType type) {
		this.type = type;
	}

	public enum ExceptionType {
		INVALID_SALES_AGENT_CODE, INVALID_SERVICE_POINT_CODE, NON_EXISTING_SALES_ORDER, NON_EXISTING_CATALOG_PRODUCT, UNEXPECTED_EXCEPTION
	}

}
